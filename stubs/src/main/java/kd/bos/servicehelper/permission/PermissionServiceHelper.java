// Stand-in for the host platform: permission answers from the data file's "permission" section (default: all organisations).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.orm.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /**
     * Ignores its arguments and the user; the platform derives the orgs from the user's
     * permissions.
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNum, String permItemId) {
        JsonElement section = Store.get().section("permission");
        if (section == null) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        JsonObject permission = section.getAsJsonObject();
        List<Long> orgs = new ArrayList<>();
        if (permission.has("orgs")) {
            permission.getAsJsonArray("orgs").forEach(org -> orgs.add(org.getAsLong()));
        }
        return new HasPermOrgResult(!permission.has("allorg") || permission.get("allorg").getAsBoolean(), orgs);
    }
}
