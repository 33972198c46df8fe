package com.beetle.im;

/**
 * Stand-in for the com.beetle.im IM client library: peer message callbacks, run on the looper
 * given to IMService.setLooper.
 */
public interface PeerMessageHandler {
    boolean handleMessage(IMMessage msg);

    boolean handleMessageACK(IMMessage msg);

    boolean handleMessageFailure(IMMessage msg);
}
