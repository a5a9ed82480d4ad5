// Stand-in for the host platform: developer and app parameters from the data file's "devparams" and "appparams" sections (null when unset).
package kd.bos.servicehelper.parameter;

import com.google.gson.JsonElement;

import kd.bos.orm.Store;

public class SystemParamServiceHelper {
    public static String getDevParameter(String key) {
        JsonElement section = Store.get().section("devparams");
        return section == null || !section.getAsJsonObject().has(key) ? null : section.getAsJsonObject().get(key).getAsString();
    }

    public static Object getAppParameter(String appId, String key) {
        JsonElement section = Store.get().section("appparams");
        if (section == null || !section.getAsJsonObject().has(appId) || !section.getAsJsonObject().getAsJsonObject(appId).has(key)) {
            return null;
        }
        JsonElement value = section.getAsJsonObject().getAsJsonObject(appId).get(key);
        return value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean() : value.getAsString();
    }
}
