package com.lanraria.app.util;

import android.text.TextUtils;

/**
 * ROM checks.
 */
public class RomUtil {

    /**
     * MIUI sets the system property ro.miui.ui.version.name; any other ROM leaves it empty.
     */
    public static boolean isMiui() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            String name = (String) props.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(name);
        } catch (Exception e) {
            return false;
        }
    }
}
