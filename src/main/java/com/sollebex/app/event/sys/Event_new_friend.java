/*
 * Event posted sticky by MsgHandler with isnew true when a friend request arrives.
 */
package com.sollebex.app.event.sys;

/**
 * 描述：新好友通知
 */
public class Event_new_friend {
    public Event_new_friend(boolean isnew) {
        this.isnew = isnew;
    }
    public boolean isnew;
}
