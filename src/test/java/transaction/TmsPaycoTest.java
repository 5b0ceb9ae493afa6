/*
 * Sends MD requests to a local TMS server and HP requests to a local HP server through
 * MainActivity's channel on the "no" product, and parses the plain JSON answer. Request bodies
 * reuse HostTransactionTest.message, with an MD10 or PY10 header and field-separated entries. A
 * good answer carries RESULT "OK" with the server's last reply, decoded as EUC-KR, in DATA. A
 * failure carries "FAIL" and an error text. HP tests also cover the 1084-byte signature, the ACK,
 * the checksum the server verifies, and keeping plain request, signature and reply bytes out of
 * the log.
 */
package transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import kr.co.quaronia.android_pos.MainActivity;
import standin.FlutterHost;
import standin.PaycoServer;
import standin.Settings;
import standin.TmsServer;
import util.Crypto;

@RunWith(RobolectricTestRunner.class)
public class TmsPaycoTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Settings.set("persist.sys.nicefactory", "no");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Replies are compared as EUC-KR text, because DATA must match the reply decoded that way.
     */
    private static String text(byte[] reply) {
        return new String(reply, Charset.forName("EUC-KR"));
    }

    private JSONObject md(int port, String data) throws Exception {
        String json = new JSONObject().put("COMMAND", "M1").put("HOST_IP", "127.0.0.1")
                .put("HOST_PORT", port).put("DATA", data).toString();
        // MD takes plain JSON, not Base64, and answers plain JSON.
        return new JSONObject((String) FlutterHost.call(activity, "MD", json, 30000));
    }

    private JSONObject hp(int port, String entries, byte[] sign, boolean ack) throws Exception {
        JSONObject json = new JSONObject().put("HOST_IP", "127.0.0.1").put("HOST_PORT", port)
                .put("DATA", HostTransactionTest.message("PY10", entries))
                .put("MERCHANT_NO", "1234567890").put("TERMINAL_NO", "T0001").put("ACK", ack);
        // Without a signature, SIGN_DATA is left out entirely, and the server then sees a
        // zero-length signature.
        if (sign != null) {
            json.put("SIGN_DATA", Base64.getEncoder().encodeToString(sign));
        }
        return new JSONObject((String) FlutterHost.call(activity, "HP", json.toString(), 30000));
    }

    @Test
    public void mdAnswersTheTmsReplyForEachRequest() throws Exception {
        TmsServer tms = TmsServer.start(0);
        try {
            JSONObject first = md(tms.port(), HostTransactionTest.message("MD10", "M01SHOP-A\u001c"));
            assertEquals("OK", first.getString("RESULT"));
            // DATA must be this request's reply. A second, different request must get a different
            // reply, so no earlier reply is reused.
            assertEquals(text(tms.lastReply), first.getString("DATA"));
            assertTrue(first.getString("DATA").contains("A630000\u001cM01SHOP-A\u001c"));

            JSONObject second = md(tms.port(), HostTransactionTest.message("MD10", "M01SHOP-B\u001cM02X\u001c"));
            assertEquals(text(tms.lastReply), second.getString("DATA"));
            assertNotEquals(first.getString("DATA"), second.getString("DATA"));
        } finally {
            tms.close();
        }
    }

    @Test
    public void mdWithAShortTmsReplyAnswersTheLengthError() throws Exception {
        TmsServer tms = TmsServer.start(0);
        // With shortBody at 16, the reply fails the app's length check and the answer is the
        // length error.
        tms.shortBody = 16;
        try {
            JSONObject answer = md(tms.port(), HostTransactionTest.message("MD10", "M01SHOP-A\u001c"));
            assertEquals("FAIL", answer.getString("RESULT"));
            assertEquals("TMS TCP RECV DATA LENGTH ERROR", answer.getString("DATA"));
        } finally {
            tms.close();
        }
    }

    @Test
    public void mdToDeadPortAnswersNotConnected() throws Exception {
        // The port was bound and then released, so the connect is refused and the answer is the
        // not-connected error.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JSONObject answer = md(port, HostTransactionTest.message("MD10", ""));
        assertEquals("FAIL", answer.getString("RESULT"));
        assertEquals("TMS TCP NOT CONNECTED", answer.getString("DATA"));
    }

    @Test
    public void hpAnswersThePaycoReplyWithAndWithoutSignData() throws Exception {
        PaycoServer payco = PaycoServer.start(0);
        try {
            byte[] sign = new byte[1084];
            // Byte i holds i*7 cut to 8 bits, so byte 40 is 280, stored as 24. This gives a known
            // pattern to search the log for.
            for (int i = 0; i < sign.length; i++) sign[i] = (byte) (i * 7);
            // With ACK true, the app must also send the server an acknowledgement after the reply.
            // The loop below waits up to 5 s for it.
            JSONObject signed = hp(payco.port(), "B015000\u001cACKY\u001c", sign, true);
            assertEquals("OK", signed.getString("RESULT"));
            assertEquals(text(payco.lastReply), signed.getString("DATA"));
            // crcOk means the server found the request's checksum correct.
            assertTrue(payco.crcOk);
            assertEquals(1084, payco.lastSign.length);
            long until = System.currentTimeMillis() + 5000;
            while (!payco.ackReceived && System.currentTimeMillis() < until) Thread.sleep(50);
            assertTrue(payco.ackReceived);

            // Without a signature or ACK, the request must still pass the checksum and carry a
            // zero-length signature.
            JSONObject plain = hp(payco.port(), "B017000\u001c", null, false);
            assertEquals("OK", plain.getString("RESULT"));
            assertTrue(plain.getString("DATA").contains("A630000\u001cB017000\u001cA64"));
            assertTrue(payco.crcOk);
            assertEquals(0, payco.lastSign.length);
        } finally {
            payco.close();
        }
    }

    @Test
    public void hpWritesNoPlainRequestSignOrReplyToTheLog() throws Exception {
        PaycoServer payco = PaycoServer.start(0);
        try {
            byte[] sign = new byte[1084];
            for (int i = 0; i < sign.length; i++) sign[i] = (byte) (i * 7);
            assertEquals("OK", hp(payco.port(), "B015000\u001c", sign, false).getString("RESULT"));
            // These are the hex forms of the plain amount entry, signature bytes 40..59 and the
            // reply's result entry. No MerchantInfoDownLoad log line may contain any of them.
            List<String> plain = List.of(Crypto.toHex("B015000".getBytes()), Crypto.toHex(Arrays.copyOfRange(sign, 40, 60)), Crypto.toHex("A630000".getBytes()));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MerchantInfoDownLoad")) {
                plain.forEach(hex -> assertFalse(item.msg, item.msg.contains(hex)));
            }
        } finally {
            payco.close();
        }
    }

    @Test
    public void hpWithSignDataOfAnotherLengthAnswersFailure() throws Exception {
        PaycoServer payco = PaycoServer.start(0);
        try {
            // A 1000-byte signature instead of 1084 bytes must give "FAIL", with no reply entry
            // such as A63 in DATA.
            JSONObject answer = hp(payco.port(), "B015000\u001c", new byte[1000], false);
            assertEquals("FAIL", answer.getString("RESULT"));
            assertFalse(answer.getString("DATA").contains("A63"));
        } finally {
            payco.close();
        }
    }
}
