/*
 * Turns a stored dimension into a Dimension by reading its roles through
 * DimensionEntryFieldMapper, one Role per entry row, in entry order.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * 读取信用控制维度
 */
public class DimensionReader {
    public Dimension getDimension(Long dimensionId) {
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimensionId);
        List<Role> roles = new ArrayList<>();
        for (String roleNumber : mapper.getRoleNumbers()) {
            // The role type is the role number, and the name is found through the role field key
            // at the same index, e.g. role0 for the first role.
            roles.add(new Role(roleNumber, mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumber)).getLocaleValue()));
        }
        return new Dimension(roles);
    }
}
