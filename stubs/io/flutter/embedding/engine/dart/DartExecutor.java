// Stand-in for Flutter's DartExecutor: there is no Dart VM. It is the in-process BinaryMessenger:
// per channel name it keeps the native MethodCallHandler and StreamHandler, and its public
// "Dart side" methods below let a test or example program play the Dart code:
//   invokeNative   - Dart calls a native method on a channel; the reply goes to the given Result
//   setDartHandler - Dart's handler for what native code invokes on a channel
//   getDartCalls   - every call native code made on a channel (recorded, handler or not)
//   listen/cancel  - Dart listens to (or stops listening to) an event channel
// Platform views are created from the registry: PlatformViewRegistry.createView.
// Everything runs at once on the calling thread; values pass unencoded.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> dartCalls = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        keep(nativeHandlers, channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        keep(streamHandlers, channel, handler);
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        dartCalls.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(call);
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else {
            result.notImplemented();
        }
    }

    // ---- Dart side ----

    /**
     * Dart invokes {@code method} on {@code channel}: the native handler set with
     * MethodChannel.setMethodCallHandler gets it with {@code result} (non-null), which receives
     * whatever the handler answers (success / error / notImplemented, or nothing). With no
     * native handler the result gets notImplemented().
     */
    public void invokeNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Sets Dart's handler for calls native code makes with MethodChannel.invokeMethod on
     * {@code channel}; its answer goes to the native Result. Without one (or after null) the
     * native Result gets notImplemented().
     */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        keep(dartHandlers, channel, handler);
    }

    /** Every call native code has made on {@code channel} so far, oldest first. */
    public List<MethodCall> getDartCalls(String channel) {
        List<MethodCall> calls = dartCalls.get(channel);
        return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
    }

    /**
     * Dart listens to event channel {@code channel}: the native StreamHandler's onListen gets
     * {@code arguments} and {@code events}. Returns false when no StreamHandler is set there.
     */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
        return handler != null;
    }

    /** Dart stops listening: the native StreamHandler's onCancel. False when none is set. */
    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
        return handler != null;
    }

    private static <T> void keep(Map<String, T> map, String channel, T handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }
}
