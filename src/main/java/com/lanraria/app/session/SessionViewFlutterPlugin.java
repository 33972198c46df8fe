/*
 * Registers the SessionView platform view factory under "com.lanraria.app/SessionView", passing it
 * the engine's messenger, which each view uses for its method channel.
 */
package com.lanraria.app.session;

import io.flutter.embedding.engine.FlutterEngine;

public class SessionViewFlutterPlugin {
    public static void registerWith(FlutterEngine engine) {
        engine.getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("com.lanraria.app/SessionView",
                        new SessionViewFactory(engine.getDartExecutor().getBinaryMessenger()));

    }
}
