/*
 * Holds the entity key a scheme bill strategy is assigned to, which CreditServiceFacade reads from
 * the strategy's assingentity id.
 */
package kd.scmc.ccm.business.scheme;

/**
 * 信控方案的单据策略
 */
public class BillStrategy {
    private final String assingEntityKey;

    public BillStrategy(String assingEntityKey) {
        this.assingEntityKey = assingEntityKey;
    }

    /**
     * 策略指定的单据实体
     */
    public String getAssingEntityKey() {
        return assingEntityKey;
    }
}
