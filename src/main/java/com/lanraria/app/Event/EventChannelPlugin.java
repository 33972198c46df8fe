package com.lanraria.app.Event;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Carries session-list refreshes to the Dart side on "EventChannelName"; a later onListen replaces
 * the earlier sink.
 */
public class EventChannelPlugin implements EventChannel.StreamHandler {

    private EventChannel.EventSink eventSink;

    public static EventChannelPlugin registerWith(BinaryMessenger messenger) {
        EventChannelPlugin plugin = new EventChannelPlugin();
        new EventChannel(messenger, "EventChannelName").setStreamHandler(plugin);
        return plugin;
    }

    /**
     * Messages sent while no Dart listener is attached are dropped, not queued.
     */
    public void send(Object msg) {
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
