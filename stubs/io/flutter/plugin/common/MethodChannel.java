package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's MethodChannel. Without a codec, values pass as they are; with
 * JSONMethodCodec, arguments arrive as org.json values and replies leave as JSON text.
 */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final JSONMethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, JSONMethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Flutter defaults to StandardMethodCodec; here, without a codec, values pass untouched.
        messenger.setMethodCallHandler(name, codec == null ? handler : (call, reply) ->
                handler.onMethodCall(new MethodCall(call.method, codec.decode(codec.encode(call.arguments))), new Result() {
                    @Override
                    public void success(Object result) {
                        reply.success(codec.encode(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Details pass unencoded here; Flutter's JSON codec encodes them into the
                        // error envelope.
                        reply.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void notImplemented() {
                        reply.notImplemented();
                    }
                }));
    }
}
