/*
 * Wraps a quota type code, which CreditServiceFacade reads from a scheme check type's quotatype.
 */
package kd.scmc.ccm.business.core;

/**
 * 信用控制形式的额度类型：amount, days, qty, overdueamt, privilegeamt
 */
public class QuotaType {
    private final String quotaType;

    public QuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getQuotaType() {
        return quotaType;
    }
}
