package com.beetle.im;

/**
 * Stand-in for the com.beetle.im IM client library: one peer message as sent and received.
 */
public class IMMessage {
    public int msgLocalID;
    public boolean secret;
    public String plainContent;
    public long sender;
    public long receiver;
    public int timestamp;
    public String content;

    public IMMessage() {
    }
}
