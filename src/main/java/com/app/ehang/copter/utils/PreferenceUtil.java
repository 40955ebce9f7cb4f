package com.app.ehang.copter.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file. Unset values read as null (String), 0
 * (int, long) or the given default. Writes go to disk at once (commit), so they are there for
 * the next start of the app.
 */
public class PreferenceUtil {

    private static final String FILE_NAME = "ehang_copter_preferences";

    private static SharedPreferences sp() {
        return ResourceManager.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return sp().getString(key, null);
    }

    /** null removes the key */
    public static void putString(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    public static void removeString(String key) {
        sp().edit().remove(key).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key) {
        return sp().getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).commit();
    }

    public static long getLong(String key) {
        return sp().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).commit();
    }

    /** removes every stored value */
    public static void clear() {
        sp().edit().clear().commit();
    }
}
