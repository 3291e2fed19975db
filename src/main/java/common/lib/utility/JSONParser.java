/*
 * Each reader checks the parent for null and then uses an opt method with a default, so the result
 * of one call can be passed straight into the next without try blocks.
 */
package common.lib.utility;

import org.json.JSONObject;

/**
 * Null-safe org.json readers: a missing parent or key gives null, "", false or -1, so calls chain.
 */
public class JSONParser {

    public static JSONObject getJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Text that isn't a JSON object, and null, give null.
            return null;
        }
    }

    public static JSONObject getJSONObject(JSONObject parent, String key) {
        return parent == null ? null : parent.optJSONObject(key);
    }

    public static String getJSONString(JSONObject parent, String key) {
        // has and isNull are checked first because optString turns a JSON null into the text
        // "null".
        if (parent == null || !parent.has(key) || parent.isNull(key))
            return "";
        return parent.optString(key, "");
    }

    public static int getJSONInteger(JSONObject parent, String key) {
        // A string holding a number, like "12", is converted. Other non-numbers give -1, as does a
        // missing key.
        return parent == null ? -1 : parent.optInt(key, -1);
    }

    public static boolean getJSONBoolean(JSONObject parent, String key) {
        return parent != null && parent.optBoolean(key, false);
    }
}
