// Stand-in for the host platform: holds the form's data object; setValue turns ids, objects or null into the field's value and reports a change.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.Store;

public class DataModel implements IDataModel {
    private MainEntityType type;
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;

    public DataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.data = new DynamicObject(type);
        this.listener = listener;
        for (IDataEntityProperty prop : type.getProperties()) {
            data.set(prop.getName(), convert((DynamicProperty) prop, null));
        }
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    /** A change fires propertyChanged; setting the value the field already holds does not. */
    @Override
    public void setValue(String key, Object value) {
        DynamicProperty prop = type.getProperty(key);
        Object newValue = convert(prop, value);
        boolean changed = !Objects.equals(text(data.get(key)), text(newValue));
        data.set(key, newValue);
        if (changed && listener != null) {
            listener.accept(new PropertyChangedArgs(prop));
        }
    }

    /** Sets a value as loaded from outside, without change events. */
    public void loadValue(String key, Object value) {
        data.set(key, convert(type.getProperty(key), value));
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        data.setDynamicObjectType(type);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    public Object convert(DynamicProperty prop, Object value) {
        if (value instanceof CharSequence && !(value instanceof String)) {
            value = value.toString();
        }
        switch (prop.getKind()) {
            case "mulbasedata":
                MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection();
                for (Object one : asCollection(value)) {
                    DynamicObject base = toBase(prop.getBaseEntityId(), one instanceof DynamicObject
                            && ((DynamicObject) one).containsProperty("fbasedataid") ? ((DynamicObject) one).get("fbasedataid") : one);
                    if (base != null) {
                        DynamicObject item = new DynamicObject(prop.getItemType());
                        item.set("fbasedataid", base);
                        item.set("fbasedataid_id", base.getPkValue());
                        items.add(item);
                    }
                }
                return items;
            case "basedata":
                return toBase(prop.getBaseEntityId(), value);
            case "boolean":
                return value == null ? Boolean.FALSE : Boolean.valueOf(value.toString());
            case "decimal":
                return value == null || "".equals(value) ? null : new BigDecimal(value.toString());
            case "long":
                return value == null ? null : Long.valueOf(value.toString());
            case "int":
                return value == null ? null : Integer.valueOf(value.toString());
            case "date":
                return value == null || value instanceof Date ? value : Store.parseDate(value.toString());
            default:
                return value;
        }
    }

    private static DynamicObject toBase(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        // The id is looked up in the in-memory Store here, where the platform loads the base data
        // object from the database.
        return Store.get().find(entity, value);
    }

    private static Collection<?> asCollection(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** A value as text: base data by pk, collections by their pks. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return String.valueOf(object.containsProperty("fbasedataid") ? object.get("fbasedataid_id") : object.getPkValue());
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder("[");
            for (Object one : (Collection<?>) value) {
                text.append(text.length() > 1 ? "," : "").append(text(one));
            }
            return text.append(']').toString();
        }
        return value == null ? null : value.toString();
    }
}
