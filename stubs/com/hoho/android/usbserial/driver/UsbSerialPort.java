// Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial, not served here):
// the serial line to a card reader (standin.CardReader). Bytes written reach the reader only while the
// port is open and set to the reader's line (115200 8N1); the reader's answers wait here for read().
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import standin.CardReader;

public class UsbSerialPort {
    private final CardReader reader;
    private byte[] input = new byte[0];
    private volatile boolean open;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    UsbSerialPort(CardReader reader) {
        this.reader = reader;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IllegalArgumentException("Connection is null");
        }
        if (open) {
            throw new IOException("Already open");
        }
        open = true;
    }

    public synchronized void close() throws IOException {
        if (!open) {
            throw new IOException("Already closed");
        }
        open = false;
        notifyAll();
    }

    public boolean isOpen() {
        return open;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (!open) {
            throw new IOException("Connection closed");
        }
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (!open) {
            throw new IOException("Connection closed");
        }
        if (reader.understands(baudRate, dataBits, stopBits, parity)) {
            reader.receive(src, this);
        }
    }

    /** Waits up to timeout ms (0: no limit) for the reader's bytes; gives 0 when none came. */
    public synchronized int read(byte[] dest, int timeout) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (open && input.length == 0) {
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0) {
                    return 0;
                }
                wait(timeout == 0 ? 0 : left);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
        if (!open) {
            throw new IOException("Connection closed");
        }
        int n = Math.min(dest.length, input.length);
        System.arraycopy(input, 0, dest, 0, n);
        input = Arrays.copyOfRange(input, n, input.length);
        return n;
    }

    /** Bytes the reader sends up the line. */
    public synchronized void deliver(byte[] bytes) {
        int old = input.length;
        input = Arrays.copyOf(input, old + bytes.length);
        System.arraycopy(bytes, 0, input, old, bytes.length);
        notifyAll();
    }
}
