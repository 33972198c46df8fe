/*
 * Carries an outgoing Msg over EventBus to MsgService.update, which reads it with getMsg.
 */
package com.sollebex.app.im;

import com.sollebex.app.db.Msg;

public class SendMsgEvent {
    Msg msg;

    public Msg getMsg() {
        return msg;
    }

    public void setMsg(Msg msg) {
        this.msg = msg;
    }
}
