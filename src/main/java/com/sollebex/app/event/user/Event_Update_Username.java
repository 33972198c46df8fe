/*
 * Event object carrying a sender tag and the new username, set through the constructor.
 */
package com.sollebex.app.event.user;

/**
 * 描述：EventBus 呢称更新通知
 */
public class Event_Update_Username {
    public Event_Update_Username(String TAG, String username) {
        this.TAG = TAG;
        this.username = username;
    }

    public String TAG;
    public String username;
}
