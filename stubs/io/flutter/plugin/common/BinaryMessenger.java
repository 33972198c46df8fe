// Stand-in for Flutter's BinaryMessenger: no bytes cross to a Dart VM; channels hand their
// handlers and outgoing calls to the messenger in process (DartExecutor implements it).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps the native handler for calls Dart makes on the channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Keeps the native stream handler of the event channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call native code makes to Dart on the channel; the answer goes to result. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);
}
