package com.sollebex.app.im;

/**
 * A sent message was refused because the receiver uid is not a friend; msgid is that message's
 * uuid.
 */
public class FriendEvent {
    public FriendEvent(String TAG, long uid, String msgid, int status) {
        this.TAG = TAG;
        this.uid = uid;
        this.msgid = msgid;
        this.status = status;
    }

    public String TAG;
    public long uid;
    public String msgid;
    public int status;
}
