// Stand-in for the USB serial adapters plugged into the phone and for Android's permission dialog:
// a shadow of UsbManager that keeps a permission request until the user answers.
package standin;

import static android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA;
import static android.hardware.usb.UsbConstants.USB_CLASS_COMM;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class Adapters extends ShadowUsbManager {
    private volatile UsbDevice asking;
    private volatile PendingIntent answer;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Android answers at once when permission is already held; here every request waits for
        // answer(), and a newer request replaces an unanswered one.
        asking = device;
        answer = pi;
    }

    boolean asking() {
        return answer != null;
    }

    // The user's answer reaches the app as Android sends it.
    void answer(boolean granted) throws Exception {
        if (granted) grantPermission(asking);
        PendingIntent pi = answer;
        answer = null;
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, asking)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    void plug(String name, boolean granted, String maker, String product) {
        UsbInterface control = new UsbInterface(0, 0, null, USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, null, USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        UsbDevice device = new UsbDevice.Builder(name, 0x1209, 0x0001, USB_CLASS_COMM, 0, 0, maker, product, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        addOrUpdateUsbDevice(device, granted);
        tell(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    void unplug(String name) {
        UsbDevice device = getDeviceList().get(name);
        removeUsbDevice(device);
        tell(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void tell(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
