package channels;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's binary messenger: joins each channel name to the handler set
 * on it, in this process. The Dart side's part calls invokeMethod, listen and cancel.
 */
public class Messenger {
    private final Map<String, CallChannel.Handler> callHandlers = new HashMap<>();
    private final Map<String, StreamChannel.ListenHandler> listenHandlers = new HashMap<>();

    void setCallHandler(String channel, CallChannel.Handler handler) {
        callHandlers.put(channel, handler);
    }

    void setListenHandler(String channel, StreamChannel.ListenHandler handler) {
        listenHandlers.put(channel, handler);
    }

    /** Sends a method call as Dart would; the reply may come later, from the main looper. */
    public void invokeMethod(String channel, String method, Object arguments, CallChannel.Reply reply) {
        callHandlers.get(channel).onMethodCall(new Call(method, arguments), reply);
    }

    public void listen(String channel, Object arguments, StreamChannel.Sink events) {
        listenHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        listenHandlers.get(channel).onCancel(arguments);
    }
}
