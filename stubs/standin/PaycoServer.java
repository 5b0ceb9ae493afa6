/*
 * Stand-in for the PAYCO server: a TCP server on 127.0.0.1. On connect it sends 0x05 + 16 random
 * key bytes, reads the 4-digit length and SEED(request + CRC [+ sign data + CRC]) (SEED-128-CBC,
 * zero IV, PKCS#7, as seed.c). The request is a host message ending with ETX; the 2 bytes after it
 * are util.Crypto.calcCrc of the merchant number (request bytes 5..14, trimmed); any bytes after
 * those are the sign data followed by calcCrc of it. Both CRCs good: A63 0000, the request's
 * entries and A64 = approval number; else A63 8003 + A71 "CRC ERROR". The reply is sent SEED
 * encrypted with NO length prefix. A request holding the entry "ACK" "Y" is then followed by the
 * client's ACK 0x06, which the server reads.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.storage.HostMessage;
import util.Crypto;

public final class PaycoServer extends HostServer {
    /** last request (decrypted, without CRC), its sign data, CRC result, reply and ACK seen */
    public volatile byte[] lastRequest;
    public volatile byte[] lastSign;
    public volatile boolean crcOk;
    public volatile byte[] lastReply;
    public volatile boolean ackReceived;

    private PaycoServer() {
        super("PAYCO");
    }

    public static PaycoServer start(int port) throws IOException {
        PaycoServer payco = new PaycoServer();
        payco.listen(port);
        payco.log("listening on 127.0.0.1:" + payco.port());
        return payco;
    }

    @Override
    protected void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] key = sendKey(out);

        byte[] frame;
        try {
            frame = readLengthPrefixed(in);
        } catch (IOException e) {
            log("closed before a request");
            return;
        }
        byte[] plain = seed(false, key, frame);
        if (plain == null) {
            log("request does not decrypt");
            return;
        }
        int end = 60;
        while (end < plain.length && plain[end] != 0x03) end++;
        end = Math.min(end + 1, Math.max(0, plain.length - 2));
        byte[] request = Arrays.copyOf(plain, end);
        byte[] crc = Arrays.copyOfRange(plain, end, Math.min(end + 2, plain.length));
        byte[] rest = Arrays.copyOfRange(plain, Math.min(end + 2, plain.length), plain.length);
        String merchant = request.length >= 15 ? new String(request, 5, 10, StandardCharsets.UTF_8).trim() : "";
        boolean ok = Arrays.equals(Crypto.Companion.calcCrc(merchant.getBytes(StandardCharsets.UTF_8)), crc);
        byte[] sign = new byte[0];
        if (rest.length > 0) {
            sign = Arrays.copyOf(rest, Math.max(0, rest.length - 2));
            ok &= rest.length > 2 && Arrays.equals(Crypto.Companion.calcCrc(sign), Arrays.copyOfRange(rest, rest.length - 2, rest.length));
        }
        lastRequest = request;
        lastSign = sign;
        crcOk = ok;
        ackReceived = false;

        HostMessage entries = entries(request);
        byte[] reply;
        if (ok) {
            String mac = new String(Crypto.Companion.calculateMac(plain), StandardCharsets.US_ASCII);
            String approval = String.format("%08d", Long.parseLong(mac.substring(0, 8), 16) % 100000000L);
            reply = reply(request, concat(concat(new String[]{"A63", "0000"}, echo(entries, "A63", "A71", "ACK")), "A64", approval));
        } else {
            reply = reply(request, "A63", "8003", "A71", "CRC ERROR");
        }
        lastReply = reply;
        log("request " + request.length + " bytes, sign " + sign.length + " bytes, CRC " + (ok ? "ok" : "bad"));
        out.write(seed(true, key, reply));
        out.flush();

        if ("Y".equals(entries.getValueByTag("ACK"))) {
            int ack = in.read();
            ackReceived = ack == 0x06;
            log("ACK " + (ackReceived ? "received" : "missing"));
        }
    }
}
