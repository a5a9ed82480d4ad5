// Stand-in for the host platform: loads whole data objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * Ignores selectFields and returns whole stored objects; the platform loads only the listed
     * fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.get().find(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().find(entity, pk);
            if (row != null) {
                found.put(row.getPkValue(), row);
            }
        }
        return found;
    }
}
