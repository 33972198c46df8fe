package com.beetle.im;

/**
 * Stand-in for the com.beetle.im IM client library: customer-service callbacks (type only; the
 * stand-in never calls them).
 */
public interface CustomerMessageHandler {
    boolean handleMessage(CustomerMessage msg);

    boolean handleMessageACK(CustomerMessage msg);

    boolean handleMessageFailure(CustomerMessage msg);

    boolean handleCustomerSupportMessage(CustomerMessage msg);
}
