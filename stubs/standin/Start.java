/*
 * Stand-in for the device and Flutter host of README's start command: starts the stand-in servers, starts
 * MainActivity under Robolectric, sends it the one method call given in START_METHOD / START_ARG and prints the
 * answer and what the app started (activities, services with their notification, broadcasts). The terminal's
 * customer display is a second display (Robolectric's) that lists as a presentation display.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

import kr.co.quaronia.android_pos.MainActivity;
import kr.co.quaronia.android_pos.PortManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import transaction.TransactionPlugin;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Runs the run method once under Robolectric through JUnit, prints each failure's trace and
     * exits with 1 if the run failed, 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The terminal's customer display: a second, external display that lists as a presentation display. */
    public static int addCustomerDisplay() {
        int display = ShadowDisplayManager.addDisplay("w480dp-h272dp", Display.TYPE_EXTERNAL);
        shadowOf(((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(display)).setFlags(Display.FLAG_PRESENTATION);
        return display;
    }

    @Test
    public void run() throws Exception {
        String method = System.getenv("START_METHOD");
        String argument = System.getenv("START_ARG");
        System.out.println("persist.sys.nicefactory=" + Settings.get("persist.sys.nicefactory", ""));
        VanHost.start(Integer.parseInt(Settings.get("van.port", "19001")));
        TmsServer.start(Integer.parseInt(Settings.get("tms.port", "19002")));
        PaycoServer.start(Integer.parseInt(Settings.get("payco.port", "19003")));
        DeviceDaemon.start();
        SftpServer.start(Integer.parseInt(Settings.get("sftp.port", "19022")));
        // the port manager screen (PV): print its rows, then press confirm as its user would
        FlutterHost.onStarted = screen -> {
            if (screen instanceof PortManager) {
                ((PortManager) screen).rows.forEach(row -> System.out.println("port manager row: " + row.name + " "
                        + row.status + " " + row.port + " " + row.code + " " + row.note + " " + row.mode));
                ((PortManager) screen).mBinding.confirmButton.performClick();
            }
        };
        if (!"yes".equals(Settings.get("persist.sys.nicefactory", ""))) {
            CardReader.attach(RuntimeEnvironment.getApplication());
        }
        addCustomerDisplay();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterHost.Events events = FlutterHost.listen(activity);
        for (Service service : FlutterHost.runStartedServices(activity)) {
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("service started: " + service.getClass().getName() + (notification == null ? ""
                    : " notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        // An AssertionError from FlutterHost.call is printed as "no answer" instead of failing the
        // run, so the activities, broadcasts and events below are still listed.
        try {
            System.out.println("answer: " + FlutterHost.call(activity, method, argument, Long.parseLong(Settings.get("start.timeout.ms", "60000"))));
        } catch (AssertionError e) {
            System.out.println("no answer: " + e.getMessage());
        }
        TransactionPlugin plugin = (TransactionPlugin) FlutterHost.handler(activity, MainActivity.CHANNEL);
        System.out.println("customer display: " + (plugin.cBackPresention != null && plugin.cBackPresention.isShowing()
                ? "shows \"" + plugin.cBackPresention.orderText.getText() + "\"" : "nothing shown"));
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // Robolectric records each activity the app starts instead of launching it, unlike a
        // device; getNextStartedActivity takes the recorded intents off one at a time, so this
        // loop empties the list.
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + intent);
        }
        for (Intent broadcast : shadowOf(application).getBroadcastIntents()) {
            System.out.println("broadcast sent: " + broadcast + " " + broadcast.getExtras());
        }
        synchronized (events) {
            events.received.forEach(event -> System.out.println("event: " + event));
        }
    }
}
