// Part of a small replacement for usb-serial-for-android, which no registry that we reach serves:
// the members that dev.zalranor.baoprog.UsbSerialHost calls, for USB CDC ACM adapters.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
