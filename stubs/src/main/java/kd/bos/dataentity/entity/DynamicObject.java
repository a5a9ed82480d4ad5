// Stand-in for the host platform: a data object; values by property name, dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.Store;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getOwn(path);
        }
        Object ref = getOwn(path.substring(0, dot));
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(path.substring(dot + 1));
        }
        return null;
    }

    /** A base data value stored by its pk is loaded on first read; "x_id" reads the pk of base data x. */
    private Object getOwn(String name) {
        Object value = values.get(name);
        DynamicProperty prop = type.getProperty(name);
        if (value != null && prop != null && "basedata".equals(prop.getKind()) && !(value instanceof DynamicObject)) {
            DynamicObject loaded = Store.get().find(prop.getBaseEntityId(), value);
            values.put(name, loaded);
            return loaded;
        }
        if (value == null && prop == null && name.endsWith("_id")) {
            Object ref = getOwn(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equals(value.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    @Override
    public String toString() {
        Object name = values.get("name");
        return name != null ? name.toString() : String.valueOf(getPkValue());
    }
}
