/*
 * Stand-in for the VAN payment host: a TCP server on 127.0.0.1 that reads TcpSocket's frame
 * "E" "A" + 6-byte header + 4-digit length + data, decrypts the data as tranenc.c encrypted it
 * (key = first 16 bytes of SHA-256(VAN master key + header), SEED-128-CBC, zero IV, PKCS#7),
 * checks the MAC (last 16 bytes = util.Crypto.calculateMac of the bytes before) and answers one
 * host message (HostServer.reply) computed from the request:
 *   MAC good and code (bytes 31..34) CA10 approval: A63 0000, the request's entries, A64 approval no.
 *   CC90 reversal: A63 0000 and the request's entries.
 *   DL30 SafeKey download (DeviceFrameBuilder frame): A63 0000, D70 = calculateMac of the D09 data.
 *   otherwise: A63 8002 + A71 "MAC ERROR" (bad MAC) or A63 8001 + A71 "UNKNOWN TRAN CODE xxxx".
 * With noReply set it takes the request and closes without answering.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import app.storage.HostMessage;
import util.Crypto;

public final class VanHost extends HostServer {
    /** the key tranenc.c holds as VAN_MASTER_KEY */
    static final byte[] MASTER_KEY = "VANHOST-MASTER01".getBytes(StandardCharsets.US_ASCII);

    /** accept and close without replying */
    public volatile boolean noReply;
    /** last request (decrypted, without its MAC), its code and the last reply */
    public volatile byte[] lastRequest;
    public volatile String lastCode = "";
    public volatile byte[] lastReply;
    public volatile int requests;

    private VanHost() {
        super("VAN");
    }

    public static VanHost start(int port) throws IOException {
        VanHost host = new VanHost();
        host.listen(port);
        host.log("listening on 127.0.0.1:" + host.port());
        return host;
    }

    @Override
    protected void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] kind = readFully(in, 2);
        if (kind[0] != 'E' || kind[1] != 'A') {
            log("unknown frame " + new String(kind, StandardCharsets.US_ASCII));
            return;
        }
        byte[] header = readFully(in, 6);
        byte[] plain = seed(false, sessionKey(header), readLengthPrefixed(in));
        if (plain == null) {
            log("frame does not decrypt");
            return;
        }
        boolean macGood = macOk(plain);
        byte[] request = Arrays.copyOf(plain, Math.max(0, plain.length - 16));
        String code = tranCode(request);
        lastRequest = request;
        lastCode = code;
        requests++;
        if (noReply) {
            log(code + " taken, closing without reply");
            return;
        }
        byte[] reply = answer(request, code, macGood);
        lastReply = reply;
        log(code + " MAC " + (macGood ? "ok" : "bad") + " -> A63 " + entries(reply).getValueByTag("A63"));
        socket.getOutputStream().write(reply);
        socket.getOutputStream().flush();
    }

    static byte[] answer(byte[] request, String code, boolean macGood) {
        if (!macGood) {
            return reply(request, "A63", "8002", "A71", "MAC ERROR");
        }
        HostMessage entries = entries(request);
        switch (code) {
            case "CA10": {
                String mac = new String(Crypto.Companion.calculateMac(request), StandardCharsets.US_ASCII);
                String approval = String.format("%08d", Long.parseLong(mac.substring(0, 8), 16) % 100000000L);
                return reply(request, concat(concat(new String[]{"A63", "0000"}, echo(entries, "A63", "A71")), "A64", approval));
            }
            case "CC90":
                return reply(request, concat(new String[]{"A63", "0000"}, echo(entries, "A63", "A71")));
            case "DL30": {
                // DeviceFrameBuilder: header(60) "D09" device data FS ETX
                byte[] d09 = request.length > 65 ? Arrays.copyOfRange(request, 63, request.length - 2) : new byte[0];
                String d70 = new String(Crypto.Companion.calculateMac(d09), StandardCharsets.US_ASCII);
                return reply(request, "A63", "0000", "D70", d70);
            }
            default:
                return reply(request, "A63", "8001", "A71", "UNKNOWN TRAN CODE " + code.trim());
        }
    }

    static byte[] sessionKey(byte[] header) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(MASTER_KEY);
            sha.update(header);
            return Arrays.copyOf(sha.digest(), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
