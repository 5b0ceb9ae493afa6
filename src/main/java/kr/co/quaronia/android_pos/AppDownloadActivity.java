/*
 * Runs an app upgrade behind a non-cancelable progress dialog. It asks a TMS host over TCP for
 * download details, using a 16-byte key from the host and the native seedEncData/seedDecData
 * routines, then fetches an APK over SFTP and installs it by one of three routes. onCreate reads
 * intent extras, may handle a reboot or shutdown command, and otherwise starts three worker
 * threads that share state through fields. The first does the TMS exchange and opens the SFTP
 * session; the other two poll the volatile downloadStarted flag, which startDownload sets on the
 * UI thread, then report progress and install, or show an install notice. The upgrade paths end in
 * exitUpgrade, which closes the session and finishes with a RESULT_OK "result" extra.
 */
package kr.co.quaronia.android_pos;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Objects;

import kr.co.quaronia.android_pos.transaction.hostTran.TcpSocket;

import util.AppLogger;

import app.storage.HostMessage;

import ssh.ConnectionManager;
import ssh.SshConnect;

import app.uds.UdsSession;
import app.uds.UdsSocket;

import kotlin.text.Charsets;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

import kotlin.collections.ArraysKt;

public final class AppDownloadActivity extends AppCompatActivity {

    /**
     * Dialog built in onCreate from activity_kotlin_sub; every view field below is looked up
     * inside it, not in the activity's own content view.
     */
    public AlertDialog alertDialog;
    public TextView commentText;
    /**
     * Assigned from worker threads by findViewById, but only written to inside runOnUiThread
     * callbacks.
     */
    public TextView commentVerify;
    /**
     * Set to true on the UI thread by startDownload once the SFTP transfer has been requested; the
     * progress and notice threads spin on it every 100 ms, so it is volatile to make the write
     * visible to them.
     */
    public volatile boolean downloadStarted;
    public String ipAddr;
    public int portNo;

    /**
     * Raw TMS request from the "Data" extra; an empty array is stored when the extra is absent.
     * The same bytes are reused as the payload of sendFirmwareUpgrade.
     */
    public byte[] downReqData;

    /**
     * Holds the "Product" extra through String.valueOf, so a missing extra becomes the text
     * "null". Only the exact value "yes" turns on the UDS firmware and download messages.
     */
    public String niceProduct;

    public ProgressBar progressBar;
    public ProgressBar progressCycle;
    public LinearLayout progressBarInfo;
    public LinearLayout linearLayoutVerify;
    /**
     * Set by the stop button; the progress thread reads it after its loop to choose the cancelled
     * path over the success path.
     */
    public boolean sftpCancelled;
    /**
     * Created in connectSftpAndPrepare; the worker threads read getProgress, finished and getState
     * from it while the transfer runs.
     */
    public SshConnect sshConnect;

    public final String logTag = "AppDownloadActivity";

    /**
     * One socket used for the whole TMS exchange in requestTmsData, which closes it on every path
     * after a successful connect.
     */
    public TcpSocket tcpSocket = new TcpSocket();

    /**
     * Base directory chosen in onCreate by device model; downloads land in its "/files/"
     * subdirectory, and each install route rebuilds that same path.
     */
    public String downloadDir = "";

    /**
     * Remote directory and file name, split from the host's remote path in connectSftpAndPrepare.
     * They stay empty if that path has no '/'.
     */
    public String remoteDir = "";

    public String apkName = "";

    /**
     * Native counterpart of seedEncData, taking the key and its length and then the data and its
     * length. Provided by the USBSerial_jni library loaded in the constructor.
     */
    private final native byte[] seedDecData(byte[] keyData, int len, byte[] tmsReqData, int nLen);

    private final native byte[] seedEncData(byte[] keyData, int len, byte[] tmsReqData, int nLen);

    /**
     * The native library must be loaded before requestTmsData calls either native method; loading
     * in the constructor ensures that happens before onCreate.
     */
    public AppDownloadActivity() {
        System.loadLibrary("USBSerial_jni");
    }

    public final String getIpAddr() {
        return this.ipAddr;
    }

    public final void setIpAddr(String str) {
        this.ipAddr = str;
    }

    public final int getPortNo() {
        return this.portNo;
    }

