/*
 * Holds a role's code and display name; DimensionReader fills them from a stored dimension's role
 * numbers and role names.
 */
package kd.scmc.ccm.business.core;

/**
 * 信用控制维度中的角色
 */
public class Role {
    private final String roleType;
    private final String roleName;

    public Role(String roleType, String roleName) {
        this.roleType = roleType;
        this.roleName = roleName;
    }

    /**
     * 角色编码，如 CUSTOMER
     */
    public String getRoleType() {
        return roleType;
    }

    public String getRoleName() {
        return roleName;
    }
}
