// Stand-in for usb-serial-for-android's UsbSerialDriver (com.hoho.android.usbserial, not served here):
// one USB device with one serial port on it.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

import standin.CardReader;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, CardReader reader) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort(reader));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
