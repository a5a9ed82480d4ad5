/*
 * Reads the ccm app's usenewcreditctl system parameter as a flag.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 信用管理应用参数
 */
public class CcmAppParamHelper {
    private static final String APP_ID = "ccm";
    private static final String KEY_USE_NEW_CREDIT_CTL = "usenewcreditctl";

    /**
     * 是否启用新信用控制；未设置时为false
     */
    public static boolean useNewCreditCtl() {
        // Any value other than Boolean true gives false, including null and the text true.
        return Boolean.TRUE.equals(SystemParamServiceHelper.getAppParameter(APP_ID, KEY_USE_NEW_CREDIT_CTL));
    }
}
