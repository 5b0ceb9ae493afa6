// Stand-in for the IC card reader on the terminal's USB serial line (a plain device). It answers the
// frames the app sends (STX 0x02, command, 2-byte BCD length of the data, data, XOR of every byte before)
// with ACK 0x06 and a reply frame of the same form whose data starts with a status byte (0 = OK).
// A bad checksum gets NAK 0x15; a NAK from the app gets the last reply again; a lone 0x04 cancels a card
// read that waits for a card (status 0xCD). Commands: 0x31 system information, 0xA0 F1/F2/F3 mutual
// authentication, 0x59/0x5D card read, 0x56 card present?, 0x63 card event poll ('I' idle), 0x57 SafeKey
// download request (D09 data for the host), 0x58 SafeKey install (the host's D70, checked against the
// request: D70 = first 8 bytes of SHA-256(D09 data) as uppercase hex); anything else: status 0x95.
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Shadows;

public class CardReader {
    private static final Map<String, CardReader> READERS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] MODEL = ascii("CR100 V10");
    private static int made;

    /** card data of the card in the slot; null: slot empty, a card read then waits for insertCard */
    public volatile String card = "9410000000000001=30121010000000000000";
    /** status the next card read answers instead of reading the card (e.g. 0xE8); 0: read it */
    public volatile int nextReadStatus;
    public volatile int lastCommand;
    public volatile int cancels;
    /** 0x63 card event polls received */
    public volatile int polls;
    /** true: the next reply is cut short to a frame with no data (not even the status byte) */
    public volatile boolean shortReply;
    public volatile boolean authenticated;
    /** key installed by the last SafeKey download (the host's D70) */
    public volatile byte[] safeKey;
    public final String identifier;

    private final byte[] deviceKey = new byte[16];
    private byte[] challenge = new byte[0];
    private byte[] keyRequest = new byte[0];
    private boolean cardEvent;
    private int pendingRead;
    private byte[] lastReply = new byte[0];
    private byte[] rx = new byte[0];
    private UsbSerialPort line;
    private UsbManager terminal;

    public CardReader() {
        synchronized (CardReader.class) {
            identifier = String.format("RD%014d", ++made);
        }
        RANDOM.nextBytes(deviceKey);
    }

    /** The reader of a USB device (a new one for a device not seen before). */
    public static synchronized CardReader of(String deviceName) {
        return READERS.computeIfAbsent(deviceName, name -> new CardReader());
    }

    /** Plugs a new reader into Robolectric's UsbManager as a new USB device (permission granted). */
    public static CardReader attach(Context context) {
        CardReader reader = new CardReader();
        String name;
        synchronized (CardReader.class) {
            name = String.format("/dev/bus/usb/001/%03d", READERS.size() + 1);
            READERS.put(name, reader);
        }
        UsbDevice device = new UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0, "stand-in", "IC card reader",
                "1.00", new UsbConfiguration[0], reader.identifier, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.identifier;
                    }
                });
        reader.terminal = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(reader.terminal).addOrUpdateUsbDevice(device, true);
        return reader;
    }

    /**
     * Robolectric keeps one device list for every UsbManager: a reader attached through one app's
     * UsbManager is plugged into that terminal only (an earlier test's app still polling does not see it).
     */
    public boolean pluggedInto(UsbManager usbManager) {
        return terminal == null || terminal == usbManager;
    }

    /** The reader's line: 115200 baud, 8 data bits, 1 stop bit, no parity. */
    public boolean understands(int baudRate, int dataBits, int stopBits, int parity) {
        return baudRate == 115200 && dataBits == 8 && stopBits == 1 && parity == 0;
    }

    public synchronized void insertCard(String card) {
        this.card = card;
        cardEvent = true;
        if (pendingRead != 0) {
            read();
        }
    }

    /** Bytes from the app; answers go back up the line they came on. */
    public synchronized void receive(byte[] bytes, UsbSerialPort from) {
        line = from;
        for (byte b : bytes) {
            if (rx.length == 0 && b != 0x02) {
                if (b == 0x04) {
                    cancel();
                } else if (b == 0x15) {
                    line.deliver(lastReply);
                }
                continue; // ACK 0x06 and anything else between frames
            }
            rx = Arrays.copyOf(rx, rx.length + 1);
            rx[rx.length - 1] = b;
            if (rx.length >= 4 && rx.length == bcd(rx[2]) * 100 + bcd(rx[3]) + 5) {
                byte[] frame = rx;
                rx = new byte[0];
                handle(frame);
            }
        }
    }

    private void handle(byte[] frame) {
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            line.deliver(new byte[]{0x15});
            return;
        }
        line.deliver(new byte[]{0x06});
        int cmd = frame[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 4, frame.length - 1);
        lastCommand = cmd;
        switch (cmd) {
            case 0x31:
                reply(cmd, 0, concat(MODEL, deviceKey, ascii(identifier)));
                break;
            case 0xA0:
                authenticate(data);
                break;
            case 0x59:
            case 0x5D:
                pendingRead = cmd;
                read();
                break;
            case 0x56:
                reply(cmd, 0, ascii(card == null ? "0" : "1"));
                break;
            case 0x63:
                polls++;
                reply(cmd, 0, ascii(cardEvent && card != null ? "C" + card : "I"));
                cardEvent = false;
                break;
            case 0x57:
                keyRequest(data);
                break;
            case 0x58:
                installKey(data);
                break;
            default:
                reply(cmd, 0x95, new byte[0]);
        }
    }

    private void authenticate(byte[] data) {
        String step = data.length >= 2 ? new String(data, 0, 2, StandardCharsets.US_ASCII) : "";
        if (step.equals("F1")) {
            authenticated = false;
            reply(0xA0, 0, concat(ascii("F1"), ascii(hex(8))));
        } else if (step.equals("F2")) {
            challenge = ascii(hex(32));
            reply(0xA0, 0, concat(ascii("F2"), ascii(hex(8)), challenge));
        } else if (step.equals("F3")) {
            authenticated = challenge.length > 0 && Arrays.equals(Arrays.copyOfRange(data, 2, data.length), challenge);
            reply(0xA0, authenticated ? 0 : 0xFA, ascii("F3"));
        } else {
            reply(0xA0, 0x95, new byte[0]);
        }
    }

    private void read() {
        if (nextReadStatus != 0) {
            reply(pendingRead, nextReadStatus, new byte[0]);
            nextReadStatus = 0;
        } else if (card != null) {
            reply(pendingRead, 0, ascii(card));
        } else {
            return; // waits for a card
        }
        pendingRead = 0;
    }

    private void cancel() {
        cancels++;
        if (pendingRead != 0) {
            reply(pendingRead, 0xCD, new byte[0]);
            pendingRead = 0;
        }
    }

    /** data: 0x31, the request's 10-byte field, ...; answers that field and the D09 data for the host. */
    private void keyRequest(byte[] data) {
        if (data.length < 11 || data[0] != 0x31) {
            reply(0x57, 0x95, new byte[0]);
            return;
        }
        keyRequest = concat(ascii(identifier), ascii(hex(16)));
        reply(0x57, 0, concat(Arrays.copyOfRange(data, 1, 11), keyRequest));
    }

    /** data: 0x31, "02", the host's 10-byte field, D70, three spaces. */
    private void installKey(byte[] data) {
        if (data.length < 16 || data[0] != 0x31 || data[1] != '0' || data[2] != '2') {
            reply(0x58, 0xF8, new byte[0]);
            return;
        }
        byte[] key = Arrays.copyOfRange(data, 13, data.length - 3);
        if (keyRequest.length == 0 || !Arrays.equals(key, mac(keyRequest))) {
            reply(0x58, 0xE6, new byte[0]);
            return;
        }
        safeKey = key;
        keyRequest = new byte[0];
        reply(0x58, 0, Arrays.copyOfRange(data, 3, 13));
    }

    private void reply(int cmd, int status, byte[] payload) {
        if (shortReply) {
            shortReply = false;
            lastReply = new byte[]{0x02, (byte) cmd, 0, 0, (byte) (0x02 ^ cmd)};
            line.deliver(lastReply);
            return;
        }
        int n = payload.length + 1;
        byte[] f = new byte[n + 5];
        f[0] = 0x02;
        f[1] = (byte) cmd;
        f[2] = (byte) ((n / 1000 % 10) << 4 | n / 100 % 10);
        f[3] = (byte) ((n / 10 % 10) << 4 | n % 10);
        f[4] = (byte) status;
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[f.length - 1] = xor(f, f.length - 1);
        lastReply = f;
        line.deliver(f);
    }

    private static int bcd(byte b) {
        return (b >> 4 & 0xF) * 10 + (b & 0xF);
    }

    private static byte xor(byte[] f, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) {
            x ^= f[i];
        }
        return x;
    }

    private static byte[] mac(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02X", d[i]));
            }
            return ascii(hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int chars) {
        StringBuilder s = new StringBuilder();
        while (s.length() < chars) {
            s.append(String.format("%X", RANDOM.nextInt(16)));
        }
        return s.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int old = out.length;
            out = Arrays.copyOf(out, old + p.length);
            System.arraycopy(p, 0, out, old, p.length);
        }
        return out;
    }
}
