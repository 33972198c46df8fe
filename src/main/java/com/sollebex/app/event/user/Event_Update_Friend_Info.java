/*
 * Event object carrying a sender tag and the id of the user whose basic information changed.
 */
package com.sollebex.app.event.user;

/**
 * 描述：EventBus 用户基本信息更新通知
 */
public class Event_Update_Friend_Info {
    public Event_Update_Friend_Info(String TAG, long userId) {
        this.TAG = TAG;
        this.userId = userId;
    }

    public String TAG;
    public long userId;
}
