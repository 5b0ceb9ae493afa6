// Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial, not served here):
// one driver for each device Robolectric's UsbManager lists, its port wired to that device's card reader
// (standin.CardReader); a reader attached through one app's UsbManager is listed for that app only.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import standin.CardReader;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : new ArrayList<>(usbManager.getDeviceList().values())) {
            CardReader reader = CardReader.of(device.getDeviceName());
            if (reader.pluggedInto(usbManager)) {
                drivers.add(new UsbSerialDriver(device, reader));
            }
        }
        return drivers;
    }
}
