package com.lanraria.app.Event;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Carries session-list refreshes to the Dart side on "EventChannelName"; sending and listening work
 * as in FriendEventChannelPlugin.
 */
public class EventChannelPlugin extends FriendEventChannelPlugin {

    public static EventChannelPlugin registerWith(BinaryMessenger messenger) {
        EventChannelPlugin plugin = new EventChannelPlugin();
        new EventChannel(messenger, "EventChannelName").setStreamHandler(plugin);
        return plugin;
    }
}
