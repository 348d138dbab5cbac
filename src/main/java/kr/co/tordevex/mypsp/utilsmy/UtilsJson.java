/*
 * Null-tolerant readers for org.json values. Each getter returns a fixed default (empty string, 0,
 * false or null) when the key is missing, holds JSON null, or cannot be converted, instead of
 * throwing. The parse helpers turn text into a JSONObject or JSONArray and return null on empty or
 * malformed input. The index reader returns null for positions outside the array. The JSONObject
 * argument itself must be non-null.
 */
package kr.co.tordevex.mypsp.utilsmy;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsJson {

    public static String getString(JSONObject json, String key) {
        String result = "";
        // isNull is true for both a missing key and an explicit JSON null. Non-string values are
        // coerced, so the number 5 comes back as "5".
        if(!json.isNull(key)) {
            try {
                result = json.getString(key);
            } catch (Exception ignored) { }
        }
        return result;
    }

    public static long getLong(JSONObject json, String key) {
        long result = 0;
        if(!json.isNull(key)) {
            try {
                result = json.getLong(key);
            } catch (Exception ignored) { }
        }
        return result;
    }

    public static int getInt(JSONObject json, String key) {
        int result = 0;
        if(!json.isNull(key)) {
            try {
                // Numbers are coerced, so 3.7 gives 3 and the string "12" gives 12; text that
                // cannot be parsed gives 0.
                result = json.getInt(key);
            } catch (Exception ignored) { }
        }
        return result;
    }

    public static float getFloat(JSONObject json, String key) {
        float result = 0.f;
        if(!json.isNull(key)) {
            try {
                // The double goes through BigDecimal.valueOf, which uses its shortest decimal
                // form, before being narrowed to float.
                BigDecimal decimal = BigDecimal.valueOf(json.getDouble(key));
                result = decimal.floatValue();
            } catch (Exception ignored) { }
        }
        return result;
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        boolean result = false;
        if(!json.isNull(key)) {
            try {
                // Accepts a boolean or the strings "true"/"false" in any case; anything else gives
                // false.
                result = json.getBoolean(key);
            } catch (Exception ignored) { }
        }
        return result;
    }

    public static double getDouble(JSONObject json, String key) {
        double result = 0;
        if(!json.isNull(key)) {
            try {
                result = json.getDouble(key);
            } catch (Exception ignored) { }
        }
        return result;
    }

    public static JSONArray getJSONArray(String data) {
        if(!TextUtils.isEmpty(data)) {
            try {
                return new JSONArray(data);
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        JSONArray array = null;
        if(!json.isNull(key)) {
            try {
                array = json.getJSONArray(key);
            } catch (Exception ignored) {}
        }
        return array;
    }

    public static JSONObject getJSONObject(String data) {
        if(!TextUtils.isEmpty(data)) {
            try {
                return new JSONObject(data);
            } catch (Exception ignored) {}
        }
        return null;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject result = null;
        if(!json.isNull(key)) {
            try {
                result = json.getJSONObject(key);
            } catch (Exception ignored) {}
        }
        return result;
    }

    public static JSONObject getJSONObject(JSONArray array, int idx) {
        JSONObject result = null;
        // A negative idx passes the length check, but getJSONObject then throws, so the result is
        // still null; an element that is not an object also gives null.
        if(array != null &&
        array.length() > idx) {
            try {
                result = array.getJSONObject(idx);
            } catch (Exception ignored) {}
        }
        return result;
    }

}
