// PLACEHOLDER (lead): replaced by a helper branch.
package com.hoho.android.usbserial.driver;
import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;
public interface UsbSerialPort {
    void open(UsbDeviceConnection c) throws IOException;
    void close() throws IOException;
    boolean isOpen();
    void setParameters(int a, int b, int c, int d) throws IOException;
    void write(byte[] d, int t) throws IOException;
    int read(byte[] d, int t) throws IOException;
}
