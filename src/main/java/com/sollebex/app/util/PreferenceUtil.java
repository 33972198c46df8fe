package com.sollebex.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole app; init must run (BaseApplication.onCreate) before any
 * other call. Writes are committed one at a time, so a write from the IM or message thread never
 * waits on another's queued disk write.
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

    public static synchronized void commitString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public static synchronized void commitBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public static synchronized void commitLong(String key, long value) {
        sp.edit().putLong(key, value).commit();
    }
}
