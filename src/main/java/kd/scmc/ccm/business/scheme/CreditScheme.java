/*
 * Holds a credit scheme's quota type and its bill strategies. CreditServiceFacade builds it from a
 * stored scheme and skips entry rows that have no strategy. The constructor keeps the given list
 * itself rather than a copy.
 */
package kd.scmc.ccm.business.scheme;

import java.util.List;

import kd.scmc.ccm.business.core.QuotaType;

/**
 * 信控方案
 */
public class CreditScheme {
    private final QuotaType quotaType;
    private final List<BillStrategy> billStrategies;

    public CreditScheme(QuotaType quotaType, List<BillStrategy> billStrategies) {
        this.quotaType = quotaType;
        this.billStrategies = billStrategies;
    }

    /**
     * 方案信用控制形式的额度类型
     */
    public QuotaType getQuotaType() {
        return quotaType;
    }

    /**
     * 单据策略，按方案分录顺序
     */
    public List<BillStrategy> getBillStrategies() {
        return billStrategies;
    }
}
