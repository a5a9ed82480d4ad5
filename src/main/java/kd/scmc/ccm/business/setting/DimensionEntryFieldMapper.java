package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Maps the roles of a credit control dimension to the report's fields. Role i of the dimension's
 * role entry is report field role<i>, filter field role<i>_s and type field roletype<i>, whose
 * value is the base data entity of the role. Unknown roles and keys give null.
 */
public class DimensionEntryFieldMapper {

    private static final String ROLE_FIELD_PREFIX = "role";
    private static final String ROLE_TYPE_PREFIX = "roletype";
    private static final String FILTER_SUFFIX = "_s";

    /**
     * 维度分录中的角色，按分录顺序
     */
    private final List<DynamicObject> roles = new ArrayList<>();

    public DimensionEntryFieldMapper(Object dimensionId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "ccm_dimension", "id,entry.role");
        if (dimension != null) {
            for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
                roles.add(row.getDynamicObject("role"));
            }
        }
    }

    /**
     * 角色编码，按分录顺序
     */
    public List<String> getRoleNumbers() {
        List<String> numbers = new ArrayList<>(roles.size());
        for (DynamicObject role : roles) {
            numbers.add(role.getString("number"));
        }
        return numbers;
    }

    public List<String> getRoleFieldKeys() {
        List<String> keys = new ArrayList<>(roles.size());
        for (int i = 0; i < roles.size(); i++) {
            keys.add(ROLE_FIELD_PREFIX + i);
        }
        return keys;
    }

    public List<String> getFieldTypeKeys() {
        List<String> keys = new ArrayList<>(roles.size());
        for (int i = 0; i < roles.size(); i++) {
            keys.add(ROLE_TYPE_PREFIX + i);
        }
        return keys;
    }

    public String getRoleFieldKey(String roleNumber) {
        int index = getRoleNumbers().indexOf(roleNumber);
        return index < 0 ? null : ROLE_FIELD_PREFIX + index;
    }

    public String getRoleFilterKey(String roleNumber) {
        String fieldKey = getRoleFieldKey(roleNumber);
        return fieldKey == null ? null : fieldKey + FILTER_SUFFIX;
    }

    public String getFieldTypeKey(String roleNumber) {
        int index = getRoleNumbers().indexOf(roleNumber);
        return index < 0 ? null : ROLE_TYPE_PREFIX + index;
    }

    /**
     * 角色的基础资料类型，按角色编码或角色类型字段(roletype<i>)取
     */
    public String getBaseDataKey(String roleNumberOrTypeKey) {
        DynamicObject role = findRole(roleNumberOrTypeKey, ROLE_TYPE_PREFIX);
        return role == null ? null : role.getString("basedata");
    }

    /**
     * 报表角色字段(role<i>)的基础资料类型
     */
    public String getFieldBaseDataKey(String fieldKey) {
        DynamicObject role = findRole(fieldKey, ROLE_FIELD_PREFIX);
        return role == null ? null : role.getString("basedata");
    }

    /**
     * 报表角色字段(role<i>)对应角色的名称
     */
    public LocaleString getRoleDisplayName(String fieldKey) {
        DynamicObject role = findRole(fieldKey, ROLE_FIELD_PREFIX);
        return role == null ? null : new LocaleString(role.getString("name"));
    }

    /**
     * The role whose number is the key, or the role at the index the key gives after the prefix.
     */
    private DynamicObject findRole(String key, String prefix) {
        int index = getRoleNumbers().indexOf(key);
        if (index < 0 && key != null && key.matches(prefix + "\\d+")) {
            index = Integer.parseInt(key.substring(prefix.length()));
        }
        return index >= 0 && index < roles.size() ? roles.get(index) : null;
    }
}
