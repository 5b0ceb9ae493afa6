package usb.comm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.HostMessage;
import kr.co.quaronia.android_pos.MainActivity;
import standin.CardReader;
import standin.FlutterHost;
import standin.HostServer;
import standin.Settings;
import standin.VanHost;

/** DC with the product setting "no": card-reader commands over USB serial (UsbCommManager). */
@RunWith(RobolectricTestRunner.class)
public class UsbCommManagerTest {
    private CardReader reader;
    private MainActivity activity;

    private void start(boolean withReader) {
        Settings.set("persist.sys.nicefactory", "no");
        reader = withReader ? CardReader.attach(RuntimeEnvironment.getApplication()) : null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject dc(int command, String data, String extra) throws Exception {
        String json = "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":" + command + ",\"VANCODE\":\"VAN1\",\"DATA\":\"" + data + "\"" + extra + "}";
        Object answer = FlutterHost.call(activity, "DC", Base64.getEncoder().encodeToString(json.getBytes(UTF_8)), 30000);
        return new JSONObject(new String(Base64.getDecoder().decode((String) answer), UTF_8));
    }

    private static void assertReply(JSONObject reply, String type, String result, String command, String data) throws Exception {
        assertEquals("VAN1", reply.getString("VANCODE"));
        assertEquals(type, reply.getString("COMMAND_TYPE"));
        assertEquals(result, reply.getString("RESULT"));
        assertEquals(command, reply.getString("COMMAND"));
        assertEquals(data, reply.getString("DATA"));
    }

    @Test
    public void cardReadAnswersTheCardTheReaderRead() throws Exception {
        start(true);
        assertTrue(reader.authenticated);
        assertReply(dc(59, "000000001004", ""), "DC", "00", "59", reader.card);
    }

    @Test
    public void safeKeyDownloadGoesThroughTheHostToTheReader() throws Exception {
        start(true);
        VanHost host = VanHost.start(0);
        try {
            JSONObject reply = dc(57, "01234567890", ",\"HOST_IP\":\"127.0.0.1\",\"HOST_PORT\":" + host.port() + ",\"POS_UNIQ_NUM\":\"POS-0001\"");
            // DeviceFrameBuilder's frame: the DATA field, POS_UNIQ_NUM padded to 16, DL30, the reader's D09 data
            assertEquals("1234567890POS-0001        DL30", new String(host.lastRequest, 5, 30, UTF_8));
            assertEquals("D09" + reader.identifier, new String(host.lastRequest, 60, 19, UTF_8));
            // the host's D70 (MAC checked, A63 0000) went back to the reader, which checked and installed it
            assertArrayEquals(HostServer.entries(host.lastReply).getValueByTag("D70").getBytes(UTF_8), reader.safeKey);
            assertReply(reply, "DC", "00", "58", "1234567890");
        } finally {
            host.close();
        }
    }

    @Test
    public void safeKeyDownloadWithoutHostReplyAnswersTheReadersRequest() throws Exception {
        start(true);
        VanHost host = VanHost.start(0);
        host.noReply = true;
        try {
            JSONObject reply = dc(57, "01234567890", ",\"HOST_IP\":\"127.0.0.1\",\"HOST_PORT\":" + host.port() + ",\"POS_UNIQ_NUM\":\"POS-0001\"");
            assertEquals("57", reply.getString("COMMAND"));
            assertTrue(reply.getString("DATA").startsWith("1234567890" + reader.identifier));
            assertEquals(null, reader.safeKey);
        } finally {
            host.close();
        }
    }

    @Test
    public void resetCancelsOnTheReaderAndAnswersAtOnce() throws Exception {
        start(true);
        assertReply(dc(31, "", ""), "DC", "00", "31", "\u0000");
        assertTrue(reader.cancels > 0);
    }

    @Test
    public void errorStatusOnCardReadAnswersItsText() throws Exception {
        start(true);
        reader.nextReadStatus = 0xE8;
        assertReply(dc(59, "000000001004", ""), "RD", "E8", "59", "IC CARD로 읽혀주세요[E8]");
        // that port answers the next read as usual
        assertReply(dc(59, "000000001004", ""), "DC", "00", "59", reader.card);
    }

    @Test
    public void noReaderAnswersReaderMissing() throws Exception {
        start(false);
        assertReply(dc(59, "000000001004", ""), "DC", "45", "59", "IC READER가 없습니다.[45]");
    }

    @Test
    public void oneHostMessageBuildsEachReplyFromItsOwnBytes() {
        HostMessage message = new HostMessage();
        String header = "\u00020000" + "1234567890" + String.format("%45s", "");
        assertTrue(message.processHostData((header + "A630000\u001cD70KEY-1\u001c\u0003").getBytes(UTF_8), (byte) 0x31));
        assertTrue(message.processHostData((header + "A630000\u001cD70KEY-2\u001c\u0003").getBytes(UTF_8), (byte) 0x31));
        assertEquals("1" + "02" + "1234567890" + "KEY-2   ", new String(message.outBuffer, UTF_8));
    }

    @Test
    public void cardEventPollEndsOnceItAnswers() throws Exception {
        start(true);
        reader.insertCard(reader.card);
        assertReply(dc(63, "", ""), "DC", "00", "63", "C" + reader.card);
        Thread.sleep(1500);
        int polls = reader.polls;
        Thread.sleep(2500);
        assertEquals(polls, reader.polls);
    }

    @Test
    public void cardEventPollAnswersAShortReply() throws Exception {
        start(true);
        reader.shortReply = true;
        assertEquals("63", dc(63, "", "").getString("COMMAND"));
    }
}
