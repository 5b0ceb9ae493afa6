/*
 * Stand-in for the TMS server (merchant info download and app update): a TCP server on 127.0.0.1.
 * On connect it sends 0x05 + 16 random key bytes in one write, reads the 4-digit length and the
 * request encrypted with that key (SEED-128-CBC, zero IV, PKCS#7, as seed.c), checks the MAC (last
 * 16 bytes) and answers 4-digit length + the encrypted host message (HostServer.reply), by the
 * transaction code at bytes 31..34:
 *   MD10 merchant download: A63 0000 and the request's entries.
 *   UC10 app update: A63 0000, D80 Settings "tms.uc.server" (12-digit IP + port), D81 "tms.uc.user",
 *        D82 "tms.uc.password", D83 "tms.uc.path" (ends in "NN.apk").
 *   otherwise A63 8002 + A71 "MAC ERROR" (bad MAC) or A63 8001 + A71 "UNKNOWN TRAN CODE xxxx".
 * A switch (shortBody) leaves that many bytes off the end of the reply, its length still saying the whole.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class TmsServer extends HostServer {
    /** last request (decrypted, without its MAC), its code and the last reply (plain) */
    public volatile byte[] lastRequest;
    public volatile String lastCode = "";
    public volatile byte[] lastReply;
    /** bytes left off the end of the reply frame */
    public volatile int shortBody;

    private TmsServer() {
        super("TMS");
    }

    public static TmsServer start(int port) throws IOException {
        TmsServer tms = new TmsServer();
        tms.listen(port);
        tms.log("listening on 127.0.0.1:" + tms.port());
        return tms;
    }

    @Override
    protected void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] key = sendKey(out);

        byte[] plain = seed(false, key, readLengthPrefixed(in));
        if (plain == null) {
            log("request does not decrypt");
            return;
        }
        boolean macGood = macOk(plain);
        byte[] request = Arrays.copyOf(plain, Math.max(0, plain.length - 16));
        String code = tranCode(request);
        lastRequest = request;
        lastCode = code;
        byte[] reply = answer(request, code, macGood);
        lastReply = reply;
        log(code + " MAC " + (macGood ? "ok" : "bad") + " -> A63 " + entries(reply).getValueByTag("A63"));

        byte[] enc = seed(true, key, reply);
        byte[] frame = Arrays.copyOf(String.format("%04d", enc.length).getBytes(StandardCharsets.US_ASCII), 4 + enc.length);
        System.arraycopy(enc, 0, frame, 4, enc.length);
        out.write(frame, 0, frame.length - shortBody);
        out.flush();
    }

    static byte[] answer(byte[] request, String code, boolean macGood) {
        if (!macGood) {
            return reply(request, "A63", "8002", "A71", "MAC ERROR");
        }
        switch (code) {
            case "MD10":
                return reply(request, concat(new String[]{"A63", "0000"}, echo(entries(request), "A63", "A71")));
            case "UC10":
                return reply(request, "A63", "0000",
                        "D80", Settings.get("tms.uc.server", "1270000000012222"),
                        "D81", Settings.get("tms.uc.user", "pos"),
                        "D82", Settings.get("tms.uc.password", "pos"),
                        "D83", Settings.get("tms.uc.path", "/pos_app_01.apk"));
            default:
                return reply(request, "A63", "8001", "A71", "UNKNOWN TRAN CODE " + code.trim());
        }
    }
}
