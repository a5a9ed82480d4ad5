// Stand-in for the host platform: the in-memory database, rows per entity read from a JSON data file, plus the parameter and permission answers.
package kd.bos.orm;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Store current = new Store(new JsonObject());

    private final JsonObject data;
    private final Map<String, List<DynamicObject>> rows = new LinkedHashMap<>();

    private Store(JsonObject data) {
        this.data = data;
    }

    public static Store get() {
        return current;
    }

    public static Store load(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            current = new Store(JsonParser.parseReader(reader).getAsJsonObject());
            return current;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /** The entity keys that have rows in the data file. */
    public List<String> entities() {
        List<String> keys = new ArrayList<>();
        for (String key : data.keySet()) {
            if (data.get(key).isJsonArray()) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized List<DynamicObject> rows(String entity) {
        return rows.computeIfAbsent(entity, key -> {
            List<DynamicObject> list = new ArrayList<>();
            if (data.has(key) && data.get(key).isJsonArray()) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(key);
                data.getAsJsonArray(key).forEach(row -> list.add(toObject(type, row.getAsJsonObject())));
            }
            return Collections.unmodifiableList(list);
        });
    }

    public List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.testAll(row, filters)) {
                found.add(row);
            }
        }
        return found;
    }

    public DynamicObject find(String entity, Object pk) {
        for (DynamicObject row : rows(entity)) {
            if (pk != null && pk.toString().equals(String.valueOf(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    /** A section of the data file that is not entity rows (devparams, appparams, permission). */
    public JsonElement section(String key) {
        return data.get(key);
    }

    private DynamicObject toObject(DynamicObjectType type, JsonObject json) {
        DynamicObject object = new DynamicObject(type);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            JsonElement value = json.get(prop.getName());
            if ("mulbasedata".equals(prop.getKind())) {
                MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection();
                if (value != null && value.isJsonArray()) {
                    value.getAsJsonArray().forEach(pk -> {
                        DynamicObject item = new DynamicObject(prop.getItemType());
                        item.set("fbasedataid", pk(pk));
                        item.set("fbasedataid_id", pk(pk));
                        items.add(item);
                    });
                }
                object.set(prop.getName(), items);
            } else if ("entry".equals(prop.getKind())) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                if (value != null && value.isJsonArray()) {
                    value.getAsJsonArray().forEach(row -> entries.add(toObject(prop.getItemType(), row.getAsJsonObject())));
                }
                object.set(prop.getName(), entries);
            } else if (value != null && !value.isJsonNull()) {
                object.set(prop.getName(), convert(prop.getKind(), value));
            }
        }
        return object;
    }

    private static Object pk(JsonElement value) {
        return value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsLong() : value.getAsString();
    }

    private static Object convert(String kind, JsonElement value) {
        switch (kind) {
            case "long":
                return value.getAsLong();
            case "int":
                return value.getAsInt();
            case "decimal":
                return value.getAsBigDecimal();
            case "boolean":
                return value.getAsBoolean();
            case "date":
                return parseDate(value.getAsString());
            case "basedata":
                return pk(value);
            default:
                return value.getAsString();
        }
    }

    public static java.util.Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + text, e);
        }
    }

}
