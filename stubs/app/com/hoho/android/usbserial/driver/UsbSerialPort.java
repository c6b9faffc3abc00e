// Part of a small replacement for usb-serial-for-android, which no registry that we reach serves:
// the members that dev.zalranor.baoprog.UsbSerialHost calls, for USB CDC ACM adapters.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public interface UsbSerialPort {
    int STOPBITS_1 = 1;
    /**
     * The library also defines STOPBITS_1_5; this stub offers only one and two stop bits.
     */
    int STOPBITS_2 = 2;

    // The values of CDC's line coding.
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    UsbSerialDriver getDriver();

    UsbEndpoint getReadEndpoint();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    // The number of bytes read; 0 when the timeout passes first.
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;
}
