// Stand-in for the host platform: entity metadata lookups.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey);
    }
}
