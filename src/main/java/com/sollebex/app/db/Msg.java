/*
 * Plain message record stored by ObjectBox and converted to and from the IM library's IMMessage.
 * imMsg2Msg and msg2IMmessage copy the seven shared fields: local id, secret flag, both contents,
 * sender, receiver and timestamp. id, isSend and msg_type live only here. On the way in, msg_type
 * is set from the caller's argument; on the way out it is dropped.
 */
package com.sollebex.app.db;

import com.beetle.im.IMMessage;

public class Msg {
    /**
     * Store key, read by MsgCursor.put and overwritten with the id it returns; neither converter
     * sets it.
     */
    public long id;

    public int msgLocalID;

    public boolean secret;
    public String plainContent;

    public long sender;

    public long receiver;
    public int timestamp;

    public String content;

    public static final int MSG_TYPE_PEER = 0;   //点对点消息
    public static final int MSG_TYPE_GROUP = 1;  //群组消息
    public static final int MSG_TYPE_CUS = 2;    //客服消息
    public static final int MSG_TYPE_STRANGER = 3;    //陌生人消息

    public boolean isSend;

    /**
     * Package-private, unlike the other fields, yet still persisted because MsgCursor in this
     * package reads it directly; the setter accepts any int, not only the MSG_TYPE values.
     */
    int msg_type;

    /**
     * Returns null for a null message. Example: imMsg2Msg(MSG_TYPE_GROUP, m) gives a Msg with
     * msg_type 1, isSend false and id 0 until it is first stored.
     */
    public static Msg imMsg2Msg(int msgType,IMMessage message){
        if (message!=null){
            Msg msg = new Msg();
            msg.setMsg_type(msgType);
            msg.setMsgLocalID(message.msgLocalID);
            msg.setSecret(message.secret);
            msg.setPlainContent(message.plainContent);
            msg.setSender(message.sender);
            msg.setReceiver(message.receiver);
            msg.setTimestamp(message.timestamp);
            msg.setContent(message.content);
            return msg;
        }
        return null;
    }

    /**
     * Returns null for a null Msg. Only the seven shared fields are copied, so a Msg with msg_type
     * 1, isSend true and a stored id comes back as an IMMessage carrying none of those three.
     */
    public static IMMessage msg2IMmessage(Msg msg){
        if (msg==null){
            return null;
        }
        IMMessage message = new IMMessage();
        message.msgLocalID = msg.msgLocalID;
        message.secret = msg.secret;
        message.plainContent = msg.plainContent;
        message.sender = msg.sender;
        message.receiver = msg.receiver;
        message.timestamp = msg.timestamp;
        message.content = msg.content;
        return message;
    }

    public int getMsgLocalID() {
        return msgLocalID;
    }

    public void setMsgLocalID(int msgLocalID) {
        this.msgLocalID = msgLocalID;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getPlainContent() {
        return plainContent;
    }

    public void setPlainContent(String plainContent) {
        this.plainContent = plainContent;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public long getReceiver() {
        return receiver;
    }

    public void setReceiver(long receiver) {
        this.receiver = receiver;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }
}
