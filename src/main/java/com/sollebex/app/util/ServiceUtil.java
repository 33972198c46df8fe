/*
 * Checks by class name whether a service is running, by scanning the list ActivityManager returns.
 */
package com.sollebex.app.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Service helpers.
 */
public class ServiceUtil {

    /**
     * True when a service with that class name (e.g. "com.sollebex.app.im.MsgService") runs.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android versions this list holds only the caller's own services, which is
        // enough to check this app's services.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // The full class name must match exactly; a simple name such as "MsgService" never
            // matches.
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
