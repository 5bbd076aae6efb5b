package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's binary messenger: joins each channel name to the handler set
 * on it, in this process. The Dart side's part calls invokeMethod, listen and cancel.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> callHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        callHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Sends a method call as Dart would; the reply may come later, from the main looper. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        // Runs the handler at once on the caller's thread; Flutter delivers Dart's calls to
        // handlers on the platform's main thread.
        callHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
