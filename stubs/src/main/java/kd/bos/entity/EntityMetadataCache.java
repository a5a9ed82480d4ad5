// Stand-in for the host platform: entity and form model types, read from metadata/entities.json and metadata/forms.json.
package kd.bos.entity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The types are read once, on the first call, from two JSON resources on the class path, where the
 * platform serves entity types from deployed metadata.
 */
public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static synchronized MainEntityType getDataEntityType(String key) {
        if (types == null) {
            types = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : readJson("metadata/entities.json").entrySet()) {
                types.put(e.getKey(), build(e.getKey(), e.getValue().getAsJsonObject()));
            }
            for (Map.Entry<String, JsonElement> e : readJson("metadata/forms.json").entrySet()) {
                types.put(e.getKey(), build(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        return types.get(key);
    }

    public static JsonObject readJson(String resource) {
        try (Reader reader = new InputStreamReader(
                EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** fields: key to "kind[:entity][|caption]", or to an object of sub-fields for an entry; every type has an id. */
    private static MainEntityType build(String name, JsonObject def) {
        Map<String, String> ops = new LinkedHashMap<>();
        if (def.has("ops")) {
            def.getAsJsonObject("ops").entrySet().forEach(e -> ops.put(e.getKey(), e.getValue().getAsString()));
        }
        String caption = def.has("name") ? def.get("name").getAsString() : name;
        MainEntityType type = new MainEntityType(name, new LocaleString(caption), ops);
        addFields(type, def.getAsJsonObject("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JsonObject fields) {
        if (fields == null || !fields.has("id")) {
            type.addProperty(new DynamicProperty("id", "long", new LocaleString("id")));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String key = e.getKey();
            if (e.getValue().isJsonObject()) {
                DynamicProperty entry = new DynamicProperty(key, "entry", new LocaleString(key)) {
                    {
                        itemType = new DynamicObjectType(key);
                    }
                };
                addFields(entry.getItemType(), e.getValue().getAsJsonObject());
                type.addProperty(entry);
                continue;
            }
            String spec = e.getValue().getAsString();
            String caption = spec.contains("|") ? spec.substring(spec.indexOf('|') + 1) : key;
            spec = spec.contains("|") ? spec.substring(0, spec.indexOf('|')) : spec;
            String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            String entity = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            LocaleString display = new LocaleString(caption);
            if ("basedata".equals(kind)) {
                type.addProperty(new BasedataProp(key, entity, display));
            } else if ("mulbasedata".equals(kind)) {
                type.addProperty(new MulBasedataProp(key, entity, display));
            } else {
                type.addProperty(new DynamicProperty(key, kind, display));
            }
        }
    }
}
