/*
 * Looks up the display name of an operation in an entity's metadata.
 */
package kd.scmc.ccm.common.util;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具
 */
public class MetadataUtils {
    /**
     * 单据操作的显示名称；实体没有该操作时为null
     */
    public static String getOpDisplayName(String entityKey, String opKey) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        // An unknown entity gives null before the operations are read.
        if (entityType == null) {
            return null;
        }
        return entityType.getOperations().get(opKey);
    }
}
