package kd.scmc.ccm.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 通用工具
 */
public class CommonUtils {
    /**
     * True for null, and for an empty text, collection or map.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }
}
