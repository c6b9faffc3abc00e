/*
 * Lets the Go side list the device's USB serial adapters, open one, and then read, write and close
 * it through a numeric handle. The constructor registers a receiver for plug and unplug
 * broadcasts. On unplug it closes the ports whose adapter has vanished, and it forwards both kinds
 * of event to the plugin. Open ports live in one concurrent map keyed by handles from a counter,
 * and read, write and close look them up there. Opening can block the caller for up to two minutes
 * while the user answers the permission dialog, and release must run to unregister the plug
 * receiver.
 */
package dev.zalranor.baoprog;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import elrevel.USBSerial;

import org.json.JSONArray;
import org.json.JSONObject;

// Hands the device's USB serial adapters to the Go app.
public class UsbSerialHost implements USBSerial {
    private static final String TAG = "Zalranor";
    private static final String PERMISSION = "dev.zalranor.baoprog.USB_PERMISSION";

    private final Context context;
    private final UsbManager usb;
    /**
     * closeUnplugged removes entries from the broadcast receiver while the other methods read and
     * write the map, and ConcurrentHashMap allows removal during iteration without a
     * ConcurrentModificationException.
     */
    private final Map<Long, UsbSerialPort> ports = new ConcurrentHashMap<>();
    /**
     * Handles start at 1 and count upward, so 0 is never handed out and a stale handle finds no
     * port instead of someone else's.
     */
    private final AtomicLong next = new AtomicLong(1);
    /**
     * Kept so release can unregister exactly this receiver.
     */
    private BroadcastReceiver plugs;

