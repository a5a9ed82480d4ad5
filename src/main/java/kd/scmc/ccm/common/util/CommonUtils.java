package kd.scmc.ccm.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 通用工具
 */
public class CommonUtils {
    /**
     * True for null, and for an empty text, collection, map or array.
     */
    public static boolean isNull(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
