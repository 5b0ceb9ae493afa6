package transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import app.storage.DatabaseHelper;
import app.storage.RecordContract;
import kr.co.quaronia.android_pos.MainActivity;
import standin.FlutterHost;
import standin.Settings;
import standin.VanHost;

@RunWith(RobolectricTestRunner.class)
public class HostTransactionTest {
    private VanHost van;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Settings.set("persist.sys.nicefactory", "no");
        van = VanHost.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        van.close();
    }

    /** host message: 60-byte header with the transaction code at 31..34, entries, ETX */
    static String message(String code, String entries) {
        return "\u00020000" + "1234567890" + String.format("%-16s", "POS0001") + code + "  "
                + "000000000001" + "S" + "          " + entries + "\u0003";
    }

    private String call(String command, String data) throws Exception {
        String json = new JSONObject().put("COMMAND", command).put("HOST_IP", "127.0.0.1")
                .put("HOST_PORT", van.port()).put("DATA", data).toString();
        String arg = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return (String) FlutterHost.call(activity, "HC", arg, 30000);
    }

    private JSONObject hc(String command, String data) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(call(command, data)), StandardCharsets.UTF_8));
    }

    private String lastReply() {
        return new String(van.lastReply, Charset.forName("EUC-KR"));
    }

    @Test
    public void hcAnswersTheHostReplyForEachRequest() throws Exception {
        JSONObject first = hc("A1", message("CA10", "B011000\u001cB02CARD-1\u001c"));
        assertEquals("OK", first.getString("RESULT"));
        assertEquals(lastReply(), first.getString("DATA"));
        assertTrue(first.getString("DATA").contains("A630000\u001cB011000\u001cB02CARD-1\u001cA64"));

        JSONObject second = hc("A1", message("CC90", "B012500\u001c"));
        assertEquals("CC90", van.lastCode);
        assertEquals(lastReply(), second.getString("DATA"));
        assertTrue(second.getString("DATA").contains("A630000\u001cB012500\u001c"));
        assertNotEquals(first.getString("DATA"), second.getString("DATA"));
    }

    @Test
    public void hcUnknownTransactionCodeAnswersTheRefusal() throws Exception {
        JSONObject answer = hc("A1", message("ZZ99", "B011000\u001c"));
        assertTrue(answer.getString("DATA").contains("A638001\u001cA71UNKNOWN TRAN CODE ZZ99\u001c"));
    }

    @Test
    public void hcCancelCommandAnswersCancelOkAndTheNextRequestIsAnswered() throws Exception {
        // the cancel branch answers the JSON text itself, not Base64
        JSONObject answer = new JSONObject(call("C1", message("CA10", "")));
        assertEquals("OK", answer.getString("RESULT"));
        assertEquals("CANCLE OK", answer.getString("DATA"));
        assertEquals(0, van.requests);

        // the next request after the cancel is answered again
        JSONObject next = hc("A1", message("CA10", "B011000\u001c"));
        assertEquals(lastReply(), next.getString("DATA"));
    }

    @Test
    public void unansweredRequestIsStoredAndResentAsReversal() throws Exception {
        van.noReply = true;
        JSONObject answer = hc("A1", message("CA10", "B013000\u001c"));
        assertEquals("FAIL", answer.getString("RESULT"));
        DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext(), null);
        long until = System.currentTimeMillis() + 10000;
        while (db.queryAll().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertEquals(1, db.queryAll().size());
        assertTrue(db.queryAll().get(0).getRdata().contains("CA10"));

        van.noReply = false;
        until = System.currentTimeMillis() + 30000;
        while (!db.queryAll().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertTrue(db.queryAll().isEmpty());
        assertEquals("CC90", van.lastCode);
        assertTrue(new String(van.lastRequest, StandardCharsets.UTF_8).contains("B013000"));

        // once reading the records fails (a row without data), the reversal already sent is not sent again
        int requests = van.requests;
        db.getWritableDatabase().execSQL("insert into " + RecordContract.Companion.getTableName() + " ("
                + RecordContract.Companion.getColumnSaveTime() + ") values ('20260101000000')");
        Thread.sleep(8000);
        assertEquals(requests, van.requests);
    }

    @Test
    public void queryAllClosesItsCursor() {
        new DatabaseHelper(activity.getApplicationContext(), null).queryAll();
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // the helper keeps its database open; a cursor this call opened must be closed
            String where = open.getMessage() + Arrays.toString(open.getStackTrace());
            assertFalse(where, where.contains("Cursor.close") && where.contains("queryAllClosesItsCursor"));
        }
    }
}
