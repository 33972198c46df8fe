package com.beetle.im;

import java.util.List;

/**
 * Stand-in for the com.beetle.im IM client library: group message callbacks (type only; the
 * stand-in has no groups).
 */
public interface GroupMessageHandler {
    boolean handleMessages(List<IMMessage> msgs);

    boolean handleMessageACK(IMMessage msg);

    boolean handleMessageFailure(IMMessage msg);

    boolean handleGroupNotification(String notification);
}
