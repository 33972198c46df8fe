// Stand-in for Flutter's platform view registry: keeps the factories by view type; createView
// is the Dart side creating a view (what a Dart AndroidView with that viewType would do).
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    PlatformViewRegistry(Context context) {
        this.context = context;
    }

    /** False when the view type already has a factory. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /**
     * Dart side: the factory registered for viewType creates view {@code id} with the engine's
     * context and {@code creationParams} as they are (e.g. a Map).
     */
    public PlatformView createView(String viewType, int id, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("no factory for view type " + viewType);
        }
        return factory.create(context, id, creationParams);
    }
}
