package kr.co.quaronia.android_pos.util;

/**
 * Card-reader command natives of libUSBSerial_jni: command bytes to the reader's serial frame and a
 * reader frame to IPC data (status, command, payload).
 */
public final class DCCmdJniClass {

    static {
        System.loadLibrary("USBSerial_jni");
    }

    public final native byte[] USbSrialMakeComData(byte[] receivedData, int packetLen);

    public final native byte[] USbSrialMakeIpcCommonData(byte[] receivedData, int packetLen);

    public final native void USbSrialConstruct();
}
