package com.sollebex.app.pages.chat;

/**
 * Status change of the chat with userId, shown as the session label: 0 sent-unread, 1
 * sent-deleted, 2 unread, 3 received-deleted, 4 read, 5 send failed, 6 not a friend, 7 sent-read,
 * 8 share. msgUid is the message concerned, when known.
 */
public class ChatStatusEvent {
    public long userId;
    public int status;
    public String msgUid;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsgUid(String msgUid) {
        this.msgUid = msgUid;
    }
}
