// Part of a small replacement for usb-serial-for-android, which no registry that we reach serves:
// the members that dev.zalranor.baoprog.UsbSerialHost calls, for USB CDC ACM adapters.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    // A driver for each attached device that has a CDC ACM interface pair.
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // Only CDC ACM devices are matched, unlike the library's default prober, which also
        // recognizes other chip families by vendor and product ID.
        for (UsbDevice device : usbManager.getDeviceList().values())
            if (CdcAcmSerialDriver.probe(device)) drivers.add(new CdcAcmSerialDriver(device));
        return drivers;
    }
}
