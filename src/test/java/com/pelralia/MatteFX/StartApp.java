/*
 * Prints one scripted session rather than asserting anything. The order matters. The listeners go
 * on before the second link's intent so its event prints. The model is loaded before the matte
 * request and unloaded after it. Both listeners are cancelled before the activity is destroyed. It
 * shares DartSide with AppMainTest, so replies wait the same bounded time on the main looper. Each
 * printed line shows which of the four reply kinds came back.
 */
package com.pelralia.MatteFX;

import static com.pelralia.MatteFX.DartSide.ECB;
import static com.pelralia.MatteFX.DartSide.ECJ;
import static com.pelralia.MatteFX.DartSide.MCB;
import static com.pelralia.MatteFX.DartSide.MCJ;
import static com.pelralia.MatteFX.DartSide.args;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.pelralia.MatteFX.DartSide.Answer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches AppMain with a link under Robolectric, then sends the calls the Dart side
 * would send and prints each reply and event. Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private DartSide dart;

    /**
     * Byte results longer than 16 are shown only by length, as for the icon. Shorter ones are
     * listed, with Java's signed bytes, so the matte {(byte) 255, 0} prints as [-1, 0].
     */
    private void print(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = dart.call(channel, method, arguments);
        Object shown = answer.result;
        if (shown instanceof byte[])
            shown = ((byte[]) shown).length > 16 ? ((byte[]) shown).length + " bytes" : Arrays.toString((byte[]) shown);
        // Checked in order: no reply, notImplemented, error code, then the result.
        System.out.println(method + " -> " + (!answer.answered ? "no reply" : answer.notImplemented ? "not implemented"
                : answer.errorCode != null ? "error " + answer.errorCode : shown));
    }

    @Test
    public void start() throws Exception {
        dart = new DartSide("mattefx://open/launch");
        // Printed in hex so the full-screen layout bit set during setup can be seen.
        System.out.println("started; window flags 0x" + Integer.toHexString(dart.app.getWindow().getAttributes().flags));
        print(MCJ, "App_GetUrlLink", null);
        // The launch link was handed over by the first read, so this one prints an empty link.
        print(MCJ, "App_GetUrlLink", null);
        dart.messenger.listen(ECJ, null, event -> System.out.println("ECJ event: " + event));
        dart.messenger.listen(ECB, null, event -> System.out.println("ECB event: " + event));
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mattefx://open/running")));
        // The link event is posted to the main looper and prints only during this idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The file is removed when the JVM exits. Its four bytes are read but not interpreted by
        // the loader in stubs.
        File model = File.createTempFile("matte", ".ptl");
        model.deleteOnExit();
        Files.write(model.toPath(), new byte[]{1, 2, 3, 4});
        print(MCJ, "PT_ModuleLoad", args("sPath", model.getPath()));
        // Two RGBA pixels, white and black: their matte values are 255 and 0, sent as signed bytes.
        byte[] pixels = {(byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255};
        print(MCB, "PT_CreateMatte", args("aData", pixels, "iHeight", 1, "iWidth", 2));
        print(MCJ, "PT_ModuleUnload", null);
        print(MCJ, "App_SetKeepScreenOn", args("bEnable", true));
        print(MCJ, "App_SetFullScreen", args("bEnable", false));
        print(MCJ, "App_GetName", null);
        print(MCJ, "App_GetVersion", null);
        print(MCJ, "App_GetID", null);
        // The battery is a device: Robolectric's shadow gives its level.
        shadowOf((BatteryManager) dart.app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        print(MCJ, "App_GetBatteryLevel", null);
        print(MCB, "App_GetIcon", null);
        // No such method exists, so this prints "not implemented".
        print(MCJ, "App_Unknown", null);
        dart.messenger.cancel(ECJ, null);
        dart.messenger.cancel(ECB, null);
        dart.controller.pause().stop().destroy();
        // The returned boolean is ignored; the model is printed after waiting up to 5 s for the
        // executor.
        dart.app.modelExecutor.awaitTermination(5, TimeUnit.SECONDS);
        System.out.println("destroyed; model " + dart.app.model);
    }
}
