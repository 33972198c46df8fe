package com.sollebex.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole app; init must run (BaseApplication.onCreate) before any
 * other call. Writes are applied: readers see them at once, and the IM and message threads that
 * write too never wait on each other's disk writes.
 */
public class PreferenceUtil {

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static void commitString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static void commitBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static void commitLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }
}
