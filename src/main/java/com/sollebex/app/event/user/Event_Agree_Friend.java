/*
 * Event that MsgHandler posts sticky for an "agree" system command, carrying its tag and the uid
 * from the command data.
 */
package com.sollebex.app.event.user;

/**
 * 同意添加好友
 */
public class Event_Agree_Friend {
    public Event_Agree_Friend(String TAG, long userId) {
        this.TAG = TAG;
        this.userId = userId;
    }

    public String TAG;
    public long userId;
}
