/*
 * Launches AppMain under Robolectric and reaches its channels through the engine's messenger,
 * standing in for Dart in AppMainTest and StartApp. Answer records how one call was answered. send
 * starts a call, call also pumps the main looper until a reply lands, and args builds argument
 * maps. Tests share controller, app and messenger to drive the lifecycle, new intents and event
 * channels directly.
 */
package com.pelralia.MatteFX;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side's part: starts AppMain and talks to it through the engine's messenger. */
final class DartSide {
    /**
     * Channel names that AppMain registers handlers on; the tests reach each one by its exact
     * string.
     */
    static final String ECB = "com.pelralia.MatteFX/ECB", ECJ = "com.pelralia.MatteFX/ECJ";
    static final String MCB = "com.pelralia.MatteFX/MCB", MCJ = "com.pelralia.MatteFX/MCJ";

    final ActivityController<AppMain> controller;
    final AppMain app;
    final BinaryMessenger messenger;

    /** What the Dart side got back for one call. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Every reply kind sets answered, so call stops waiting on any of them. After
         * notImplemented, result and errorCode stay null.
         */
        boolean answered, notImplemented;
        Object result;
        String errorCode;

        public void success(Object result) {
            answered = true;
            this.result = result;
        }

        /**
         * The message and details are dropped; tests compare only the code.
         */
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            this.errorCode = errorCode;
        }

        public void notImplemented() {
            answered = notImplemented = true;
        }
    }

    /** Launches AppMain with a VIEW intent that carries link, when there is one. */
    DartSide(String link) {
        // setup() takes the activity through create, start and resume. With a null link the VIEW
        // intent carries no data.
        controller = Robolectric.buildActivity(AppMain.class,
                new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).setup();
        app = controller.get();
        messenger = app.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        messenger.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    /** Sends, then runs the main looper until the answer comes, as worker threads post it there. */
    Answer call(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = send(channel, method, arguments);
        // The wait is at most 500 rounds of 10 ms, about 5 s. After that the answer comes back
        // possibly unanswered, so callers check answered or its fields.
        for (int i = 0; i < 500 && !answer.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read as name then value: args("iHeight", 1, "iWidth", 2) gives {iHeight=1,
        // iWidth=2}. An odd count fails on pairs[i + 1], a non-String name fails the cast, and
        // args() gives an empty map rather than null.
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
