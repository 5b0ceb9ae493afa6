// PLACEHOLDER (lead): replaced by a helper branch.
package com.hoho.android.usbserial.driver;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;
public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() { return new UsbSerialProber(); }
    public List<UsbSerialDriver> findAllDrivers(UsbManager m) { return new ArrayList<>(); }
}
