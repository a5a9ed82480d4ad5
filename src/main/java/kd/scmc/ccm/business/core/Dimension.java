/*
 * Holds a credit control dimension as its list of roles, kept exactly as the constructor receives
 * it.
 */
package kd.scmc.ccm.business.core;

import java.util.List;

/**
 * 信用控制维度
 */
public class Dimension {
    private final List<Role> roles;

    public Dimension(List<Role> roles) {
        this.roles = roles;
    }

    /**
     * 维度的角色，按分录顺序
     */
    public List<Role> getRoles() {
        return roles;
    }
}
