/*
 * Wraps one private SharedPreferences file shared across the SDK. Raw prefs and an editor are
 * reached through a Context, and typed put, get and remove helpers through an Activity. Every
 * helper write uses apply, so memory is updated at once and the disk write happens in the
 * background with no success result.
 */
package com.misaza.sdkbox.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class GlobalPreferences {
    private  static final String FILENAME = "pujia8_gamesdk_global_pref";

    /**
     * Opens the same named file as the Activity helpers, so values written through either path are
     * visible to the other.
     */
    public static SharedPreferences getGlobalPrefs(Context ctx){
        return ctx.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is saved unless the caller calls apply or commit on the returned editor.
     */
    public static SharedPreferences.Editor getGlobalPrefsEditor(Context ctx){
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        return sharedPref.edit();
    }

    /**
     * Reading a key with a getter for a different type throws ClassCastException, for example
     * put(a, "k", 5) followed by getString(a, "k", "").
     */
    public static void put(Activity activity, String key, String value) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public static void put(Activity activity, String key, int value) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    public static void put(Activity activity, String key, boolean value) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Removing a key that is absent changes nothing.
     */
    public static void remove(Activity activity, String key) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(key);
        editor.apply();
    }

    /**
     * defValue is returned only when the key is absent.
     */
    public static String getString(Activity activity, String key, String defValue) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        return sharedPref.getString(key, defValue);
    }

    public static int getInt(Activity activity, String key, int defValue) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        return sharedPref.getInt(key, defValue);
    }

    public static boolean getBoolean(Activity activity, String key, boolean defValue) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                FILENAME, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(key, defValue);
    }
}
