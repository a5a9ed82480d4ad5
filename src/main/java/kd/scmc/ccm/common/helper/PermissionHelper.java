/*
 * Wraps the permission service's lookup of the organisations a user holds permission in.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限查询
 */
public class PermissionHelper {
    /**
     * 当前用户在该表单、应用及权限项上有权的全部组织
     */
    public static HasPermOrgResult getAllPermOrgs(String entityNum, String appId, String permItemId) {
        // The form number comes first here, but the app id is passed first to the service call.
        return PermissionServiceHelper.getAllPermOrgs(appId, entityNum, permItemId);
    }
}