    public final byte[] getDownReqData() {
        return this.downReqData;
    }

    public final void setDownReqData(byte[] bArr) {
        this.downReqData = bArr;
    }

    public final String getNiceProduct() {
        return this.niceProduct;
    }

    public final void setNiceProduct(String str) {
        this.niceProduct = str;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shown only inside the dialog; the activity itself never calls
        // setContentView.
        View view = getLayoutInflater().inflate(kr.co.quaronia.android_pos.R.layout.activity_kotlin_sub, null);
        this.alertDialog = new AlertDialog.Builder(this).setView(view).create();
        Window window = this.alertDialog.getWindow();
        if (window != null) {
            // Zero dim and a transparent background (ColorDrawable(0)) keep the screen behind the
            // dialog unchanged; feature 1 is Window.FEATURE_NO_TITLE.
            window.setDimAmount(0.0f);
        }
        Window window2 = this.alertDialog.getWindow();
        if (window2 != null) {
            window2.setBackgroundDrawable(new ColorDrawable(0));
        }
        this.alertDialog.requestWindowFeature(1);
        // The dialog must be shown before the findViewById calls below, because AlertDialog only
        // resolves its views once it has been created on show.
        this.alertDialog.show();
        this.commentText = (TextView) this.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.commentText);
        this.commentText.setText("서버 연결중....");
        this.progressBar = (ProgressBar) this.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.progressId);
        this.progressCycle = (ProgressBar) this.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.progressBarCycle);
        this.progressBarInfo = (LinearLayout) this.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.LinearLayoutInfo);
        this.linearLayoutVerify = (LinearLayout) this.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.LinearLayoutVerify);
        // Visibility 8 is View.GONE and 0 is View.VISIBLE: the verify panel with its text starts
        // visible, and the progress bar and size info stay hidden until the first progress update.
        this.progressBar.setVisibility(8);
        this.progressBarInfo.setVisibility(8);
        // Back presses cannot close the dialog; the stop button is the only user exit.
        this.alertDialog.setCancelable(false);
        Button button = (Button) this.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.stop_button);
        if (button != null) {
            AppDownloadActivity activity = this;
            button.setOnClickListener(clicked -> onStopClicked(activity, clicked));
        }
        this.linearLayoutVerify.setVisibility(0);
        this.progressBar.setVisibility(8);
        this.progressBarInfo.setVisibility(8);
        // String.valueOf turns an absent IPADDR extra into the text "null" rather than a null
        // reference.
        setIpAddr(String.valueOf(getIntent().getStringExtra("IPADDR")));
        // A missing PortNo extra gives port 0.
        this.portNo = getIntent().getIntExtra("PortNo", 0);
        byte[] byteArrayExtra = getIntent().getByteArrayExtra("Data");
        if (byteArrayExtra == null) {
            byteArrayExtra = new byte[0];
        }
        setDownReqData(byteArrayExtra);
        setNiceProduct(String.valueOf(getIntent().getStringExtra("Product")));
        // A REBOOT or SHUTDOWN system command returns before any worker thread starts, so no TMS
        // or SFTP work happens for that launch. Any other value falls through to the normal
        // upgrade.
        String stringExtra = getIntent().getStringExtra("SYS_COMMAND");
        if (stringExtra != null) {
            Log.e("TABLEORDER", "systemCommand");
            if (stringExtra.equals("REBOOT")) {
                rebootSystem();
                return;
            } else if (stringExtra.equals("SHUTDOWN")) {
                shutdownSystem();
                return;
            }
        }
        final View decorView = getWindow().getDecorView();
        // Each time the system bars change visibility, hideSystemUi hides them again.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> hideSystemUi(decorView, visibility));
        // Devices whose model contains "R10D" download under the app's external data path; all
        // others use the internal data path. Both are keyed by package name.
        if (Build.MODEL.contains("R10D")) {
            this.downloadDir = "/storage/emulated/0/Android/data/" + getPackageName();
        } else {
            this.downloadDir = "/data/user/0/" + getPackageName();
        }
        AppLogger.Companion.log(this.logTag + "=>APP UPGRADE START\n");
        // Kotlin's thread(start = true, isDaemon = false, no class loader, no name, priority -1
        // meaning unchanged) starts the block at once. This first worker does the TMS request and
        // opens the SFTP session.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                AppDownloadActivity activity = AppDownloadActivity.this;
                try {
                    if (activity.getIpAddr() == null) {
                        activity.exitUpgrade();
                    }
                    Pair<Boolean, byte[]> tmsResult = activity.requestTmsData(activity.getIpAddr(), activity.getPortNo(), activity.getDownReqData());
                    Log.e(activity.logTag, "apk returnData: " + tmsResult.getFirst().booleanValue() + ", " + tmsResult.getSecond() + "\n" + new String(activity.getDownReqData(), Charsets.UTF_8));
                    boolean received = tmsResult.getFirst();
                    if (received) {
                        HostMessage hostMessage = new HostMessage();
                        // The decrypted TMS reply is parsed into tagged fields; A63 carries the
                        // response code, and "0000" is the only value that goes on to SFTP.
                        hostMessage.parseHostData(tmsResult.getSecond());
                        String valueByTag = hostMessage.getValueByTag("A63");
                        Log.e(activity.logTag, "apk download responseCode: " + valueByTag);
                        if ("0000".equals(valueByTag)) {
                            String valueByTag2 = hostMessage.getValueByTag("D80");
                            String valueByTag3 = hostMessage.getValueByTag("D81");
                            String valueByTag4 = hostMessage.getValueByTag("D82");
                            String valueByTag5 = hostMessage.getValueByTag("D83");
                            AppLogger.Companion.log(activity.logTag + "=>SFTP START\n");
                            // The two characters before ".apk" act as a suffix check: for
                            // "pos_1_99.apk", indexOf returns 8 and substring(6, 8) gives "99". On
                            // the listed models, any other suffix ends the upgrade without
                            // downloading.
                            int apkIndex = valueByTag5.indexOf(".apk");
                            String substring = valueByTag5.substring(apkIndex - 2, apkIndex);
                            if (Build.MODEL.contains("T10") || Build.MODEL.contains("T20") || Build.MODEL.contains("P20") || Build.MODEL.contains("X40L") || Build.MODEL.contains("torder")) {
                                if (!"99".equals(substring)) {
                                    activity.exitUpgrade();
                                    return Unit.INSTANCE;
                                }
                            }
                            // Arguments in order: D81 as user, D82 as password, D83 as remote
                            // path, and D80 as the packed server address and port.
                            activity.connectSftpAndPrepare(valueByTag3, valueByTag4, valueByTag5, valueByTag2);
                            AppLogger.Companion.log(activity.logTag + "=>SFTP END\n");
                        } else {
                            AppLogger.Companion.log(activity.logTag + "=>TMS RESPONSE CODE=" + valueByTag + "\n");
                            // For a non-zero response code with product "yes", the request is
                            // still forwarded over UDS before leaving.
                            activity.sendFirmwareUpgrade(activity.getNiceProduct(), activity.getPortNo(), activity.getIpAddr(), activity.getDownReqData());
                            activity.exitUpgrade();
                        }
                    } else {
                        // A failed TMS exchange shows the network error on the UI thread and
                        // leaves it visible for 3 seconds before closing.
                        activity.commentVerify = (TextView) activity.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.commentVerify);
                        activity.runOnUiThread(() -> showNetworkError(activity));
                        Thread.sleep(3000L);
                        activity.exitUpgrade();
                    }
                } catch (InterruptedException | IOException e) {
                    // Checked exceptions escape the Function0 block unchanged through rethrow and
                    // end this worker thread.
                    throw rethrow(e);
                }
                return Unit.INSTANCE;
            }
        });
        // This second worker monitors the transfer. It waits until startDownload has run, or
        // returns if the activity is already finishing first.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                AppDownloadActivity activity = AppDownloadActivity.this;
                try {
                    while (!activity.downloadStarted) {
                        if (activity.isFinishing()) {
                            return Unit.INSTANCE;
                        }
                        Thread.sleep(100L);
                    }
                    activity.progressBar.setIndeterminate(false);
                    while (true) {
                        // getProgress returns three values: index 0 is formatted below as bytes
                        // received, index 1 as total size, and index 2 is passed to the progress
                        // bar.
                        int[] progress = activity.sshConnect.getProgress();
                        activity.progressBar.setProgress(progress[2]);
                        // Total size is shown in megabytes with one decimal, by truncation:
                        // 12,345,678 gives 12 and 3, so "12.3M".
                        String str = progress[1] / 1000000 + "." + progress[1] % 1000000 / 100000 + "M";
                        // Received bytes go to the largest fitting unit: 2,500,000 gives "2.5M",
                        // 2,500 gives "2.5K", and 800 gives "800B".
                        String str2 = progress[0] > 1000000 ? progress[0] / 1000000 + "." + progress[0] % 1000000 / 100000 + "M"
                                : progress[0] > 1000 ? progress[0] / 1000 + "." + progress[0] % 1000 / 100 + "K" : progress[0] + "B";
                        // No update is posted until some bytes have arrived, so the connecting
                        // panel stays visible until then.
                        if (progress[0] > 0) {
                            activity.runOnUiThread(() -> showDownloadProgress(activity, str2, str));
                        }
                        Thread.sleep(100L);
                        // The loop stops on a finished transfer or a finishing activity; either
                        // ends it on this check.
                        if (activity.sshConnect.finished || activity.isFinishing()) {
                            break;
                        }
                        // A FALSE state marks a failed session. After exitUpgrade finishes the
                        // activity, isFinishing ends the loop on the next pass.
                        if (Objects.equals(activity.sshConnect.getState(), Boolean.FALSE)) {
                            if (ConnectionManager.getInstance().running) {
                                ConnectionManager.getInstance().stop();
                            }
                            if (activity.sshConnect.isConnected()) {
                                activity.sshConnect.disconnect();
                            }
                            AppLogger.Companion.log(activity.logTag + "=>SFTP FAIL\n");
                            activity.exitUpgrade();
                        }
                    }
                    // A cancel is checked before finished, so pressing stop is reported as a
                    // failure even if the transfer had already completed.
                    if (activity.sftpCancelled) {
                        Log.e(activity.logTag, "=>SFTP sftpCancel");
                        AppLogger.Companion.log(activity.logTag + "=>SFTP FAIL\n");
                        activity.exitUpgrade();
                    } else if (activity.sshConnect.finished) {
                        AppLogger.Companion.log(activity.logTag + "=>SFTP SUCCESS\n");
                        // The one-second pause comes before the session is torn down and an
                        // install route is chosen.
                        Thread.sleep(1000L);
                        if (ConnectionManager.getInstance().running) {
                            ConnectionManager.getInstance().stop();
                        }
                        if (activity.sshConnect.isConnected()) {
                            activity.sshConnect.disconnect();
                        }
                        String osVersion;
                        try {
                            // The ro.fota.version system property picks the install route; if it
                            // cannot be read, the empty string falls through to the other two
                            // routes.
                            Process process = Runtime.getRuntime().exec("getprop " + "ro.fota.version");
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            osVersion = Objects.requireNonNull(bufferedReader.readLine(), "osRes.readLine() must not be null");
                            process.destroy();
                        } catch (Exception e) {
                            AppLogger.Companion.log(activity.logTag + "=>FETCH OS RESOURCE " + e.getMessage());
                            osVersion = "";
                        }
                        Log.e(activity.logTag, "install product:" + activity.getNiceProduct());
                        Log.e(activity.logTag, "install model:" + osVersion);
                        Log.e(activity.logTag, "download apk directory:" + activity.downloadDir);
                        Log.e(activity.logTag, "download apk name" + activity.apkName);
                        if (osVersion.contains("NTP-10")) {
                            // On devices whose OS version contains "NTP-10", the download
                            // directory, its files folder and the APK get mode 755 before the
                            // silent-install broadcast.
                            Runtime.getRuntime().exec(new String[]{"chmod", "755", activity.downloadDir, activity.downloadDir + "/files", activity.downloadDir + "/files/" + activity.apkName});
                            Log.e("DOWNLAOD", "chmod 755 ON");
                            AppLogger.Companion.log(activity.logTag + "=>APP UPGRADE END APP INSTALL [PACKGE NAME] " + activity.apkName + "\n");
                            activity.silentInstall(activity.apkName);
                            Thread.sleep(2000L);
                            activity.exitUpgrade();
                        } else if ("yes".equals(activity.getNiceProduct())) {
                            activity.sendFirmwareUpgrade(activity.getNiceProduct(), activity.getPortNo(), activity.getIpAddr(), activity.getDownReqData());
                            activity.sendDownloadRequest(activity.apkName);
                            Thread.sleep(2000L);
                        } else {
                            activity.installApkManually(activity.apkName);
                        }
                    }
                    // Reached on every path out of the loop, including the cancelled and failed
                    // ones; repeated exitUpgrade calls stop at its isFinishing check.
                    activity.exitUpgrade();
                } catch (InterruptedException | IOException e) {
                    throw rethrow(e);
                }
                return Unit.INSTANCE;
            }
        });
        // This third worker only waits for the transfer to finish, then swaps the progress display
        // for the post-install notice.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                AppDownloadActivity activity = AppDownloadActivity.this;
                try {
                    activity.commentVerify = (TextView) activity.alertDialog.findViewById(kr.co.quaronia.android_pos.R.id.commentVerify);
                    while (!activity.downloadStarted) {
                        if (activity.isFinishing()) {
                            return Unit.INSTANCE;
                        }
                        Thread.sleep(100L);
                    }
                    // If the activity finishes before the transfer does, the notice is skipped.
                    while (!activity.sshConnect.finished && !activity.isFinishing()) {
                        Thread.sleep(100L);
                    }
                    if (activity.sshConnect.finished) {
                        activity.runOnUiThread(() -> showInstallNotice(activity));
                    }
                } catch (InterruptedException e) {
                    throw rethrow(e);
                }
                return Unit.INSTANCE;
            }
        });
    }

    private static void showNetworkError(AppDownloadActivity appDownloadActivity) {
        appDownloadActivity.commentVerify.setText("NETWORK 연결 오류\nNETWORK상태를 확인 해 주세요.");
        // -65536 is 0xFFFF0000, opaque red, and unit 2 is TypedValue.COMPLEX_UNIT_SP. The spinner
        // is hidden so only the error text remains.
        appDownloadActivity.commentVerify.setTextColor(-65536);
        appDownloadActivity.commentVerify.setTextSize(2, 30.0f);
        appDownloadActivity.progressCycle.setVisibility(8);
    }

    private static void showDownloadProgress(AppDownloadActivity appDownloadActivity, String currentSize, String totalSize) {
        // Shown as "received / total", for example "2.5K / 12.3M", replacing the verify panel with
        // the bar and size info.
        appDownloadActivity.commentText.setText(currentSize + " / " + totalSize);
        appDownloadActivity.linearLayoutVerify.setVisibility(8);
        appDownloadActivity.progressBar.setVisibility(0);
        appDownloadActivity.progressBarInfo.setVisibility(0);
    }

    /**
     * Restores the verify panel and hides the download progress once the transfer is complete.
     */
    private static void showInstallNotice(AppDownloadActivity appDownloadActivity) {
        appDownloadActivity.linearLayoutVerify.setVisibility(0);
        appDownloadActivity.commentVerify.setText("앱 설치 후 다시 실행됩니다.");
        appDownloadActivity.progressBar.setVisibility(8);
        appDownloadActivity.progressBarInfo.setVisibility(8);
    }

    /**
     * Stop-button handler. It flags the cancel first, so the progress thread takes the failure
     * path, then forwards the request over UDS when the product is "yes".
     */
    public static final void onStopClicked(AppDownloadActivity appDownloadActivity, View view) {
        Intent intent;
        appDownloadActivity.sftpCancelled = true;
        Log.e(appDownloadActivity.logTag, "onButtonClicked, " + appDownloadActivity.getNiceProduct());
        appDownloadActivity.sendFirmwareUpgrade(appDownloadActivity.getNiceProduct(), appDownloadActivity.portNo, appDownloadActivity.getIpAddr(), appDownloadActivity.getDownReqData());
        try {
            // Only the connection manager is stopped here; exitUpgrade in the finally block still
            // disconnects the session and finishes the activity, even if this step throws.
            if (appDownloadActivity.sshConnect.isConnected()) {
                ConnectionManager.getInstance().stop();
            }
            appDownloadActivity.alertDialog.dismiss();
        } catch (Exception e) {
            Log.e(appDownloadActivity.logTag, "cSSHconnect.isConnect() Err=" + e.getMessage());
        } finally {
            intent = new Intent();
            intent.putExtra("result", "OK");
            // -1 is Activity.RESULT_OK; a stop and a normal exit return the same result to the
            // caller.
            appDownloadActivity.setResult(-1, intent);
            appDownloadActivity.exitUpgrade();
        }
    }

    public static final void hideSystemUi(View view, int i) {
        // The flags 4098 combine View.SYSTEM_UI_FLAG_HIDE_NAVIGATION (2) and
        // SYSTEM_UI_FLAG_IMMERSIVE (4096); the visibility passed in is ignored.
        view.setSystemUiVisibility(4098);
    }

    /**
     * Does nothing unless nProduct is exactly "yes". Otherwise it sends a "UC" command over a new
     * UdsSession and closes that session's socket.
     */
    public final void sendFirmwareUpgrade(String nProduct, int nPortNo, String nIPBuffer, byte[] nSendBuffer) {
        AppLogger.Companion.log(this.logTag + "=>NativeFWUpgrade\n");
        String str = nProduct;
        if ("yes".equals(str)) {
            UdsSession udsSession = new UdsSession(5101, 5200);
            String str2 = "TCP" + nIPBuffer + '/' + nPortNo;
            byte[] bytes = "2".getBytes(Charsets.UTF_8);
            // The command payload is the byte for "2" followed by the whole original TMS request.
            byte[] command = ArraysKt.plus(bytes, nSendBuffer);
            AppLogger.Companion.log(this.logTag + "=>NativeFWUpgrade : " + udsSession + ", " + str2 + ", " + command);
            byte[] bytes2 = str2.getBytes(Charsets.UTF_8);
            udsSession.sendCommand("0000", "UC", command, bytes2);
            udsSession.getSocket().closeSocket();
        }
    }

    /**
     * Waits one second, then sends an explicit broadcast to the package installer's
     * SilentInstallReceiver with the full APK path as "file_path".
     */
    public final void silentInstall(String pathInfo) throws InterruptedException {
        Thread.sleep(1000L);
        Intent intent = new Intent();
        intent.setAction("com.update.apk.REQUEST_INSTALL");
        intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.SilentInstallReceiver"));
        intent.putExtra("file_path", this.downloadDir + "/files/" + pathInfo);
        sendBroadcast(intent);
    }

    /**
     * Opens the SSH session and, if it is connected after a one-second wait, splits the remote
     * path and posts startDownload to the UI thread. On a failed connect it calls exitUpgrade, so
     * downloadStarted stays false.
     */
    public final void connectSftpAndPrepare(String user, String password, String remotePath, String serverInfo) throws InterruptedException {
        // serverInfo: four zero-padded 3-digit address octets followed by the port number
        String str = "" + serverInfo.substring(0, 3) + '.' + serverInfo.substring(3, 6) + '.';
        String str2 = str + serverInfo.substring(6, 9) + '.' + serverInfo.substring(9, 12);
        String substring = serverInfo.substring(12, serverInfo.length());
        this.sshConnect = new SshConnect(this);
        this.sshConnect.connect(user, str2, password, Integer.parseInt(substring));
        Thread.sleep(1000L);
        if (!this.sshConnect.isConnected()) {
            AppLogger.Companion.log(this.logTag + "=>SFTP SERVER  CONNECT ERROR\n");
            exitUpgrade();
            return;
        }
        // Scans from the end for the last '/': "/apps/pos/a.apk" gives remoteDir "/apps/pos" and
        // apkName "a.apk".
        for (int length = remotePath.length() - 1; length > -1; length--) {
            if (remotePath.charAt(length) == '/') {
                this.remoteDir = remotePath.substring(0, length);
                this.apkName = remotePath.substring(length + 1, remotePath.length());
                break;
            }
        }
        AppDownloadActivity activity = this;
        runOnUiThread(() -> startDownload(activity));
    }

    /**
     * Runs on the UI thread. It sets downloadStarted only after download has been called on a
     * connected session, which releases the two waiting worker threads.
     */
    public static final void startDownload(AppDownloadActivity appDownloadActivity) {
        if (appDownloadActivity.sshConnect.isConnected()) {
            appDownloadActivity.commentText.setText("다운로드중");
            appDownloadActivity.sshConnect.download(appDownloadActivity.apkName, appDownloadActivity.remoteDir, appDownloadActivity.downloadDir + "/files/");
            appDownloadActivity.downloadStarted = true;
        }
    }

    /**
     * Common exit for every upgrade path and thread. After a one-second pause it closes the SSH
     * session and connection manager, logging any error instead of stopping. It always sets
     * RESULT_OK, and dismisses and finishes only if the activity is not already finishing.
     */
    public final void exitUpgrade() {
        try {
            Thread.sleep(1000L);
            try {
                if (this.sshConnect.isConnected()) {
                    this.sshConnect.disconnect();
                }
                if (ConnectionManager.getInstance().running) {
                    ConnectionManager.getInstance().stop();
                }
            } catch (Exception e) {
                Log.e(this.logTag, "Exit Error=" + e.getMessage());
            }
            Intent intent = new Intent();
            intent.putExtra("result", "OK");
            setResult(-1, intent);
            // This check makes repeated calls from several threads harmless, since later calls
            // still set the result but skip the dismiss and finish.
            if (isFinishing()) {
                return;
            }
            if (this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }
            try {
                finish();
            } catch (Exception e2) {
                Log.e("FINISH", "aa=" + e2.getMessage());
            }
        } catch (InterruptedException th) {
            throw rethrow(th);
        }
    }

    /**
     * Runs the TMS exchange on the calling thread and returns (true, decrypted reply) on success.
     * It returns (false, empty bytes) on a failed connect, a key message not exactly 17 bytes
     * long, a reply under 4 bytes, or a length mismatch.
     */
    public final Pair<Boolean, byte[]> requestTmsData(final String strTmsDestUrl, final int nPort, final byte[] tmsReqData) throws IOException {
        if (this.tcpSocket.connectTcp(strTmsDestUrl, nPort) < 0) {
            AppLogger.Companion.log(this.logTag + "=>TMS TCP NOT CONNECTED\n");
            byte[] bytes2 = "".getBytes(Charsets.UTF_8);
            return new Pair<>(false, bytes2);
        }
        AppLogger.Companion.log(this.logTag + "=>TMS TCP CONNECT OK " + strTmsDestUrl + " " + nPort + "\n");
        Pair<Integer, byte[]> receiveData = this.tcpSocket.receiveData("TMSDATA");
        byte[] bArr = new byte[16];
        // The 17-byte message yields the 16-byte key from bytes 1 to 16; byte 0 is skipped.
        if (receiveData.getSecond().length == 17) {
            System.arraycopy(receiveData.getSecond(), 1, bArr, 0, 16);
            final byte[] seedEncData = seedEncData(bArr, 16, tmsReqData, tmsReqData.length);
            Log.i("TABLEORDER", "getDownloadInfo " + seedEncData + ", " + tmsReqData);
            // The encrypted request is framed with its length as four decimal digits: 48 bytes are
            // sent as "0048" followed by the data.
            String format = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(seedEncData.length)}, 1));
            byte[] bytes3 = format.getBytes(Charsets.UTF_8);
            this.tcpSocket.sendData(ArraysKt.plus(bytes3, seedEncData));
            Pair<Integer, byte[]> receiveData2 = this.tcpSocket.receiveData("TMSDATA");
            this.tcpSocket.closeSocket();
            // The socket is already closed here, so the failure returns below do not close it
            // again.
            if (receiveData2.getFirst() < 4) {
                return new Pair<>(false, "".getBytes(Charsets.UTF_8));
            }
            byte[] bArr2 = new byte[4];
            System.arraycopy(receiveData2.getSecond(), 0, bArr2, 0, 4);
            // The first four bytes are parsed as a decimal length, and the rest must match it
            // exactly: "0032" must be followed by exactly 32 bytes.
            int dataLength = Integer.parseInt(new String(bArr2, Charsets.UTF_8));
            if (receiveData2.getSecond().length - 4 != dataLength) {
                AppLogger.Companion.log(this.logTag + "=>TMS TCP RECV DATA LENGTH ERROR\n");
                return new Pair<>(false, "".getBytes(Charsets.UTF_8));
            }
            final byte[] bArr3 = new byte[dataLength];
            System.arraycopy(receiveData2.getSecond(), 4, bArr3, 0, receiveData2.getSecond().length - 4);
            // The reply is decrypted with the same 16-byte key used for the request.
            final byte[] seedDecData = seedDecData(bArr, 16, bArr3, dataLength);
            Log.i("TABLEORDER", "seedDecData " + seedDecData + ", " + bArr3);
            return new Pair<>(true, seedDecData);
        }
        AppLogger.Companion.log(this.logTag + "=>TMS TCP SEED KET RECV ERROR[SIZE]=16\n");
        this.tcpSocket.closeSocket();
        byte[] bytes = "".getBytes(Charsets.UTF_8);
        return new Pair<>(false, bytes);
    }

    /**
     * Dismisses the dialog and opens the system package installer on the APK through this app's
     * ".fileprovider" authority. The file's URI is built before the finishing check, so a
     * finishing activity skips only the startActivity call.
     */
    public final void installApkManually(String pathInfo) {
        String filesDir = this.downloadDir + "/files/";
        File file = new File(filesDir, pathInfo);
        Log.i(this.logTag, "installApkManually path=" + file);
        this.alertDialog.dismiss();
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // 335544320 is 0x14000000, FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TOP; flag 1
        // added next is FLAG_GRANT_READ_URI_PERMISSION, so the installer can read the file.
        intent.setFlags(335544320);
        intent.addFlags(1);
        startActivity(intent);
    }

    /**
     * Tells the local UDS service where the downloaded APK is. It connects through handshake ports
     * 5102 and 5200, writes one "UI" packet and closes.
     */
    public final void sendDownloadRequest(String filePath) throws IOException {
        Log.e("DOWNLOAD", "GG=" + this.downloadDir);
        String apkPath = this.downloadDir + "/files/" + filePath;
        Log.e("DOWNLOAD", "GG1=" + apkPath);
        UdsSocket udsSocket = new UdsSocket();
        udsSocket.connectAndHandshake(5102, 5200);
        String format = String.format("%04d", Arrays.copyOf(new Object[]{1}, 1));
        String format2 = String.format("%04d", Arrays.copyOf(new Object[]{5102}, 1));
        String format3 = String.format("%04d", Arrays.copyOf(new Object[]{5200}, 1));
        // The header is four-digit fields, giving "0001", "5102" and "5200", followed by "0000UI".
        String header = format + format2 + format3 + "0000UI";
        // The body is one marker byte of value 65 followed by the path bytes, so a 29-character
        // path gives a 30-byte body.
        int bodyLength = apkPath.length() + 1;
        byte[] bArr = new byte[bodyLength];
        bArr[0] = 65;
        byte[] bytes = apkPath.getBytes(Charsets.UTF_8);
        System.arraycopy(bytes, 0, bArr, 1, apkPath.length());
        int packetLength = bodyLength + 4;
        byte[] bArr2 = new byte[packetLength];
        // 4-byte little-endian length prefix
        for (int i = 0; i < 4; i++) {
            // A 30-byte body gives the prefix bytes 30, 0, 0, 0, followed by the body, for 34
            // bytes in total.
            bArr2[i + 0] = (byte) (bodyLength >> (i * 8));
        }
        System.arraycopy(bArr, 0, bArr2, 4, bodyLength);
        udsSocket.writePacket(header, bArr2, packetLength);
        udsSocket.closeSocket();
    }

    /**
     * Starts the system reboot activity with confirmation turned off; 268435456 is
     * FLAG_ACTIVITY_NEW_TASK. The dialog stays up and exitUpgrade is not called.
     */
    public final void rebootSystem() {
        Intent intent = new Intent("android.intent.action.REBOOT");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.addFlags(268435456);
        intent.putExtra("shutdown_mode", "timer");
        startActivity(intent);
    }

    /**
     * Same pattern as rebootSystem, using the internal shutdown-request action, and likewise
     * leaves the dialog and activity in place.
     */
    public final void shutdownSystem() {
        Log.e("TABLEORDER", "shutdownSystem");
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        intent.addFlags(268435456);
        intent.putExtra("shutdown_mode", "timer");
        startActivity(intent);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates unchanged.
        // Callers write throw rethrow(e) so the compiler treats that point as the end of the
        // block.
        throw (T) thrown;
    }
}
