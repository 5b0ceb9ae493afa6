package usb.comm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.quaronia.android_pos.MainActivity;
import standin.CardReader;
import standin.FlutterHost;
import standin.Settings;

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
}
