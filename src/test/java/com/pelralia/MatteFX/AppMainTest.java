/*
 * Drives AppMain's channels through DartSide as the Dart side would, covering launch and
 * new-intent links, window flags, app facts, the icon, event sinks and the matting model's load,
 * run and unload. Each test makes a fresh DartSide, so the pending link, flags and model start
 * anew every time. Most replies come through call, which pumps the main looper until AppMain
 * answers. send is used only where a reply has to stay pending. ThreadNotingModel is put in place
 * of a loaded model to see which thread runs inference.
 */
package com.pelralia.MatteFX;

import static com.pelralia.MatteFX.DartSide.ECB;
import static com.pelralia.MatteFX.DartSide.ECJ;
import static com.pelralia.MatteFX.DartSide.MCB;
import static com.pelralia.MatteFX.DartSide.MCJ;
import static com.pelralia.MatteFX.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.WindowManager;

import com.pelralia.MatteFX.DartSide.Answer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pytorch.ThreadNotingModel;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    /**
     * Used both as the launch intent's data and, with a suffix, as later intents' data.
     */
    static final String LINK = "mattefx://open/42";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartSide dart;

    /**
     * Replies on MCJ arrive as JSON text, so they are parsed to read single fields; a non-text
     * result fails the cast.
     */
    private static JSONObject json(Answer answer) throws Exception {
        return new JSONObject((String) answer.result);
    }

    /**
     * Three arbitrary bytes are enough, since the LiteModuleLoader in stubs only reads the file
     * and never interprets it.
     */
    private String model() throws Exception {
        File file = folder.newFile("matte.ptl");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file.getPath();
    }

    private int windowFlags() {
        return dart.app.getWindow().getAttributes().flags;
    }

    @Test
    public void startGoesFullScreenAndAnswersUnknownMethodsNotImplemented() throws Exception {
        dart = new DartSide(null);
        // Setup alone must leave FLAG_LAYOUT_NO_LIMITS set; no channel call is needed for full
        // screen.
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        // Both method channels answer a name they don't know with notImplemented, not an error.
        assertTrue(dart.call(MCB, "Unknown", null).notImplemented);
        assertTrue(dart.call(MCJ, "Unknown", null).notImplemented);
    }

    @Test
    public void launchLinkIsKeptAndReadOnce() throws Exception {
        dart = new DartSide(LINK);
        assertEquals(LINK, json(dart.call(MCJ, "App_GetUrlLink", null)).getString("sUrlLink"));
        // The first read hands the launch link over and clears it, so a second read gives ""
        // rather than the link again.
        assertEquals("", json(dart.call(MCJ, "App_GetUrlLink", null)).getString("sUrlLink"));
    }

    @Test
    public void linkInNewIntentReachesTheListenerUntilCancelled() throws Exception {
        dart = new DartSide(null);
        List<Object> events = new ArrayList<>();
        // The listener goes on before the intent arrives; otherwise there would be no sink to
        // receive the link event.
        dart.messenger.listen(ECJ, null, events::add);
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // The event is posted to the main looper rather than sent from newIntent, so nothing
        // arrives until the looper idles.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        // Events leave ECJ as JSON text with exactly five fields; for a link the test expects
        // iType 1, -1 for iID and iExtra, and the link in sExtra.
        JSONObject event = new JSONObject((String) events.get(0));
        assertEquals(5, event.length());
        assertTrue(event.getBoolean("bResult"));
        assertEquals(-1, event.getInt("iID"));
        assertEquals(-1, event.getInt("iExtra"));
        assertEquals(1, event.getInt("iType"));
        assertEquals(LINK, event.getString("sExtra"));

        // After cancel, no event is sent for the next link, but the link is still stored and
        // App_GetUrlLink returns it.
        dart.messenger.cancel(ECJ, null);
        dart.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "/2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals(LINK + "/2", json(dart.call(MCJ, "App_GetUrlLink", null)).getString("sUrlLink"));
    }

    @Test
    public void screenFlagsAreSetAndCleared() throws Exception {
        dart = new DartSide(null);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Each flag call answers {"bResult":true}; the window bits are then checked directly, on
        // and then off.
        assertEquals("{\"bResult\":true}", dart.call(MCJ, "App_SetKeepScreenOn", args("bEnable", true)).result);
        assertEquals(keepOn, windowFlags() & keepOn);
        assertEquals("{\"bResult\":true}", dart.call(MCJ, "App_SetKeepScreenOn", args("bEnable", false)).result);
        assertEquals(0, windowFlags() & keepOn);
        // Turning full screen off clears the FLAG_LAYOUT_NO_LIMITS bit that setup set.
        assertEquals("{\"bResult\":true}", dart.call(MCJ, "App_SetFullScreen", args("bEnable", false)).result);
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Test
    public void appFacts() throws Exception {
        dart = new DartSide(null);
        assertEquals("{\"sAppName\":\"MatteFX\"}", dart.call(MCJ, "App_GetName", null).result);
        assertEquals("{\"sAppVersion\":\"1.0\"}", dart.call(MCJ, "App_GetVersion", null).result);
        assertEquals("{\"sAppID\":\"com.pelralia.MatteFX\"}", dart.call(MCJ, "App_GetID", null).result);
        BatteryManager battery = (BatteryManager) dart.app.getSystemService(Context.BATTERY_SERVICE);
        // The shadow's capacity is what App_GetBatteryLevel reports, so 42 here must come back as
        // iBatteryLevel 42.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        assertEquals("{\"iBatteryLevel\":42}", dart.call(MCJ, "App_GetBatteryLevel", null).result);
    }

    @Test
    public void iconIsTheLauncherPng() throws Exception {
        dart = new DartSide(null);
        byte[] icon = (byte[]) dart.call(MCB, "App_GetIcon", null).result;
        // Only the first four bytes are compared: 0x89 then "PNG", the start of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
    }

    @Test
    public void binaryEventSinkIsKeptUntilCancel() {
        dart = new DartSide(null);
        dart.messenger.listen(ECB, null, event -> { });
        // Listening stores the sink on app.binaryEventSink, and cancelling sets it back to null.
        assertNotNull(dart.app.binaryEventSink);
        dart.messenger.cancel(ECB, null);
        assertNull(dart.app.binaryEventSink);
    }

    @Test
    public void callsWithoutArgumentsAnswerAnErrorCodedWithTheMethod() throws Exception {
        dart = new DartSide(null);
        // With null arguments, each of these answers an error whose code is the method's name. An
        // empty map gives a different answer (see the load test below).
        for (String method : new String[]{"App_SetKeepScreenOn", "App_SetFullScreen", "PT_ModuleLoad"})
            assertEquals(method, dart.call(MCJ, method, null).errorCode);
        assertEquals("PT_CreateMatte", dart.call(MCB, "PT_CreateMatte", null).errorCode);
    }

    @Test
    public void modelLoadsMakesAMatteAndUnloads() throws Exception {
        dart = new DartSide(null);
        assertEquals("{\"bResult\":true}", dart.call(MCJ, "PT_ModuleLoad", args("sPath", model())).result);
        // A white pixel and a black one, alpha ignored.
        byte[] pixels = {(byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0, (byte) 255};
        Answer matte = dart.call(MCB, "PT_CreateMatte", args("aData", pixels, "iHeight", 1, "iWidth", 2));
        // The LiteModuleLoader in stubs averages each pixel's channels: white comes out as 1.0 and
        // black as 0.0, answered as bytes 255 and 0.
        assertArrayEquals(new byte[]{(byte) 255, 0}, (byte[]) matte.result);
        // Data that does not fit the dimensions, or dimensions left out, answer no matte.
        for (Object[] call : new Object[][]{{"aData", pixels}, {"aData", Arrays.copyOf(pixels, 6), "iHeight", 1, "iWidth", 2}}) {
            matte = dart.call(MCB, "PT_CreateMatte", args(call));
            assertTrue(matte.answered);
            assertNull(matte.result);
        }

        // The test expects unload's reply to carry the error code "PT_ModuleUnload". The model is
        // still dropped, so a later matte answers with a null result.
        assertEquals("PT_ModuleUnload", dart.call(MCJ, "PT_ModuleUnload", null).errorCode);
        matte = dart.call(MCB, "PT_CreateMatte", args("aData", pixels, "iHeight", 1, "iWidth", 2));
        assertNull(dart.app.model);
        assertTrue(matte.answered);
        assertNull(matte.result);
    }

    @Test
    public void matteRunsOffTheMainThread() throws Exception {
        dart = new DartSide(null);
        ThreadNotingModel model = new ThreadNotingModel();
        // The model is set directly on the field, skipping PT_ModuleLoad.
        dart.app.model = model;
        // The four zero bytes make one pixel; ThreadNotingModel ignores them and gives 0.5.
        Answer matte = dart.call(MCB, "PT_CreateMatte", args("aData", new byte[4], "iHeight", 1, "iWidth", 1));
        // The value 0.5 comes back as 127, so it is scaled by 255 and not rounded up: 127.5 gives
        // 127, not 128.
        assertArrayEquals(new byte[]{127}, (byte[]) matte.result);
        // Inference ran on a worker thread rather than the main looper's thread. That is why call
        // has to pump the looper to see the reply.
        assertNotSame(Looper.getMainLooper().getThread(), model.ranOn);
    }

    @Test
    public void loadWithoutPathOrOfAMissingFileAnswersFalse() throws Exception {
        dart = new DartSide(null);
        // An empty map has no sPath and answers {"bResult":false}, whereas null arguments answer
        // an error. A missing file also answers false, because the loader in stubs throws when it
        // reads the file.
        assertEquals("{\"bResult\":false}", dart.call(MCJ, "PT_ModuleLoad", args()).result);
        String missing = new File(folder.getRoot(), "none.ptl").getPath();
        assertEquals("{\"bResult\":false}", dart.call(MCJ, "PT_ModuleLoad", args("sPath", missing)).result);
    }

    @Test
    public void secondLoadAnswersThePendingFirstWithAnError() throws Exception {
        dart = new DartSide(null);
        // send does not pump the looper, so this first load is still pending when the second call
        // arrives. The second call then answers the first one with an error.
        Answer first = dart.send(MCJ, "PT_ModuleLoad", args("sPath", model()));
        dart.call(MCJ, "PT_ModuleLoad", args());
        assertEquals("PT_ModuleLoad", first.errorCode);
    }

    @Test
    public void destroyDropsTheModelAndState() throws Exception {
        dart = new DartSide(LINK);
        dart.call(MCJ, "PT_ModuleLoad", args("sPath", model()));
        assertNotNull(dart.app.model);
        // Walking the activity through pause, stop and destroy must shut the model executor down.
        // awaitTermination returns true only once the executor is shut down and its tasks have
        // finished, and only then are the model and pending link checked.
        dart.controller.pause().stop().destroy();
        assertTrue(dart.app.modelExecutor.awaitTermination(5, TimeUnit.SECONDS));
        assertNull(dart.app.model);
        assertNull(dart.app.pendingUrlLink);
    }
}
