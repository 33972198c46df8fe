package com.sollebex.app.db;

/**
 * Stored entity, one row per chat peer of the belong user; field ids and types are fixed by
 * Session_ and the model in MyObjectBox, so a new or renamed field needs matching changes there.
 */
public class Session {
    /**
     * Package-private; written by SessionCursor and read by Session_ in the same package.
     */
    long id;

    public long belong;

    public long uid;

    public String name = "";

    public String avator = "";

    public String msg = "";

    public long msg_time;

    public int msg_count;

    public String msgUid = "";

    public Session() {
    }

    public long getBelong() {
        return belong;
    }

    public void setBelong(long belong) {
        this.belong = belong;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvator() {
        return avator;
    }

    public void setAvator(String avator) {
        this.avator = avator;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(long msg_time) {
        this.msg_time = msg_time;
    }

    public int getMsg_count() {
        return msg_count;
    }

    public void setMsg_count(int msg_count) {
        this.msg_count = msg_count;
    }

    public String getMsgUid() {
        return msgUid;
    }

    public void setMsgUid(String msgUid) {
        this.msgUid = msgUid;
    }
}
