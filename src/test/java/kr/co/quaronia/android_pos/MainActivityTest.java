/*
 * Checks MainActivity's plugin wiring on the method and event channels. The tests cover DM text on
 * the customer display, starting MainService and sending device information on listen with the
 * daemon product, and how activity results end the plugin's waits. Each test sets nicefactory
 * itself, because the product decides whether DM shows anything and whether the device daemon is
 * used.
 */
package kr.co.quaronia.android_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import java.util.List;

import kr.co.quaronia.android_pos.service.MainService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceDaemon;
import standin.FlutterHost;
import standin.Settings;
import standin.Start;
import transaction.TransactionPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void displayMessageAnswersEmptyOnTheUsbProduct() throws Exception {
        Settings.set("persist.sys.nicefactory", "no");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the "no" product, DM still answers an empty string.
        assertEquals("", FlutterHost.call(activity, "DM", "{\"DATA\":\"hello\"}", 5000));
    }

    @Test
    public void displayMessageShowsTheLastDataOnTheCustomerDisplay() throws Exception {
        Settings.set("persist.sys.nicefactory", "yes");
        // The added display's id is kept to check that the presentation lands on that display.
        int display = Start.addCustomerDisplay();
        DeviceDaemon daemon = DeviceDaemon.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("", FlutterHost.call(activity, "DM", "{\"DATA\":\"첫 주문\"}", 5000));
            assertEquals("", FlutterHost.call(activity, "DM", "{\"DATA\":\"오늘의 특가 3,000원\"}", 5000));
            // The presentation is read from the TransactionPlugin handling CHANNEL. After two DM
            // calls it must show only the latest text.
            CBackPresention shown = ((TransactionPlugin) FlutterHost.handler(activity, MainActivity.CHANNEL)).cBackPresention;
            assertTrue(shown.isShowing());
            assertEquals(display, shown.getDisplay().getDisplayId());
            assertEquals("오늘의 특가 3,000원", shown.orderText.getText().toString());
        } finally {
            daemon.close();
        }
    }

    @Test
    public void daemonProductStartsTheServiceAndSendsDeviceInformationOnListen() throws Exception {
        Settings.set("persist.sys.nicefactory", "yes");
        Settings.set("uds.device.name", "SN12345");
        DeviceDaemon daemon = DeviceDaemon.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The first service the activity started must be MainService. It must post a
            // foreground notification with the expected title and start MainActivity.
            List<Service> services = FlutterHost.runStartedServices(activity);
            assertEquals(MainService.class, services.get(0).getClass());
            Notification notification = shadowOf(services.get(0)).getLastForegroundNotification();
            assertEquals("NICE", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(MainActivity.class.getName(), shadowOf(services.get(0)).getNextStartedActivity().getComponent().getClassName());

            // Listening on the event channel should deliver device information. The loop waits up
            // to about 5 s for the first event.
            FlutterHost.Events events = FlutterHost.listen(activity);
            for (int i = 0; i < 50 && events.received.isEmpty(); i++) {
                Thread.sleep(100);
            }
            JSONObject info = new JSONObject((String) events.received.get(0));
            // SERIAL must equal the uds.device.name value that was set before the daemon started.
            assertEquals("SN12345", info.getString("SERIAL"));
            assertEquals(TransactionPlugin.Companion.getFirmwareVersion(), info.getString("FIRMWARE_VERSION"));
            ((io.flutter.plugin.common.EventChannel.StreamHandler) FlutterHost.handler(activity, MainActivity.EVENT_CHANNEL)).onCancel(null);
            // Cancelling the stream must clear the plugin's static event sink.
            assertEquals(null, TransactionPlugin.Companion.getEventSink());
        } finally {
            daemon.close();
        }
    }

    @Test
    public void closedScreensEndThePluginsWaits() throws Exception {
        Settings.set("persist.sys.nicefactory", "no");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both states are set to "start" so that the results below must be what moves them to
        // "end".
        TransactionPlugin.transactionState = "start";
        TransactionPlugin.printState = "start";
        // Request codes 100 and 300 with result -1 together must end the transaction and print
        // waits.
        activity.onActivityResult(100, -1, null);
        activity.onActivityResult(300, -1, null);
        assertEquals("end", TransactionPlugin.transactionState);
        assertEquals("end", TransactionPlugin.printState);
        // Request code 200 records the write-settings outcome: 2 when the app may write system
        // settings, otherwise 1.
        activity.onActivityResult(200, 0, null);
        assertEquals(android.provider.Settings.System.canWrite(activity) ? 2 : 1, TransactionPlugin.writeSettingsState);
    }
}
