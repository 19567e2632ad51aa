package com.misaza.sdkbox.core;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for config files whose keys may differ in case.
 */
public class JsonUtils {

    /**
     * Null or empty text gives null; malformed JSON throws an unchecked exception.
     */
    public static JSONObject deserialize(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a valid JSON object", e);
        }
    }

    /**
     * The first key equal to key ignoring case, or key itself when there is none.
     */
    private static String findKeyIgnoreCase(JSONObject json, String key) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if (name.equalsIgnoreCase(key)) {
                return name;
            }
        }
        return key;
    }

    public static String optStringIgnoreCase(JSONObject json, String key) {
        return json.optString(findKeyIgnoreCase(json, key));
    }

    public static JSONArray optJSONArrayIgnoreCase(JSONObject json, String key) {
        return json.optJSONArray(findKeyIgnoreCase(json, key));
    }

    public static long optLongIgnoreCase(JSONObject json, String key) {
        return json.optLong(findKeyIgnoreCase(json, key));
    }

    /**
     * Top-level values only; nested objects and arrays are kept as their JSON text.
     */
    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value != null && value != JSONObject.NULL) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
