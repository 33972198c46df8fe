package com.lanraria.app.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Package and system UI helpers.
 */
public class PackageUtils {

    /**
     * True when the system UI mode is night (dark theme).
     */
    public static boolean isSystemDarkTheme(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
