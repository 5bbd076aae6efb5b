package channels;

/**
 * Stand-in for Flutter's MethodChannel. Without a codec, values pass as they are; with
 * JsonCodec, arguments arrive as org.json values and replies leave as JSON text.
 */
public class CallChannel {
    public interface Handler {
        void onMethodCall(Call call, Reply reply);
    }

    public interface Reply {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final Messenger messenger;
    private final String name;
    private final JsonCodec codec;

    public CallChannel(Messenger messenger, String name) {
        this(messenger, name, null);
    }

    public CallChannel(Messenger messenger, String name, JsonCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setCallHandler(Handler handler) {
        messenger.setCallHandler(name, codec == null ? handler : (call, reply) ->
                handler.onMethodCall(new Call(call.method, codec.decode(codec.encode(call.arguments))), new Reply() {
                    @Override
                    public void success(Object result) {
                        reply.success(codec.encode(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void notImplemented() {
                        reply.notImplemented();
                    }
                }));
    }
}
