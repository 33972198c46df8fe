/*
 * Singleton observer that logs each system message string it gets and passes it on to
 * MsgHandler.handleSystemHandler for handling.
 */
package com.sollebex.app.im;

import android.util.Log;

import com.beetle.im.SystemMessageObserver;

public class SystemMsgHandler implements SystemMessageObserver {

    private String TAG = "SystemMsgHandler";
    private static final SystemMsgHandler ourInstance = new SystemMsgHandler();

    private SystemMsgHandler() {
    }

    public static SystemMsgHandler getInstance() {
        return ourInstance;
    }

    @Override
    public void onSystemMessage(String sm) {
        Log.e(TAG, "onSystemMessage: " + sm);
        // Passes the raw string on unchanged.
        MsgHandler.getInstance().handleSystemHandler(sm);
    }
}
