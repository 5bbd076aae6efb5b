package channels;

/**
 * Stand-in for Flutter's EventChannel. Without a codec, events pass as they are; with JsonCodec,
 * they leave as JSON text.
 */
public class StreamChannel {
    public interface ListenHandler {
        void onListen(Object arguments, Sink events);

        void onCancel(Object arguments);
    }

    public interface Sink {
        void send(Object event);
    }

    private final Messenger messenger;
    private final String name;
    private final JsonCodec codec;

    public StreamChannel(Messenger messenger, String name) {
        this(messenger, name, null);
    }

    public StreamChannel(Messenger messenger, String name, JsonCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setListenHandler(ListenHandler handler) {
        messenger.setListenHandler(name, codec == null ? handler : new ListenHandler() {
            @Override
            public void onListen(Object arguments, Sink events) {
                handler.onListen(codec.decode(codec.encode(arguments)), event -> events.send(codec.encode(event)));
            }

            @Override
            public void onCancel(Object arguments) {
                handler.onCancel(codec.decode(codec.encode(arguments)));
            }
        });
    }
}
