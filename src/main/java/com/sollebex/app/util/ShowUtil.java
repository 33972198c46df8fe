/*
 * Shows a short toast with the given text, using the context the caller supplies.
 */
package com.sollebex.app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class ShowUtil {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
