package com.lanraria.app.GoodFriends;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the factory under "com.lanraria.app/ContactView"; the Dart side must use this exact
 * view type to create ContactView.
 */
public class ContactViewFlutterPlugin {
    public static void registerWith(FlutterEngine flutterEngine){
        flutterEngine
                .getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("com.lanraria.app/ContactView",
                        new ContactViewFactory(flutterEngine.getDartExecutor().getBinaryMessenger()));
    }
}
