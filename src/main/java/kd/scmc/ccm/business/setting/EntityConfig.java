/*
 * Holds one bill entity's registration, which maps role codes to the bill fields that carry them.
 */
package kd.scmc.ccm.business.setting;

import java.util.Map;

import kd.scmc.ccm.business.core.Field;

/**
 * 单据注册：单据上承载各角色的字段
 */
public class EntityConfig {
    private final String entityKey;
    private final Map<String, Field> roleFields;

    public EntityConfig(String entityKey, Map<String, Field> roleFields) {
        this.entityKey = entityKey;
        // The map is kept itself rather than a copy, so later changes to it show through
        // getRoleField.
        this.roleFields = roleFields;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /**
     * 角色(编码)在单据上的字段；单据注册未映射该角色时为null
     */
    public Field getRoleField(String roleType) {
        return roleFields.get(roleType);
    }
}
