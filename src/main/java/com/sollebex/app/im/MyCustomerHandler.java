/*
 * Singleton customer-message handler; every callback returns false and takes no action on customer
 * messages, acks, failures or support messages.
 */
package com.sollebex.app.im;

import com.beetle.im.CustomerMessage;
import com.beetle.im.CustomerMessageHandler;

public class MyCustomerHandler implements CustomerMessageHandler {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final MyCustomerHandler ourInstance = new MyCustomerHandler();

    public static MyCustomerHandler getInstance() {
        return ourInstance;
    }

    private MyCustomerHandler() {
    }

    @Override
    public boolean handleMessage(CustomerMessage msg) {
        return false;
    }

    @Override
    public boolean handleMessageACK(CustomerMessage msg) {
        return false;
    }

    @Override
    public boolean handleMessageFailure(CustomerMessage msg) {
        return false;
    }

    @Override
    public boolean handleCustomerSupportMessage(CustomerMessage msg) {
        return false;
    }
}
