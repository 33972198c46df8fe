package com.sollebex.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public class TimeUtil {

    /**
     * Now, to the second, as digits only, so it can go into a file name.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Time header of a chat row; ms is milliseconds.
     */
    public static String getDateToString(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Full time for logs; ms is milliseconds.
     */
    public static String getDataToString(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Date only; s is seconds (e.g. birth_day).
     */
    public static String getSDateToString(long s) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(s * 1000));
    }
}
