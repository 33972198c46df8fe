package com.sollebex.app.im;

import com.beetle.im.IMMessage;
import com.beetle.im.PeerMessageHandler;
import com.sollebex.app.db.Msg;

/**
 * Peer handler; kind Msg.MSG_TYPE_PEER is passed to Msg.imMsg2Msg. Each callback returns true even
 * when conversion gives null, so the message is taken as handled.
 */
public class MyPeerHandler implements PeerMessageHandler {

    private static final MyPeerHandler ourInstance = new MyPeerHandler();

    public static MyPeerHandler getInstance() {
        return ourInstance;
    }

    private MyPeerHandler() {
    }

    @Override
    public boolean handleMessage(IMMessage message) {
        Msg m = Msg.imMsg2Msg(Msg.MSG_TYPE_PEER, message);
        if (m != null) {
            MsgHandler.getInstance().handle(m);
        }
        return true;
    }

    @Override
    public boolean handleMessageACK(IMMessage message) {
        Msg m = Msg.imMsg2Msg(Msg.MSG_TYPE_PEER, message);
        if (m != null) {
            MsgHandler.getInstance().handlerAck(m);
        }
        return true;
    }

    @Override
    public boolean handleMessageFailure(IMMessage message) {
        // Failures are accepted without any local update.
        return true;
    }
}
