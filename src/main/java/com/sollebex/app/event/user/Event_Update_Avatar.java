/*
 * Event object carrying a sender tag and the new avatar url, set once through the constructor.
 */
package com.sollebex.app.event.user;

/**
 * 描述：EventBus 头像更新通知
 */
public class Event_Update_Avatar {
    public Event_Update_Avatar(String TAG, String url) {
        this.TAG = TAG;
        this.url = url;
    }

    public String TAG;
    public String url;
}
