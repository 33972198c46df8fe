/*
 * Event carrying the uuid of an acknowledged peer message, posted sticky by
 * MsgHandler.handlePeerAck.
 */
package com.sollebex.app.im;

public class MsgAckEvent {

    String uuid;
    public MsgAckEvent(String uuId) {
        this.uuid = uuId;
    }

    public String getUuid() {
        return uuid;
    }
}
