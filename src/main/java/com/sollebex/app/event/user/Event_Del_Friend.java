/*
 * Event object carrying a sender tag and the uid of the friend to delete.
 */
package com.sollebex.app.event.user;

/**
 * 描述：EventBus 删除好友通知
 */
public class Event_Del_Friend {
    public Event_Del_Friend(String TAG, long uid) {
        this.TAG = TAG;
        this.uid = uid;
    }

    public String TAG;
    public long uid;
}
