/*
 * Stand-in helper for the far side of the host links (VAN host, TMS, PAYCO): the TCP accept loop on
 * 127.0.0.1 (daemon threads) and what these hosts share: SEED-128-CBC with a zero IV and PKCS#7
 * padding (BouncyCastle's SEEDEngine; the same cipher the native seed.c / tranenc.c use), the MAC
 * check of util.Crypto.calculateMac, and host messages: a 60-byte header (transaction code at bytes
 * 31..34), then entries of 3-byte tag + value + FS (0x1C), ending with ETX (0x03).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import app.storage.HostMessage;
import util.Crypto;

public abstract class HostServer {
    public final String name;
    public ServerSocket server;

    protected HostServer(String name) {
        this.name = name;
    }

    private final SecureRandom random = new SecureRandom();

    /** handles one accepted connection; the socket is closed afterwards */
    protected abstract void handle(Socket socket) throws IOException;

    /** sends 0x05 and a fresh 16-byte SEED key in one write; returns the key */
    protected final byte[] sendKey(OutputStream out) throws IOException {
        byte[] hello = new byte[17];
        random.nextBytes(hello);
        hello[0] = 0x05;
        out.write(hello);
        out.flush();
        return Arrays.copyOfRange(hello, 1, 17);
    }

    protected final void listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), name + "-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, name + "-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            handle(s);
        } catch (IOException | RuntimeException e) {
            log("connection error: " + e.getMessage());
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    protected final void log(String line) {
        System.out.println("[" + name + "] " + line);
    }

    // ---- shared codec ----

    public static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        new DataInputStream(in).readFully(buf);
        return buf;
    }

    /** reads a 4-digit ASCII length and that many bytes */
    public static byte[] readLengthPrefixed(InputStream in) throws IOException {
        int len = Integer.parseInt(new String(readFully(in, 4), StandardCharsets.US_ASCII));
        return readFully(in, len);
    }

    /** SEED-128, CBC, IV = 16 zero bytes, PKCS#7 padding; decryption gives null on bad input */
    public static byte[] seed(boolean encrypt, byte[] key, byte[] data) {
        SEEDEngine engine = new SEEDEngine();
        engine.init(encrypt, new KeyParameter(Arrays.copyOf(key, 16)));
        byte[] buf;
        if (encrypt) {
            int pad = 16 - data.length % 16;
            buf = Arrays.copyOf(data, data.length + pad);
            Arrays.fill(buf, data.length, buf.length, (byte) pad);
        } else {
            if (data.length == 0 || data.length % 16 != 0) {
                return null;
            }
            buf = data.clone();
        }
        byte[] iv = new byte[16];
        for (int i = 0; i < buf.length; i += 16) {
            byte[] block = Arrays.copyOfRange(buf, i, i + 16);
            if (encrypt) {
                for (int j = 0; j < 16; j++) block[j] ^= iv[j];
                engine.processBlock(block, 0, buf, i);
                iv = Arrays.copyOfRange(buf, i, i + 16);
            } else {
                engine.processBlock(block, 0, buf, i);
                for (int j = 0; j < 16; j++) buf[i + j] ^= iv[j];
                iv = block;
            }
        }
        if (encrypt) {
            return buf;
        }
        int pad = buf[buf.length - 1];
        if (pad < 1 || pad > 16) {
            return null;
        }
        for (int i = 1; i <= pad; i++) {
            if (buf[buf.length - i] != pad) return null;
        }
        return Arrays.copyOf(buf, buf.length - pad);
    }

    /** true when the last 16 bytes are calculateMac of the bytes before them */
    public static boolean macOk(byte[] data) {
        if (data.length <= 16) {
            return false;
        }
        byte[] body = Arrays.copyOf(data, data.length - 16);
        return Arrays.equals(Crypto.Companion.calculateMac(body), Arrays.copyOfRange(data, data.length - 16, data.length));
    }

    /** transaction code at bytes 31..34, "" when the message is shorter */
    public static String tranCode(byte[] msg) {
        return msg.length < 35 ? "" : new String(msg, 31, 4, StandardCharsets.UTF_8);
    }

    /** the tag entries after the 60-byte header */
    public static HostMessage entries(byte[] msg) {
        HostMessage m = new HostMessage();
        if (!m.parseHostData(msg)) {
            m.parseHostData(new byte[60]);
        }
        return m;
    }

    /**
     * Builds a host message: the request's first 60 bytes (space padded) with bytes 1..4 set to the
     * length after byte 0, then the given tag/value pairs, each followed by FS, then ETX.
     */
    public static byte[] reply(byte[] request, String... tagValues) {
        byte[] header = Arrays.copyOf(request, 60);
        for (int i = request.length; i < 60; i++) header[i] = ' ';
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 60);
        for (int i = 0; i + 1 < tagValues.length; i += 2) {
            byte[] entry = (tagValues[i] + tagValues[i + 1]).getBytes(StandardCharsets.UTF_8);
            out.write(entry, 0, entry.length);
            out.write(0x1C);
        }
        out.write(0x03);
        byte[] msg = out.toByteArray();
        byte[] len = String.format("%04d", msg.length - 1).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(len, 0, msg, 1, 4);
        return msg;
    }

    /** tag/value pairs of the request's entries (to echo them), leaving out the given tags */
    public static String[] echo(HostMessage request, String... skip) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < request.getDataList().getTags().size(); i++) {
            String tag = new String(request.getDataList().getTags().get(i), StandardCharsets.UTF_8);
            if (!Arrays.asList(skip).contains(tag)) {
                out.add(tag);
                out.add(new String(request.getDataList().getData().get(i), StandardCharsets.UTF_8));
            }
        }
        return out.toArray(new String[0]);
    }

    public static String[] concat(String[] a, String... b) {
        String[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
