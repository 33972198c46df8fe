/*
 * Event object carrying a sender tag and a flag saying whether an update happened.
 */
package com.sollebex.app.event.session;

/**
 * 描述：红点更新通知
 */
public class Event_Update_RedCircle {
    public Event_Update_RedCircle(String TAG, boolean isUpdate) {
        this.TAG = TAG;
        this.isUpdate = isUpdate;
    }

    public String TAG;
    public boolean isUpdate;
}
