package dev.zalranor.baoprog;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import elrevel.Elrevel;

@CapacitorPlugin(name = "Zalranor")
public class ZalranorPlugin extends Plugin {
    private static final String TAG = "Zalranor";
    /**
     * Static events reach the WebView through this. It stays null until load runs, and events
     * before then are dropped.
     */
    private static volatile ZalranorPlugin instance;
    // Requests are served on their own threads so one slow request can't block the app
    // answering anything else.
    private final ExecutorService go = Executors.newCachedThreadPool();
    private UsbSerialHost usbSerial;

    @Override
    public void load() {
        instance = this;
        // A USB setup failure is only logged, so the Go app still starts, just without USB serial.
        try {
            Elrevel.setUSBSerial(usbSerial = new UsbSerialHost(getContext()));
        } catch (Exception e) {
            Log.e(TAG, "USB serial unavailable", e);
        }
        try {
            // The app's files directory and the device's time zone.
            Elrevel.start(
                getContext().getFilesDir().getAbsolutePath(),
                TimeZone.getDefault().getID()
            );
            Log.i(TAG, "Go app started");
        } catch (Exception e) {
            Log.e(TAG, "Go app failed to start", e);
        }
    }

    @PluginMethod
    public void serve(PluginCall call) {
        String request = call.getString("request");
        // A missing request is refused here, before any pool thread is used.
        if (request == null) {
            call.reject("request is required");
            return;
        }
        // Elrevel.serve runs on a pool thread and the call is resolved from that thread. The
        // cached pool reuses idle threads and adds a new one for each request that overlaps with
        // others.
        go.execute(() -> {
            String response = Elrevel.serve(request);
            JSObject result = new JSObject();
            result.put("response", response);
            call.resolve(result);
        });
    }

    // The WebView calls this once the first screen has been drawn, so the splash
    // screen can leave then.
    @PluginMethod
    public void ready(PluginCall call) {
        // The splash keep condition reads this flag. If this is never called, the splash still
        // leaves after LONGEST_SPLASH_MS.
        MainActivity.ready = true;
        Log.i(TAG, "First screen drawn");
        call.resolve();
    }

    // These features are turned off in zalranor.json, so their calls are refused.
    @PluginMethod
    public void pictureInPicture(PluginCall call) {
        call.reject("Turn on \"pictureInPicture\" in zalranor.json");
    }

    @PluginMethod
    public void keepRunning(PluginCall call) {
        call.reject("Add \"foreground\" with its \"types\" to zalranor.json");
    }

    @PluginMethod
    public void streamCamera(PluginCall call) {
        call.reject("Add \"cameraStream\": true to zalranor.json");
    }

    // Tells the WebView when a USB adapter is plugged in or pulled out.
    static void usbSerialChanged(boolean attached) {
        ZalranorPlugin plugin = instance;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("attached", attached);
        plugin.notifyListeners("usbSerial", data);
    }

    // Tells the WebView when picture-in-picture starts or ends.
    static void pictureInPictureChanged(boolean active) {
        ZalranorPlugin plugin = instance;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("active", active);
        plugin.notifyListeners("pictureInPictureChanged", data);
    }

    @Override
    protected void handleOnPause() {
        Elrevel.pause();
    }

    @Override
    protected void handleOnResume() {
        try {
            Elrevel.resume();
        } catch (Exception e) {
            Log.e(TAG, "Go app failed to resume", e);
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (usbSerial != null) usbSerial.release();
    }
}
