package app.cardreader;

import org.json.JSONException;
import org.json.JSONObject;

import transaction.TransactionPlugin;

/**
 * Start-up task of the terminal with the device daemon: once Flutter listens on the event channel, hands it the
 * device information read at start-up as one event.
 */
public final class PosInitializer {
    public final void runInit() throws InterruptedException, JSONException {
        while (TransactionPlugin.Companion.getEventSink() == null) {
            Thread.sleep(100L);
        }
        JSONObject info = new JSONObject();
        info.put("SERIAL", TransactionPlugin.Companion.getSerial());
        info.put("FIRMWARE_VERSION", TransactionPlugin.Companion.getFirmwareVersion());
        info.put("BUILD_DATE", TransactionPlugin.Companion.getBuildDate());
        TransactionPlugin.Companion.getEventSink().success(info.toString());
    }
}
