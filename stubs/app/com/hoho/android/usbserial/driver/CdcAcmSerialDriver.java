// Part of a small replacement for usb-serial-for-android, which no registry that we reach serves:
// the members that dev.zalranor.baoprog.UsbSerialHost calls, for USB CDC ACM adapters.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    // CDC ACM class requests.
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CLASS_INTERFACE_OUT = UsbConstants.USB_TYPE_CLASS | 0x01;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    /**
     * Package-private in this stub; the library's CdcAcmSerialDriver constructor is public.
     */
    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        ports = Collections.singletonList(new CdcAcmSerialPort());
    }

    static boolean probe(UsbDevice device) {
        return find(device, UsbConstants.USB_CLASS_COMM) != null && find(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    private static UsbInterface find(UsbDevice device, int usbClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == usbClass) return device.getInterface(i);
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface control, data;
        private UsbEndpoint readEndpoint, writeEndpoint;
        private boolean dtr, rts;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public UsbEndpoint getReadEndpoint() {
            return readEndpoint;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            control = find(device, UsbConstants.USB_CLASS_COMM);
            data = find(device, UsbConstants.USB_CLASS_CDC_DATA);
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true))
                throw new IOException("Couldn't claim the adapter's interfaces");
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint e = data.getEndpoint(i);
                if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (e.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = e;
                else writeEndpoint = e;
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("Already closed");
            connection.releaseInterface(data);
            connection.releaseInterface(control);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            return Math.max(open().bulkTransfer(readEndpoint, dest, dest.length, timeout), 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int done = 0; done < src.length; ) {
                int n = open().bulkTransfer(writeEndpoint, src, done, src.length - done, timeout);
                if (n <= 0) throw new IOException("Wrote " + done + " of " + src.length + " bytes");
                done += n;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Unsupported data bits: " + dataBits);
            // The library's port throws IllegalArgumentException for a baud rate of zero or less
            // and for stop bits or parity outside its constants. Here any stop bits other than
            // STOPBITS_2 are sent as one stop bit, and parity goes out unchecked.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_2 ? 2 : 0), (byte) parity, (byte) dataBits};
            request(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            setLines();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            setLines();
        }

        private void setLines() throws IOException {
            request(SET_CONTROL_LINE_STATE, (rts ? 2 : 0) | (dtr ? 1 : 0), null);
        }

        private UsbDeviceConnection open() throws IOException {
            if (connection == null) throw new IOException("Not open");
            return connection;
        }

        private void request(int request, int value, byte[] buffer) throws IOException {
            int length = buffer == null ? 0 : buffer.length;
            if (open().controlTransfer(CLASS_INTERFACE_OUT, request, value, control.getId(), buffer, length, 5000) < 0)
                throw new IOException("The adapter refused request " + request);
        }
    }
}
