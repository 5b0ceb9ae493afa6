/*
 * Drives MainActivity's method channel through FlutterHost against a local DeviceDaemon, with the
 * nicefactory setting forced to "yes" for each test and put back afterwards. Requests go out as
 * Base64-encoded UTF-8 JSON, and DC replies come back the same way. daemon.await then checks what
 * the daemon received and from which source. Besides plain DC, PR and CO round trips, the tests
 * cover a refused command, a daemon that went away, a send that fails again after reconnecting, a
 * reply split over two reads, and a UdsSession read aborted between packets.
 */
package app.uds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import kr.co.quaronia.android_pos.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceDaemon;
import standin.FlutterHost;
import standin.ShadowLocalSocket;
import standin.Settings;
import transaction.TransactionPlugin;

/** DC, PR, CO and the device information through MainActivity's channel to the device daemon (product "yes"). */
@RunWith(RobolectricTestRunner.class)
public class UdsDeviceTest {
    private String product;
    private DeviceDaemon daemon;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The previous value is kept so that stop can restore it after the test.
        product = Settings.get("persist.sys.nicefactory", "no");
        Settings.set("persist.sys.nicefactory", "yes");
        daemon = DeviceDaemon.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // daemon is null when a test closed it itself, as the send-error test does, so it is not
        // closed twice.
        if (daemon != null) {
            daemon.close();
        }
        Settings.set("persist.sys.nicefactory", product);
    }

    private Object call(String method, String json) throws Exception {
        // The JSON is encoded as UTF-8 and then Base64, and the channel answer is awaited for up
        // to 10000 ms.
        return FlutterHost.call(activity, method, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), 10000);
    }

    private JSONObject dc(int command) throws Exception {
        // COMMAND goes out as a bare number. For example, 31 comes back in the reply as the string
        // "31", and the daemon sees code 0x31, so the decimal digits are read as hex.
        String answer = (String) call("DC", "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":" + command + ",\"VANCODE\":\"0000\",\"DATA\":\"\"}");
        return new JSONObject(new String(Base64.getDecoder().decode(answer), StandardCharsets.UTF_8));
    }

    @Test
    public void dcResetAnswersTheDaemonsReply() throws Exception {
        JSONObject reply = dc(31);
        assertEquals("DC", reply.getString("COMMAND_TYPE"));
        assertEquals("00", reply.getString("RESULT"));
        assertEquals("31", reply.getString("COMMAND"));
        // The reset must reach the daemon as a DC request with code 0x31 from source 5100 within
        // 1000 ms.
        assertEquals(5100, daemon.await(r -> r.type.equals("DC") && r.code() == 0x31, 1000).src);
    }

    @Test
    public void dcTheDaemonRefusesAnswersTheReaderCodeText() throws Exception {
        JSONObject reply = dc(63);
        // For code 63 the daemon refuses, and RESULT "43" comes back with the refusal text in DATA
        // rather than an empty field.
        assertEquals("43", reply.getString("RESULT"));
        assertEquals("63", reply.getString("COMMAND"));
        assertTrue(reply.getString("DATA"), reply.getString("DATA").startsWith("잘못된 명령입니다"));
    }

    @Test
    public void dcAfterTheDaemonWentAwayAnswersTheSendError() throws Exception {
        // With the daemon closed first, the channel's write fails, and the answer reports RESULT
        // "01" with the send-error text instead of hanging.
        daemon.close();
        daemon = null;
        JSONObject reply = dc(31);
        assertEquals("01", reply.getString("RESULT"));
        assertEquals("UDS SOCKET SEND ERROR", reply.getString("DATA"));
    }

    @Test(timeout = 60000)
    public void dcAfterARequestWhoseDeviceCallThrewIsAnswered() throws Exception {
        // "XY" is not a number, so this request gets no answer, and FlutterHost.call gives up
        // after 1000 ms with an AssertionError.
        String bad = "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":\"XY\",\"VANCODE\":\"0000\",\"DATA\":\"\"}";
        try {
            FlutterHost.call(activity, "DC", Base64.getEncoder().encodeToString(bad.getBytes(StandardCharsets.UTF_8)), 1000);
        } catch (AssertionError e) {
            // the failed request itself is not answered
        }
        // A valid reset after the failed request must still be answered, so the failure must not
        // leave the channel blocked. The 60 s test timeout catches a hang.
        assertEquals("00", dc(31).getString("RESULT"));
    }

    @Test
    public void printShowsTheReceiptText() throws Exception {
        String receipt = "[영수증] 합계 금액: 1,004\n";
        // PR answers the channel with an empty string. The JSON escape \\n reaches the daemon as a
        // real newline, so the printed text ends in one.
        assertEquals("", call("PR", "{\"COMMAND_TYPE\":\"PR\",\"COMMAND\":0,\"VANCODE\":\"0000\",\"COMCOUNT\":1,\"DATA\":\"[영수증] 합계 금액: 1,004\\n\"}"));
        assertNotNull(daemon.await(r -> r.type.equals("PR"), 5000));
        assertEquals(Arrays.asList(receipt), daemon.printed);
    }

    @Test
    public void commandTextReachesTheDaemonAsEucKr() throws Exception {
        String text = "안녕하세요 고객님";
        // text is spliced into the JSON unescaped, which works only because it holds no quote or
        // backslash.
        assertEquals("", call("CO", "{\"COMMAND_TYPE\":\"CO\",\"COMMAND\":1,\"VANCODE\":\"0000\",\"DATA\":\"" + text + "\"}"));
        DeviceDaemon.Request request = daemon.await(r -> r.type.equals("CO"), 5000);
        byte[] eucKr = text.getBytes(Charset.forName("euc-kr"));
        // The first command byte is skipped, and the remaining bytes must equal the text's EUC-KR
        // encoding, not its UTF-8 one.
        assertArrayEquals(eucKr, Arrays.copyOfRange(request.command, 1, request.command.length));
        assertEquals(Arrays.asList(text), daemon.shown);
    }

    @Test
    public void deviceInformationComesFromTheDaemon() {
        // Serial, firmware version and build date read through TransactionPlugin's companion must
        // equal the name, model and version the daemon reports.
        assertEquals(daemon.deviceName, TransactionPlugin.Companion.getSerial());
        assertEquals(daemon.deviceModel, TransactionPlugin.Companion.getFirmwareVersion());
        assertEquals(daemon.deviceVersion, TransactionPlugin.Companion.getBuildDate());
    }

    @Test
    public void readAbortedBetweenPacketsAnswersEmptyAndTheNextReadItsReply() throws Exception {
        // A UdsSession with its own port pair talks to the daemon directly, outside MainActivity.
        UdsSession session = new UdsSession(5101, 5200);
        try {
            // another thread's command flags the read aborted
            session.getSocket().setAborted(true);
            // With the aborted flag set, receiveResponse returns an empty payload instead of
            // waiting for a reply.
            assertEquals(0, session.receiveResponse().getSecond().length);
            session.sendCommand("0000", "DC", new byte[]{0x31}, new byte[0]);
            // The flag must no longer hold for this read, which returns the DC reply with the 0x31
            // command in payload byte 7.
            assertEquals(0x31, session.receiveResponse().getSecond()[7]);
        } finally {
            session.getSocket().closeSocket();
        }
    }

    @Test
    public void dcWhoseSendFailsAgainAfterTheReconnectAnswersTheSendError() throws Exception {
        // RG and DI packets (22 bytes) still go out, the command does not
        ShadowLocalSocket.failWritesLongerThan = 22;
        try {
            // Every DC write fails, including the retry after the reconnect, and the channel still
            // answers RESULT "01" with the send-error text.
            JSONObject reply = dc(31);
            assertEquals("01", reply.getString("RESULT"));
            assertEquals("UDS SOCKET SEND ERROR", reply.getString("DATA"));
        } finally {
            // The limit is static shadow state, so it is reset even when an assertion fails.
            // Otherwise later tests would inherit failing writes.
            ShadowLocalSocket.failWritesLongerThan = Integer.MAX_VALUE;
        }
    }

    @Test
    public void dcReplyArrivingInTwoPiecesIsReadWhole() throws Exception {
        daemon.splitAt = 32;   // length and header first, the result and command bytes later
        // The reply must be read whole across both pieces, or RESULT and COMMAND would be missing
        // from the answer.
        JSONObject reply = dc(31);
        assertEquals("00", reply.getString("RESULT"));
        assertEquals("31", reply.getString("COMMAND"));
    }
}
