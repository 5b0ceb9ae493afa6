// PLACEHOLDER (lead): replaced by a helper branch.
package usb.comm;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import kotlin.Pair;
public class NiceUsbDevice {
    public void send(UsbSerialPort p, byte[] d) { throw new UnsupportedOperationException(); }
    public Pair<byte[], Boolean> receive(UsbSerialPort p, int t) { throw new UnsupportedOperationException(); }
    public Pair<byte[], Boolean> transceive(UsbSerialPort p, byte[] d, int t) { throw new UnsupportedOperationException(); }
    public boolean isConnected() { return false; }
    public void reconnect() { }
    public boolean isUsable() { return false; }
}
