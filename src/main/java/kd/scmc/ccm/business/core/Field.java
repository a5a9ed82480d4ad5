/*
 * Wraps the key of a bill field that carries one role.
 */
package kd.scmc.ccm.business.core;

/**
 * 单据上承载某个角色的字段
 */
public class Field {
    private final String key;

    public Field(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
