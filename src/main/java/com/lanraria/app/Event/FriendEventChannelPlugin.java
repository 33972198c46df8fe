/*
 * Bridges native code to a Dart event stream named "FriendEventChannelName". registerWith creates
 * the channel and returns the handler, onListen stores the sink and onCancel clears it, and send
 * forwards messages only while a Dart listener is attached.
 */
package com.lanraria.app.Event;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public class FriendEventChannelPlugin implements EventChannel.StreamHandler {

    private EventChannel.EventSink eventSink;

    public static FriendEventChannelPlugin registerWith(BinaryMessenger messenger) {
        FriendEventChannelPlugin plugin = new FriendEventChannelPlugin();
        new EventChannel(
                messenger,
                "FriendEventChannelName"
        ).setStreamHandler(
                plugin
        );

        return plugin;
    }

    public void send(Object msg) {
        // A message sent while no Dart listener is attached is dropped, not queued.
        if (eventSink != null) {
            eventSink.success(msg);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
}
