package com.sollebex.app.im;

import com.sollebex.app.db.Msg;

public class MsgEvent {
    /**
     * These codes are compared with MsgUtil.getMsgType, so each value must stay distinct and match
     * the parsed content type.
     */
    public final static int MSG_TEXT =0;
    public final static int MSG_AUDIO=1;
    public final static int MSG_READ =2;
    public final static int MSG_USER =3;
    public final static int MSG_IMG  =4;
    public final static int MSG_MAP  =5;
    public int msg_type;
    public Msg msg;
    public String tag;
    public boolean isSend=false;

    final static String TAG="MsgEvent";
}
