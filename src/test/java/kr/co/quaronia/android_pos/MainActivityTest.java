package kr.co.quaronia.android_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;

import kr.co.quaronia.android_pos.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.FlutterHost;
import standin.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void displayMessageAnswersEmptyAndUsbStartUpRuns() throws Exception {
        Settings.set("persist.sys.nicefactory", "no");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", FlutterHost.call(activity, "DM", "{\"DATA\":\"hello\"}", 5000));
        List<Service> services = FlutterHost.runStartedServices(activity);
        System.out.println(services);
    }
}
