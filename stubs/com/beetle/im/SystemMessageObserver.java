package com.beetle.im;

/**
 * Stand-in for the com.beetle.im IM client library: receives each system message as its raw JSON
 * text.
 */
public interface SystemMessageObserver {
    void onSystemMessage(String sm);
}