    UsbSerialHost(Context context) {
        // The application context keeps the receivers registered here from holding an activity.
        this.context = context.getApplicationContext();
        usb = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        IntentFilter plugged = new IntentFilter();
        plugged.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        plugged.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        receiver(plugs = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
                // Dead ports are closed before the WebView hears of the unplug, so a listing it
                // requests afterwards no longer sees them as open.
                if (!attached) closeUnplugged();
                ZalranorPlugin.usbSerialChanged(attached);
            }
        }, plugged);
    }

    // Android 13 makes an app say whether its receivers hear broadcasts from outside the app.
    private void receiver(BroadcastReceiver r, IntentFilter f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(r, f);
        }
    }

    // The plugin calls this at destroy, as a relaunch builds a new host.
    void release() {
        context.unregisterReceiver(plugs);
    }

    @Override
    public String devices() throws Exception {
        JSONArray list = new JSONArray();
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usb)) {
            UsbDevice device = driver.getDevice();
            JSONObject d = new JSONObject();
            d.put("name", device.getDeviceName());
            d.put("vendor", device.getVendorId());
            d.put("product", device.getProductId());
            // The library's class name is shortened, e.g. CdcAcmSerialDriver becomes CdcAcm.
            d.put("driver", driver.getClass().getSimpleName().replace("SerialDriver", ""));
            // Product strings are only read once the user has granted permission.
            boolean allowed = usb.hasPermission(device);
            d.put("allowed", allowed);
            if (allowed) {
                String label = join(device.getManufacturerName(), device.getProductName());
                if (!label.isEmpty()) d.put("label", label);
            }
            list.put(d);
        }
        return list.toString();
    }

    // The product name sometimes includes the manufacturer already. We want each once.
    static private String join(String maker, String product) {
        String m = maker == null ? "" : maker.trim();
        String p = product == null ? "" : product.trim();
        return (m.isEmpty() || p.startsWith(m)) ? p : p.isEmpty() ? m : m + " " + p;
    }

    @Override
    public long open(String deviceName, long baud, long dataBits, long stopBits, String parity, boolean dtr, boolean rts) throws Exception {
        UsbSerialDriver driver = null;
        for (UsbSerialDriver d : UsbSerialProber.getDefaultProber().findAllDrivers(usb))
            if (d.getDevice().getDeviceName().equals(deviceName)) driver = d;
        if (driver == null) throw new Exception("The USB adapter isn't plugged in");

        UsbDevice device = driver.getDevice();
        // The blocking dialog only appears when permission isn't already held.
        if (!usb.hasPermission(device) && !askPermission(device))
            throw new Exception("Permission to use the USB adapter was refused");

        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new Exception("Android couldn't open the USB adapter");

        // Only the first port of a multi-port adapter is ever used.
        UsbSerialPort port = driver.getPorts().get(0);
        try {
            port.open(connection);
            // Any stop-bit value other than 2 falls back to one stop bit, and baud and data bits
            // are cast to int.
            port.setParameters((int) baud, (int) dataBits, stopBits == 2 ? UsbSerialPort.STOPBITS_2 : UsbSerialPort.STOPBITS_1, parity(parity));
            try {
                port.setDTR(dtr);
                port.setRTS(rts);
            } catch (UnsupportedOperationException ok) {
                // Some adapters simply don't have these lines — they're optional, not an error.
            }
            long handle = next.getAndIncrement();
            ports.put(handle, port);
            Log.i(TAG, "USB serial open: " + deviceName + " at " + baud);
            return handle;
        } catch (Exception e) {
            // If the port can't close itself, at least release the connection.
            try { port.close(); } catch (Exception ignored) { connection.close(); }
            throw e;
        }
    }

    static private int parity(String s) {
        // A null parity is mapped to "" to keep the switch from throwing. Matching is
        // case-sensitive, so "Even", "none" or anything unknown means no parity.
        switch (s == null ? "" : s) {
        case "even": return UsbSerialPort.PARITY_EVEN;
        case "odd": return UsbSerialPort.PARITY_ODD;
        case "mark": return UsbSerialPort.PARITY_MARK;
        case "space": return UsbSerialPort.PARITY_SPACE;
        }
        return UsbSerialPort.PARITY_NONE;
    }

    // Asks the user for permission and waits up to two minutes for the answer.
    private boolean askPermission(UsbDevice device) throws InterruptedException {
        // The answer arrives on the receiver's thread while this one waits, hence the latch and
        // the atomic flag.
        CountDownLatch answered = new CountDownLatch(1);
        AtomicBoolean granted = new AtomicBoolean(false);
        BroadcastReceiver answer = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                answered.countDown();
            }
        };
        receiver(answer, new IntentFilter(PERMISSION));
        try {
            // The system adds the answer to the intent, so it has to be mutable on Android 12+.
            // It's locked to this package so nothing else can catch it.
            Intent i = new Intent(PERMISSION).setPackage(context.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, i, flags));
            // A timeout is not checked: granted stays false, so open reports a refusal, and the
            // finally still unregisters the receiver.
            answered.await(2, TimeUnit.MINUTES);
        } finally {
            context.unregisterReceiver(answer);
        }
        return granted.get();
    }

    private UsbSerialPort port(long handle) throws Exception {
        UsbSerialPort port = ports.get(handle);
        if (port == null) throw new Exception("The USB adapter was closed or pulled out");
        return port;
    }

    @Override
    public byte[] read(long handle, long max, long timeoutMs) throws Exception {
        UsbSerialPort port = port(handle);
        // The buffer is never smaller than one USB packet. With max 10 and 64-byte packets, for
        // example, up to 64 bytes can come back.
        int size = Math.max((int) max, port.getReadEndpoint().getMaxPacketSize());
        byte[] buffer = new byte[size];
        // Timeouts of zero or less become 1 ms, and a negative count from the driver becomes an
        // empty array.
        int got = Math.max(port.read(buffer, (int) Math.max(1, timeoutMs)), 0);
        return Arrays.copyOf(buffer, got);
    }

    @Override
    public void write(long handle, byte[] data, long timeoutMs) throws Exception {
        port(handle).write(data, (int) Math.max(1, timeoutMs));
    }

    @Override
    public void close(long handle) throws Exception {
        // The entry is removed before closing, so an unknown or already closed handle is a silent
        // no-op, and later reads fail through port().
        UsbSerialPort port = ports.remove(handle);
        if (port != null) port.close();
    }

    // Closes every open port whose adapter is no longer in the device list.
    private void closeUnplugged() {
        for (Map.Entry<Long, UsbSerialPort> e : ports.entrySet()) {
            UsbDevice device = e.getValue().getDriver().getDevice();
            // The system's device list is keyed by device name, so a port stays open only while
            // its adapter's name is still listed.
            if (!usb.getDeviceList().containsKey(device.getDeviceName())) {
                ports.remove(e.getKey());
                try { e.getValue().close(); } catch (Exception ignored) {}
            }
        }
    }
}
