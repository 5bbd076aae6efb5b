/*
 * Hosts the Flutter UI and answers its platform calls on four channels: JSON calls for window
 * flags, battery level, app info and links, and binary calls for the app icon bytes and for
 * running a PyTorch Lite matting model. Model loads, inferences and unloads are queued on one
 * background thread, and their replies are posted back through the main looper. One pendingResult
 * slot holds the model call awaiting an answer, and a newer model call errors the older one. A
 * link from an intent is pushed as a JSON event when a listener is attached; otherwise it is kept
 * until App_GetUrlLink asks for it.
 */
package com.pelralia.MatteFX;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.pytorch.IValue;
import org.pytorch.LiteModuleLoader;
import org.pytorch.Tensor;

public class AppMain extends FlutterActivity {
    /**
     * Link from an intent that no event listener took; App_GetUrlLink hands it out once and then
     * clears it.
     */
    public String pendingUrlLink;
    /**
     * The one model call (load or matte) still waiting for an answer; replyError, sendModuleLoaded
     * and sendMatteResult answer it and reset it to null.
     */
    public MethodChannel.Result pendingResult;
    /**
     * Loaded model, which is loaded, run and destroyed on modelExecutor; null means none is
     * loaded, which sendModuleLoaded reports as false and runMatteModel treats as nothing to run.
     */
    public org.pytorch.Module model;
    /**
     * Output of the last inference, written on modelExecutor and then read and cleared on the main
     * thread by sendMatteResult; it is null when inference was skipped or failed.
     */
    public byte[] matteData;
    /**
     * Each sink is set while the Dart side listens on its event channel and is null otherwise;
     * sendEvent emits only when jsonEventSink is set.
     */
    public EventChannel.EventSink jsonEventSink;
    public EventChannel.EventSink binaryEventSink;
    public final EventChannel.StreamHandler binaryHandler = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object o, EventChannel.EventSink sink) {
            binaryEventSink = sink;
        }

        @Override
        public void onCancel(Object o) {
            binaryEventSink = null;
        }
    };
    public final EventChannel.StreamHandler jsonHandler = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object o, EventChannel.EventSink sink) {
            jsonEventSink = sink;
        }

        @Override
        public void onCancel(Object o) {
            jsonEventSink = null;
        }
    };
    public final MethodChannel.MethodCallHandler binaryMethodHandler = this::handleBinaryCall;
    public final MethodChannel.MethodCallHandler jsonMethodHandler = this::handleJsonCall;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Loads, mattes and unloads run here one at a time, in the order they were asked for. */
    public final ExecutorService modelExecutor = Executors.newSingleThreadExecutor();
    /**
     * Latest JSON event not yet delivered; if two events are posted before the main looper runs,
     * the second overwrites the first and only it reaches Dart.
     */
    public JSONObject pendingJson;
    /**
     * Runs on the main looper. With no listener it leaves pendingJson in place, to be overwritten
     * by the next post.
     */
    public final Runnable deliverJsonTask = new Runnable() {
        @Override
        public void run() {
            if (jsonEventSink != null && pendingJson != null) {
                jsonEventSink.success(pendingJson);
                pendingJson = null;
            }
        }
    };

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // ECB and MCB use the default standard codec, which carries byte[] payloads; ECJ and MCJ
        // use JSONMethodCodec, so their arguments and events are JSON objects.
        new EventChannel(messenger, "com.pelralia.MatteFX/ECB").setStreamHandler(binaryHandler);
        new EventChannel(messenger, "com.pelralia.MatteFX/ECJ", JSONMethodCodec.INSTANCE).setStreamHandler(jsonHandler);
        new MethodChannel(messenger, "com.pelralia.MatteFX/MCB").setMethodCallHandler(binaryMethodHandler);
        new MethodChannel(messenger, "com.pelralia.MatteFX/MCJ", JSONMethodCodec.INSTANCE).setMethodCallHandler(jsonMethodHandler);
    }

    /**
     * Returns false only when the activity has no window; otherwise it applies or clears the flags
     * and returns true.
     */
    public final boolean setFullScreen(boolean enable) {
        Window window = this.getWindow();
        if (window != null) {
            int flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // Above Android Q the status bars are hidden through the insets controller and only
            // FLAG_LAYOUT_NO_LIMITS is set; older versions add FLAG_FULLSCREEN to it.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    int types = WindowInsets.Type.statusBars();
                    if (enable)
                        controller.hide(types);
                    else
                        controller.show(types);
                }
            } else {
                flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }
            if (enable)
                window.setFlags(flags, flags);
            else
                window.clearFlags(flags);
            return true;
        }
        return false;
    }

    /**
     * Returns false when there is no window, and true after adding or clearing
     * FLAG_KEEP_SCREEN_ON.
     */
    public final boolean setKeepScreenOn(boolean enable) {
        Window window = this.getWindow();
        if (window != null) {
            if (enable)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return true;
        }
        return false;
    }

    /**
     * Charge level as a percentage from BATTERY_PROPERTY_CAPACITY, or -1 when the battery service
     * is unavailable.
     */
    public final int getBatteryLevel() {
        int level = -1;
        BatteryManager manager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        if (manager != null) {
            level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return level;
    }

    /**
     * Pushes the intent's data URI as a JSON event; when no listener is attached, the link is kept
     * in pendingUrlLink for App_GetUrlLink instead. An intent without data changes nothing.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null) {
            boolean isHandled = false;
            Uri data = intent.getData();
            if (data != null) {
                String sData = data.toString();
                // Event type 1, with id and extra set to -1 and the link in sExtra; sendEvent
                // returns true only if a listener sink existed.
                isHandled = sendEvent(1, -1, -1, sData, null, true);
                if (!isHandled)
                    pendingUrlLink = sData;
            }
            new StringBuilder().append("CheckUrlLink: ").append(data == null ? "<null>" : data.toString())
                    .append(" (").append(isHandled).append(")");
        }
    }

    /**
     * Version name from the package info, or null when the package manager or the info is missing
     * or the lookup fails.
     */
    public final String getAppVersion() {
        PackageManager pkgManager = getPackageManager();
        if (pkgManager != null) {
            try {
                PackageInfo info = pkgManager.getPackageInfo(getPackageName(), 0);
                if (info != null)
                    return info.versionName;
            } catch (PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a one-key object; for example, buildResponse("bResult", true) gives {"bResult":true}.
     * It returns null if either argument is null or put fails, and the call handlers turn that
     * into an error reply.
     */
    public final JSONObject buildResponse(String entry, Object response) {
        JSONObject json = null;
        if (entry != null && response != null) {
            try {
                json = new JSONObject();
                json.put(entry, response);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Runs on modelExecutor. reply is the call captured when the load was queued, and the answer
     * is posted to the main looper, where Flutter results are sent.
     */
    private void loadModule(String aPath, MethodChannel.Result reply) {
        // The previous model is destroyed first. A null path or a file that cannot be loaded
        // therefore leaves no model, and the reply reports false.
        unloadModule();
        if (aPath != null) {
            try {
                model = LiteModuleLoader.load(aPath);
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        mainHandler.post(() -> sendModuleLoaded(reply));
    }

    /**
     * Frees the native model and clears the field; it does nothing when no model is loaded.
     */
    public final void unloadModule() {
        if (model != null) {
            model.destroy();
            model = null;
        }
    }

    /**
     * Expects RGBA bytes, four per pixel with alpha ignored, so aData.length must equal 4 *
     * iHeight * iWidth for the tensor shape to match. Runs on modelExecutor and answers reply.
     */
    public final void runMatteModel(byte[] aData, int iHeight, int iWidth, MethodChannel.Result reply) {
        if (model != null && aData != null) {
            // Cleared first so that a failure below leaves null, which sendMatteResult then sends
            // as the result.
            matteData = null;
            try {
                int size = aData.length;
                // The input is interleaved RGBA, but the tensor is planar: red fills [0, cSize),
                // green [cSize, 2cSize) and blue [2cSize, 3cSize). For a 2x1 image, 8 bytes give
                // cSize 2 and the buffer R0 R1 G0 G1 B0 B1.
                int cSize = size / 4;
                FloatBuffer buff = Tensor.allocateFloatBuffer(cSize * 3);
                int idx = 0, idx1 = cSize, idx2 = cSize * 2;
                for (int i = 0; i < size; i += 4, idx++) {
                    // Masking with 0xFF reads the byte as 0..255, and (v - 127.5) / 127.5 then
                    // maps it to -1..1: 0 gives -1, 255 gives 1, and 191 gives about 0.5.
                    buff.put(idx, (((int) aData[i] & 0xFF) - 127.5f) / 127.5f);
                    buff.put(idx1, (((int) aData[i + 1] & 0xFF) - 127.5f) / 127.5f);
                    buff.put(idx2, (((int) aData[i + 2] & 0xFF) - 127.5f) / 127.5f);
                    idx1++;
                    idx2++;
                }
                // The shape [1, 3, H, W] matches the buffer only when cSize equals iHeight *
                // iWidth.
                Tensor iPut = Tensor.fromBlob(buff, new long[]{1, 3, iHeight, iWidth});
                // forward runs synchronously on the executor thread, so any load, matte or unload
                // queued later waits for it.
                IValue oPut = model.forward(IValue.from(iPut));
                if (oPut != null) {
                    Tensor iGet = oPut.toTensor();
                    if (iGet != null) {
                        float[] fData = iGet.getDataAsFloatArray();
                        if (fData != null) {
                            size = fData.length;
                            matteData = new byte[size];
                            // Each output float is scaled by 255 and narrowed to a byte: 0.5 gives
                            // 127, and 1.0 gives 255, stored as the signed byte -1.
                            for (int i = 0; i < size; i++)
                                matteData[i] = (byte) (fData[i] * 255.0f);
                        }
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException | IndexOutOfBoundsException exception) {
                // On these exceptions matteData stays null, and the reply carries null.
                exception.printStackTrace();
            }
        }
        // Posted even when nothing ran, so each matte request is answered unless a newer call has
        // taken pendingResult.
        mainHandler.post(() -> sendMatteResult(reply));
    }

    /** Each result answers only the call that asked for it, if that call still holds the slot. */
    private void sendMatteResult(MethodChannel.Result reply) {
        if (pendingResult != null && pendingResult == reply) {
            pendingResult.success(matteData);
            pendingResult = null;
            matteData = null;
        }
    }

    /**
     * Follows the same rule as sendMatteResult; the answer is bResult set to model != null, so a
     * failed or skipped load reports false.
     */
    private void sendModuleLoaded(MethodChannel.Result reply) {
        if (pendingResult != null && pendingResult == reply) {
            pendingResult.success(buildResponse("bResult", model != null));
            pendingResult = null;
        }
    }

    /**
     * Each call is queued on modelExecutor. If the task cannot be submitted, the call is answered
     * false at once instead of waiting.
     */
    public final void loadModuleAsync(String aPath) {
        boolean end = false;
        ExecutorService executor = modelExecutor;
        // The caller has already put the call in pendingResult, and capturing it here ties the
        // queued load to that call. A newer model request errors it through replyError and takes
        // the slot, and this load's result is then dropped.
        MethodChannel.Result reply = pendingResult;
        if (executor != null) {
            try {
                executor.execute(() -> loadModule(aPath, reply));
                end = true;
            } catch (NullPointerException | RejectedExecutionException exception) {
                exception.printStackTrace();
            }
        }
        // Reached when there is no executor or the executor refuses the task, for example after
        // the shutdown in onDestroy.
        if (!end && pendingResult != null) {
            pendingResult.success(buildResponse("bResult", false));
            pendingResult = null;
        }
    }

    /**
     * Returns the named argument if it is a Boolean, else defaultValue. A ClassCastException from
     * call.argument, thrown when the arguments are not a map or JSON object, also gives the
     * default.
     */
    public final boolean getBoolArg(MethodCall call, String entry, boolean defaultValue) {
        boolean response = defaultValue;
        if (call != null && entry != null) {
            try {
                Object value = call.argument(entry);
                if (value instanceof Boolean)
                    response = (Boolean) value;
            } catch (ClassCastException exception) {
                exception.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returns the byte[] argument, or null for any other type, a missing key or a
     * ClassCastException.
     */
    public final byte[] getBytesArg(MethodCall call, String entry) {
        byte[] value = null;
        if (call != null && entry != null) {
            try {
                Object obj = call.argument(entry);
                if (obj instanceof byte[])
                    value = (byte[]) obj;
            } catch (ClassCastException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Accepts only an Integer value; a missing key, another numeric type or a ClassCastException
     * returns defaultValue.
     */
    public final int getIntArg(MethodCall call, String entry, int defaultValue) {
        int value = defaultValue;
        if (call != null && entry != null) {
            try {
                Object obj = call.argument(entry);
                if (obj instanceof Integer)
                    value = (Integer) obj;
            } catch (ClassCastException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns the String argument, or null, with the same fallbacks as getBytesArg.
     */
    public final String getStringArg(MethodCall call, String entry) {
        String value = null;
        if (call != null && entry != null) {
            try {
                Object response = call.argument(entry);
                if (response instanceof String)
                    value = (String) response;
            } catch (ClassCastException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Answers JSON calls on MCJ. Unless a case sets isHandled, the call is answered once at the
     * end: success with response, or an error coded with the method name when response is null.
     */
    private void handleJsonCall(MethodCall call, MethodChannel.Result resultCB) {
        JSONObject response = null;
        // true once the call has been answered or will be answered later
        boolean isHandled = false;
        String callName = call.method;
        if (callName != null) {
            switch (callName) {
                case "PT_ModuleLoad":
                    // Errors any model call still waiting before this one takes the slot, so at
                    // most one call is pending. Without arguments nothing is queued, and the call
                    // gets the error reply.
                    replyError(call.method);
                    if (call.arguments != null) {
                        pendingResult = resultCB;
                        loadModuleAsync(getStringArg(call, "sPath"));
                        isHandled = true;
                    }
                    break;
                case "PT_ModuleUnload":
                    // Queued behind any load or matte already waiting; response stays null, so the
                    // reply below is the error form.
                    modelExecutor.execute(this::unloadModule);
                    break;
                case "App_SetKeepScreenOn":
                    if (call.arguments != null) {
                        boolean status = setKeepScreenOn(getBoolArg(call, "bEnable", false));
                        response = buildResponse("bResult", status);
                    }
                    break;
                case "App_SetFullScreen":
                    if (call.arguments != null) {
                        boolean status = setFullScreen(getBoolArg(call, "bEnable", false));
                        response = buildResponse("bResult", status);
                    }
                    break;
                case "App_GetName":
                    response = buildResponse("sAppName", getString(R.string.AppName));
                    break;
                case "App_GetVersion":
                    response = buildResponse("sAppVersion", getAppVersion());
                    break;
                case "App_GetID":
                    response = buildResponse("sAppID", getPackageName());
                    break;
                case "App_GetBatteryLevel":
                    response = buildResponse("iBatteryLevel", getBatteryLevel());
                    break;
                case "App_GetUrlLink":
                    // Hands out the stored link once, as an empty string when there is none, and
                    // then clears it.
                    response = buildResponse("sUrlLink", pendingUrlLink == null ? "" : pendingUrlLink);
                    pendingUrlLink = null;
                    break;
                default:
                    isHandled = true;
                    resultCB.notImplemented();
                    break;
            }
            if (!isHandled) {
                if (response != null)
                    resultCB.success(response);
                else
                    resultCB.error(call.method, "", null);
            }
        }
    }

    /**
     * Answers calls on MCB with byte[] results, using the same isHandled rule as handleJsonCall.
     */
    private void handleBinaryCall(MethodCall call, MethodChannel.Result resultCB) {
        byte[] response = null;
        // true once the call has been answered or will be answered later
        boolean isHandled = false;
        String callName = call.method;
        if (callName != null) {
            switch (callName) {
                case "PT_CreateMatte":
                    replyError(call.method);
                    if (call.arguments != null) {
                        // The arguments are read inside the queued task. A missing height or width
                        // becomes 0, and missing or non-byte data skips inference, so the reply
                        // carries null.
                        pendingResult = resultCB;
                        // Inference runs on modelExecutor, after any load still queued, and the
                        // reply is posted to the main looper when it is done.
                        modelExecutor.execute(() -> runMatteModel(
                                getBytesArg(call, "aData"),
                                getIntArg(call, "iHeight", 0),
                                getIntArg(call, "iWidth", 0),
                                resultCB
                        ));
                        isHandled = true;
                    }
                    break;
                case "App_GetIcon":
                    InputStream iStream = null;
                    ByteArrayOutputStream bStream = null;
                    try {
                        Resources res = getResources();
                        String pkgName = getPackageName();
                        int resID = 0;
                        if (res != null && pkgName != null) {
                            // The round launcher icon is tried first on API 25 and later.
                            // getIdentifier returns 0 when a name is not found, which falls back
                            // to ic_launcher.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                                resID = res.getIdentifier("ic_launcher_round", "mipmap", pkgName);
                            }
                            if (resID == 0) {
                                resID = res.getIdentifier("ic_launcher", "mipmap", pkgName);
                            }
                            // The resource's raw bytes are copied in 64 KiB chunks until read
                            // returns no more data.
                            if (resID > 0) {
                                iStream = res.openRawResource(resID);
                                bStream = new ByteArrayOutputStream();
                                int read;
                                byte[] buffer = new byte[0x10000];
                                while ((read = iStream.read(buffer)) > 0) {
                                    bStream.write(buffer, 0, read);
                                }
                                bStream.flush();
                                response = bStream.toByteArray();
                            }
                        }
                    } catch (IOException | NullPointerException exception) {
                        exception.printStackTrace();
                    }
                    // The streams are closed here whether or not copying failed; an absent or
                    // unreadable icon leaves response null, and the call gets the error reply.
                    if (bStream != null) {
                        try {
                            bStream.close();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                    if (iStream != null) {
                        try {
                            iStream.close();
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }
                    break;
                default:
                    isHandled = true;
                    resultCB.notImplemented();
                    break;
            }
            if (!isHandled) {
                if (response != null)
                    resultCB.success(response);
                else
                    resultCB.error(call.method, "", null);
            }
        }
    }

    /**
     * Events may come from any thread, but they are delivered on the main looper through
     * deliverJsonTask; null events are ignored.
     */
    public final synchronized void postJsonEvent(JSONObject aData) {
        if (aData != null) {
            pendingJson = aData;
            mainHandler.post(deliverJsonTask);
        }
    }

    /**
     * Builds an event with the six fields and queues it. Returns false, with nothing queued, when
     * no listener is attached or building fails.
     */
    public final boolean sendEvent(int iType, int iID, int iExtra, String sExtra, Object oExtra, boolean bResult) {
        boolean end = false;
        if (jsonEventSink != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("bResult", bResult);
                json.put("iID", iID);
                json.put("iExtra", iExtra);
                json.put("iType", iType);
                // org.json drops a key whose value is null, so events without oExtra or sExtra
                // omit those keys.
                json.put("oExtra", oExtra);
                json.put("sExtra", sExtra);
                postJsonEvent(json);
                end = true;
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return end;
    }

    /**
     * Errors the waiting call with aMessage as the code, or "Error" when aMessage is null, and
     * frees the slot.
     */
    public final void replyError(String aMessage) {
        if (pendingResult != null) {
            pendingResult.error(aMessage == null ? "Error" : aMessage, "", null);
            pendingResult = null;
        }
    }

    /**
     * Starts in full screen, then handles a link in the launch intent the same way as one that
     * arrives later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // State is cleared before the superclass tears down, and the loaded model is destroyed
        // explicitly, after any model work still queued.
        matteData = null;
        modelExecutor.execute(this::unloadModule);
        // shutdown still runs the queued unload and any earlier tasks, but later execute calls
        // throw RejectedExecutionException.
        modelExecutor.shutdown();
        pendingUrlLink = null;
        pendingResult = null;
        pendingJson = null;
        super.onDestroy();
    }

    /**
     * Links delivered to the running activity take the same path as the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        new StringBuilder().append("onNewIntent: ").append(intent.toString());
    }
}
