package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's EventChannel. Without a codec, events pass as they are; with
 * JSONMethodCodec, they leave as JSON text.
 */
public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's sink also has error and endOfStream.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final JSONMethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, null);
    }

    public EventChannel(BinaryMessenger messenger, String name, JSONMethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(StreamHandler handler) {
        // Flutter defaults to StandardMethodCodec; here values pass untouched.
        messenger.setStreamHandler(name, codec == null ? handler : new StreamHandler() {
            @Override
            public void onListen(Object arguments, EventSink events) {
                handler.onListen(codec.decode(codec.encode(arguments)), event -> events.success(codec.encode(event)));
            }

            @Override
            public void onCancel(Object arguments) {
                handler.onCancel(codec.decode(codec.encode(arguments)));
            }
        });
    }
}
