package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * 读取信用控制维度
 */
public class DimensionReader {
    public Dimension getDimension(Long dimensionId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "ccm_dimension", "id,entry.role");
        List<Role> roles = new ArrayList<>();
        for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
            DynamicObject role = row.getDynamicObject("role");
            roles.add(new Role(role.getString("number"), role.getString("name")));
        }
        return new Dimension(roles);
    }
}
