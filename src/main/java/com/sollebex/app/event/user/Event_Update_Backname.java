/*
 * Event object carrying a sender tag, a user id and that user's new backname, all set through the
 * constructor and exposed as public fields.
 */
package com.sollebex.app.event.user;

/**
 * 描述：EventBus 用户备注更新通知
 */
public class Event_Update_Backname {
    public Event_Update_Backname(String TAG, long uid, String backname) {
        this.TAG = TAG;
        this.uid = uid;
        this.backname = backname;
    }

    public String TAG;
    public long uid;
    public String backname;
}
