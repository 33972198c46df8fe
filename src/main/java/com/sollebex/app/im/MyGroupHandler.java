/*
 * Singleton group-message handler; every callback returns false and takes no action on group
 * messages, acks, failures or notifications.
 */
package com.sollebex.app.im;

import com.beetle.im.GroupMessageHandler;
import com.beetle.im.IMMessage;

import java.util.List;

public class MyGroupHandler implements GroupMessageHandler{

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final MyGroupHandler ourInstance = new MyGroupHandler();

    public static MyGroupHandler getInstance() {
        return ourInstance;
    }

    private MyGroupHandler() {
    }

    @Override
    public boolean handleMessages(List<IMMessage> messages) {
        return false;
    }

    @Override
    public boolean handleMessageACK(IMMessage imMessage) {
        return false;
    }

    @Override
    public boolean handleMessageFailure(IMMessage imMessage) {
        return false;
    }

    @Override
    public boolean handleGroupNotification(String notification) {
        return false;
    }
}
