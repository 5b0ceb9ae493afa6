/*
 * Opens the PV port manager screen from MainActivity against the device daemon's table and checks
 * it inside FlutterHost.onStarted, which receives the started screen. Failures in that callback
 * are collected, the screen is finished so the PV call can return, and the first failure is
 * rethrown afterwards. shown lays the RecyclerView out at a fixed 1000 by 1000 size and reads each
 * row's name and mode label. Requests from the screen are matched by source 5102.
 */
package kr.co.quaronia.android_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.DeviceDaemon;
import standin.FlutterHost;
import standin.Settings;

/** PV: the port manager screen over the device daemon's table, its test buttons, notifications and confirm. */
@RunWith(RobolectricTestRunner.class)
public class PortManagerTest {
    private String product;
    private DeviceDaemon daemon;

    @Before
    public void start() throws Exception {
        product = Settings.get("persist.sys.nicefactory", "no");
        Settings.set("persist.sys.nicefactory", "yes");
        daemon = DeviceDaemon.start();
    }

    @After
    public void stop() throws Exception {
        // onStarted is static, so it is cleared here. Otherwise a later test's screens would run
        // this check.
        FlutterHost.onStarted = null;
        daemon.close();
        Settings.set("persist.sys.nicefactory", product);
    }

    /** "name:label" of each row the list shows. */
    private static List<String> shown(PortManager screen) {
        // Pending main-thread work runs first, so adapter updates are applied before the rows are
        // read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.mBinding.recyclerView;
        // Without a measure and layout pass the list has no child rows to read, and 1000 px is
        // enough for all four.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.deviceName)).getText() + ":" + ((TextView) row.findViewById(R.id.deviceMode)).getText());
        }
        return rows;
    }

    private DeviceDaemon.Request sent(String type, int code) throws InterruptedException {
        // Waits up to 5 s for a request from source 5102 with this type and code. A missing
        // request fails with the type and code as the message.
        DeviceDaemon.Request request = daemon.await(r -> r.src == 5102 && r.type.equals(type) && r.code() == code, 5000);
        assertNotNull(type + " " + code, request);
        return request;
    }

    private void check(PortManager screen) throws Exception {
        // Modes A, M and D show as three different labels. The Scanner, flagged 0, shows its own
        // label even though its mode is A.
        assertEquals(List.of("Reader:자동", "Printer:수동", "Sign pad:기본", "Scanner:미사용"), shown(screen));

        // The screen must have registered with the daemon before the table changes, so that the
        // change below reaches it.
        assertNotNull(daemon.await(r -> r.src == 5102 && r.type.equals("RG"), 5000));
        daemon.setDevice("Printer", 1, "/dev/ttyS2", "02", "80mm", "A");
        // Polls up to 100 times, 50 ms apart, for the Printer's switch to mode A to appear.
        for (int i = 0; i < 100 && !shown(screen).contains("Printer:자동"); i++) {
            Thread.sleep(50L);
        }
        assertEquals(List.of("Reader:자동", "Printer:자동", "Sign pad:기본", "Scanner:미사용"), shown(screen));

        // Each button must send its own DC code: the status text 0x31, test 1 0x97, test 2 0x50
        // and test 4 0x57. Test 1 puts the screen into its testing state, and after test 3's PR
        // printout the status text is empty again.
        screen.mBinding.statusText.performClick();
        sent("DC", 0x31);
        screen.mBinding.test1Button.performClick();
        sent("DC", 0x97);
        assertEquals("테스트중", screen.mBinding.statusText.getText().toString());
        assertEquals("테스트중에는 자동 장치 인식기능이 중지 됩니다.", screen.mBinding.noticeText.getText().toString());
        screen.mBinding.test2Button.performClick();
        sent("DC", 0x50);
        screen.mBinding.test3Button.performClick();
        assertTrue(sent("PR", 0).text.contains("[프린터 테스트용]"));
        assertEquals("", screen.mBinding.statusText.getText().toString());
        screen.mBinding.test4Button.performClick();
        sent("DC", 0x57);

        // Confirm ends the screen, which lets the PV call return.
        screen.mBinding.confirmButton.performClick();
    }

    @Test
    public void portManagerShowsTheDaemonsDevicesTestsAndCloses() throws Exception {
        daemon.setDevice("Reader", 1, "/dev/ttyS1", "01", "IC", "A");
        daemon.setDevice("Printer", 1, "/dev/ttyS2", "02", "80mm", "M");
        daemon.setDevice("Sign pad", 1, "/dev/ttyS3", "03", "", "D");
        daemon.setDevice("Scanner", 0, "/dev/ttyS4", "04", "", "A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Throwable> failures = new ArrayList<>();
        // If the check fails, finishing the screen lets the PV call return instead of waiting the
        // full 30 s.
        FlutterHost.onStarted = screen -> {
            try {
                check((PortManager) screen);
            } catch (Throwable e) {
                failures.add(e);
                screen.finish();
            }
        };
        assertEquals("", FlutterHost.call(activity, "PV", null, 30000));
        if (!failures.isEmpty()) {
            throw new AssertionError(failures.get(0));
        }
        // The daemon must have received the test page text as its first printout.
        assertTrue(daemon.printed.get(0).contains("[프린터 테스트용]"));
    }
}
