// Stand-in for a USB serial adapter with its output wired back to its input: a shadow of
// UsbDeviceConnection. What a bulk OUT transfer sends, a bulk IN transfer gives back, waiting up to
// its timeout; control transfers are accepted. (Robolectric's own keeps what is sent in one pipe.)
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class LoopbackAdapter extends ShadowUsbDeviceConnection {
    private final LinkedBlockingQueue<Byte> loop = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int i = 0; i < length; i++) loop.add(buffer[offset + i]);
            return length;
        }
        // With nothing queued, a timeout of 0 returns -1 at once here, whereas Android treats 0 as
        // no timeout and waits indefinitely.
        try {
            // As on Android, a transfer that times out gives -1.
            Byte b = loop.poll(timeout, TimeUnit.MILLISECONDS);
            if (b == null) return -1;
            int n = 0;
            do buffer[offset + n++] = b; while (n < length && (b = loop.poll()) != null);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
