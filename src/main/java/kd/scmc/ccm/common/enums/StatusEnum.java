/*
 * Maps a bill status to its stored code; getValue returns C for AUDIT.
 */
package kd.scmc.ccm.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    // 已审核
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
