/*
 * Exercises the UC and SC system commands from MainActivity. Each test uses a local SFTP server
 * that holds a fresh random 300,000-byte pos07.apk and a TMS server, both on free ports. setUp
 * writes the SFTP root, login and path into Settings, so UC downloads /upd/pos07.apk into the
 * app's files directory. tearDown closes both servers and removes the file and the temporary tree.
 * The tests check how the install goes per product, firmware and model: a view intent through the
 * file provider, a hand-off to the device daemon, a silent-install broadcast, or no download at
 * all. They also cover network errors, refusals, the stop button and shutdown or reboot.
 */
package kr.co.quaronia.android_pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ssh.ConnectionManager;
import standin.DeviceDaemon;
import standin.FlutterHost;
import standin.Settings;
import standin.SftpServer;
import standin.TmsServer;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The download is expected here and is deleted before and after each test, so existence checks
     * start out false.
     */
    private final File local = new File("/data/user/0/" + app.getPackageName() + "/files/pos07.apk");
    /**
     * The bytes are refilled randomly for each test, so a byte-for-byte match proves the file came
     * from this run's server.
     */
    private final byte[] apk = new byte[300_000];
    private SftpServer sftp;
    private TmsServer tms;
    private Path root;

    @Before
    public void setUp() throws Exception {
        new Random().nextBytes(apk);
        root = Files.createTempDirectory("sftp");
        Files.createDirectories(root.resolve("upd"));
        Files.write(root.resolve("upd/pos07.apk"), apk);
        Settings.set("persist.sys.nicefactory", "no");
        Settings.set("sftp.root", root.toString());
        Settings.set("tms.uc.user", "upd");
        Settings.set("tms.uc.password", "pw1");
        Settings.set("tms.uc.path", "/upd/pos07.apk");
        // Port 0 lets the server pick a free port, and the server setting is written only
        // afterwards because it needs sftp.port().
        sftp = SftpServer.start(0);
        Settings.set("tms.uc.server", "127000000001" + sftp.port());
        tms = TmsServer.start(0);
        local.delete();
    }

    @After
    public void tearDown() throws Exception {
        sftp.close();
        tms.close();
        // The NTP-10 tests set ro.fota.version, and it is cleared here so the next test does not
        // take the broadcast path.
        Settings.set("ro.fota.version", "");
        local.delete();
        // Deletion goes file, then directory, then root, because Files.delete fails on a directory
        // that is not empty.
        Files.delete(root.resolve("upd/pos07.apk"));
        Files.delete(root.resolve("upd"));
        Files.delete(root);
    }

    private Object call(String method, String code, int port, long timeoutMs) throws Exception {
        // A new MainActivity is built for each call. DATA is 60 characters: 31 spaces, the
        // 4-character code at offsets 31..34, then 25 spaces.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String json = new JSONObject().put("COMMAND", "U1").put("HOST_IP", "127.0.0.1").put("HOST_PORT", port)
                .put("DATA", " ".repeat(31) + code + " ".repeat(25)).toString();
        // The JSON is passed as plain text, not Base64.
        return FlutterHost.call(main, method, json, timeoutMs);
    }

    private Intent started(String action) {
        Intent intent;
        // Drains the started-activity queue and skips other actions. Skipped and matched intents
        // are consumed, so a second search for the same action returns null.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void ucDownloadsTheApkAndStartsItsInstall() throws Exception {
        // UC answers the channel with an empty string, and the TMS server must have seen code
        // UC10.
        assertEquals("", call("UC", "UC10", tms.port(), 60000));
        assertEquals("UC10", tms.lastCode);
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        Intent install = started(Intent.ACTION_VIEW);
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The mask checks only that the read grant is among the intent's flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI maps the APK's canonical path under the provider's root entry.
        assertEquals("content://" + app.getPackageName() + ".fileprovider/root" + local.getCanonicalPath(),
                install.getData().toString());
    }

    @Test
    public void ucOnTheDaemonProductHandsTheApkToTheDaemon() throws Exception {
        Settings.set("persist.sys.nicefactory", "yes");
        DeviceDaemon daemon = DeviceDaemon.start();
        try {
            assertEquals("", call("UC", "UC10", tms.port(), 60000));
            assertEquals("TCP127.0.0.1/" + tms.port(), new String(daemon.await(r -> r.type.equals("UC"), 1000).extra));
            assertEquals(local.getPath(), daemon.await(r -> r.type.equals("UI"), 1000).text);
        } finally {
            daemon.close();
        }
        // The APK is still downloaded locally, but no view intent is started, because the daemon
        // installs it.
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        assertEquals(null, started(Intent.ACTION_VIEW));
    }

    @Test
    public void ucOnNtp10SendsTheSilentInstallBroadcast() throws Exception {
        // This firmware version makes UC send the REQUEST_INSTALL broadcast with the file path
        // instead of starting a view intent.
        Settings.set("ro.fota.version", "NTP-10_1.0");
        assertEquals("", call("UC", "UC10", tms.port(), 60000));
        Intent install = shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> "com.update.apk.REQUEST_INSTALL".equals(sent.getAction())).findFirst().get();
        assertEquals(local.getPath(), install.getStringExtra("file_path"));
        assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void ucOnNtp10LeavesTheApkReadableButNotWritableByOthers() throws Exception {
        Settings.set("ro.fota.version", "NTP-10_1.0");
        assertEquals("", call("UC", "UC10", tms.port(), 60000));
        // Others must not be able to write the file, its directory or that directory's parent,
        // while the file itself must be readable by others.
        for (Path path : List.of(local.toPath(), local.toPath().getParent(), local.toPath().getParent().getParent())) {
            assertFalse(path.toString(), Files.getPosixFilePermissions(path).contains(PosixFilePermission.OTHERS_WRITE));
        }
        assertTrue(Files.getPosixFilePermissions(local.toPath()).contains(PosixFilePermission.OTHERS_READ));
    }

    @Test
    public void ucOnAListedModelDownloadsNoApkNotMarked99() throws Exception {
        // With model T20 no APK may be written. The loop idles the main looper for up to about 5 s
        // so that a late download would still show up before the check.
        ShadowBuild.setModel("T20");
        assertEquals("", call("UC", "UC10", tms.port(), 30000));
        for (int i = 0; i < 50 && !local.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100L);
        }
        assertFalse(local.exists());
    }

    @Test
    public void ucWithTmsDownShowsTheNetworkErrorAndAnswers() throws Exception {
        int dead;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        assertEquals("", call("UC", "UC10", dead, 30000));
        // The error shows in the latest dialog's commentVerify view, while the channel still
        // answers empty.
        TextView verify = ShadowDialog.getLatestDialog().findViewById(R.id.commentVerify);
        assertEquals("NETWORK 연결 오류\nNETWORK상태를 확인 해 주세요.", verify.getText().toString());
        assertFalse(local.exists());
    }

    @Test
    public void ucClosesWithoutDownloadOnRefusedLoginOrTmsRefusal() throws Exception {
        // A wrong SFTP password, and then a code other than UC10, must each end with no file and
        // no install intent.
        Settings.set("tms.uc.password", "wrong");
        assertEquals("", call("UC", "UC10", tms.port(), 30000));
        assertEquals("", call("UC", "XX10", tms.port(), 30000));
        assertFalse(local.exists());
        assertEquals(null, started(Intent.ACTION_VIEW));
    }

    @Test
    public void stopButtonCancelsTheDownload() throws Exception {
        // A 60,000,000-byte APK makes the download last long enough to be stopped midway.
        Files.write(root.resolve("upd/pos07.apk"), new byte[60_000_000]);
        Thread clicker = new Thread(() -> {
            try {
                // The thread polls the manager's running flag, then posts the stop click to the
                // main looper, where the dialog's views live.
                while (!ConnectionManager.getInstance().running) {
                    Thread.sleep(5);
                }
                new Handler(Looper.getMainLooper()).post(() ->
                        ShadowDialog.getLatestDialog().findViewById(R.id.stop_button).performClick());
            } catch (InterruptedException e) {
                // test over
            }
        });
        // The thread is a daemon thread and is interrupted after the call, so a clicker still
        // polling cannot keep the JVM alive.
        clicker.setDaemon(true);
        clicker.start();
        assertEquals("", call("UC", "UC10", tms.port(), 60000));
        clicker.interrupt();
        // After stop, running is false, the file is shorter than the full size, and no install is
        // started.
        assertFalse(ConnectionManager.getInstance().running);
        assertTrue(local.length() < 60_000_000);
        assertEquals(null, started(Intent.ACTION_VIEW));
    }

    @Test
    public void scSendsTheShutdownIntentAndRebootCommandTheReboot() throws Exception {
        try {
            // SC gives no answer, so the 3000 ms wait ends in an AssertionError that is expected.
            call("SC", "", 0, 3000);
        } catch (AssertionError noAnswer) {
            // SC never answers: the terminal goes down
        }
        Intent shutdown = started("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        assertNotNull(shutdown);
        // The default of true means this passes only when the extra is present and false.
        assertFalse(shutdown.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
        // Building AppDownloadActivity with SYS_COMMAND "REBOOT" must start the reboot intent.
        Robolectric.buildActivity(AppDownloadActivity.class, new Intent().putExtra("SYS_COMMAND", "REBOOT")).setup();
        assertNotNull(started("android.intent.action.REBOOT"));
    }
}
