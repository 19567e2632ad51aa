/*
 * Reads one JSON settings file from the app assets into a static object and answers typed lookups
 * from it, falling back to the given default for missing keys. loadConfigs must run before the
 * getters can see file values. Until then, and after any load failure, every lookup returns its
 * default.
 */
package com.misaza.sdkbox.core.sdkbox;

import android.app.Activity;
import android.text.TextUtils;

import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.JsonUtils;

import org.json.JSONObject;

public class SdkConfigReader {
    public static final String K_PROP_SDK_CHANNEL = "sdk_channel";

    private static JSONObject mainJson = new JSONObject();
    private static boolean isLoaded = false;

    public static final String CONFIG_FILE = "ingame-sdk-config.json";


    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    /**
     * Loads at most once per process. The flag is set on success, on empty or non-object text, and
     * in the catch, so a failed read is never retried.
     */
    public static void loadConfigs(Activity activity) {
        try {
            if (isLoaded) {
                return;
            }

            String json = AppUtils.readTextFileFromAssets(activity, CONFIG_FILE);
            // Only text whose first character is an opening brace is parsed; anything else leaves
            // an empty configuration.
            if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
                mainJson = JsonUtils.deserialize(json.trim());
            } else {
                mainJson = new JSONObject();
            }

            isLoaded = true;
        } catch (Exception e) {
            mainJson = new JSONObject();
            isLoaded = true;

            GLog.logError("[SdkConfigReader] load settings fail:" + e);
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return mainJson.optBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return mainJson.optInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return mainJson.optString(key, defaultValue);
    }
}
