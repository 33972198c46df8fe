package com.lanraria.app.session;

import android.content.Context;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Creates a SessionView for each platform view Dart asks for; args are the creation params map.
 */
public class SessionViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;

    public SessionViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new SessionView(context, messenger, id, (Map<String, Object>) args);
    }
}
