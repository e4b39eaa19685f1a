package online.talravo.schule.background;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up a school's modules. Each entry of the school's "urls" array is one module:
 * {"Name": ..., "Url": ..., "Config": JSON text of the module's settings}.
 */
public class functions {

    public static boolean IsInJSONArray(JSONArray urls, String name) {
        return getModul(urls, name) != null;
    }

    public static String getUrlForModul(JSONArray urls, String name) {
        JSONObject modul = getModul(urls, name);
        return modul == null ? "" : modul.optString("Url");
    }

    public static String getConfigForModul(JSONArray urls, String name) {
        JSONObject modul = getModul(urls, name);
        return modul == null ? "{}" : modul.optString("Config", "{}");
    }

    private static JSONObject getModul(JSONArray urls, String name) {
        for (int i = 0; i < urls.length(); i++) {
            JSONObject modul = urls.optJSONObject(i);
            if (modul != null && name.equals(modul.optString("Name"))) {
                return modul;
            }
        }
        return null;
    }
}
