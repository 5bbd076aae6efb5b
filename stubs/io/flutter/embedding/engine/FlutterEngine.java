package io.flutter.embedding.engine;

import channels.Messenger;

/** Stand-in for Flutter's engine: no Dart runs here, it only holds the channels' messenger. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final Messenger messenger = new Messenger();

        public Messenger getBinaryMessenger() {
            return messenger;
        }
    }
}
