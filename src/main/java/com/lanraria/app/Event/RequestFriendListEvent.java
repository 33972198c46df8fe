package com.lanraria.app.Event;

/**
 * Asks the Dart side to reload the friend list.
 */
public class RequestFriendListEvent {
    public RequestFriendListEvent(String TAG) {
        this.TAG = TAG;
    }

    public String TAG;
}
