package kd.scmc.ccm.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 开发参数读取
 */
public class DevParamServiceHelper {
    /**
     * Returns the parameter's value, or null when it is not set.
     */
    public static String getValue(String key) {
        return SystemParamServiceHelper.getDevParameter(key);
    }
}
