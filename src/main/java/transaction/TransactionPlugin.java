/*
 * Routes Flutter method-channel calls, keyed by two-letter codes, to a card-reader device
 * controller, host TCP exchanges, local printer and display sockets, and activity launches,
 * answering through MethodChannel.Result mostly from BackgroundTask threads. Construction with a
 * non-null DisplayManager runs initialize, which picks the device transport from a system
 * property, prepares the R_TRAN database and starts the loop that resends stored host requests. An
 * HC request whose host reply is not received is saved to that database, and runRTranLoop later
 * rewrites its command field, appends a fresh MAC and resends it. The static volatile fields
 * transactionState, printState and writeSettingsState are written through the static setters or
 * Companion and polled by waiting threads, while dcBusy keeps device commands from overlapping.
 */
package transaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import kr.co.quaronia.android_pos.AppDownloadActivity;
import kr.co.quaronia.android_pos.CBackPresention;
import kr.co.quaronia.android_pos.PortManager;
import kr.co.quaronia.android_pos.transaction.hostTran.MerchantInfoDownLoad;
import kr.co.quaronia.android_pos.transaction.hostTran.TcpSocket;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import nh.m_2;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.DatabaseHelper;
import app.storage.HostMessage;

import app.cardreader.DeviceController;
import app.cardreader.PosInitializer;

import app.uds.UdsSession;

import usb.comm.UsbCommManager;

import util.BackgroundTask;
import util.AppLogger;
import util.Crypto;
import util.ServiceStarter;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.ArraysKt;

import androidx.core.app.ActivityCompat;

/** TransactionPlugin */
public final class TransactionPlugin
implements MethodChannel.MethodCallHandler,
EventChannel.StreamHandler {
    /**
     * Set to true by processDcRequest before a device command and cleared in handleDcRequest's
     * finally block. The DC case polls the device and processDcRequest sleeps while it is set. It
     * is volatile so those threads see each other's writes.
     */
    public volatile boolean dcBusy;
    public DeviceController dcProc;
    /**
     * Holds host requests whose reply never arrived. runRTranLoop reads every record from it on
     * each pass and deletes the ones the host has answered.
     */
    public DatabaseHelper rTranDb;
    public String tag = "TransactionPlugin";
    public Context context;
    public Activity activity;
    public DisplayManager displayManager;
    public CBackPresention cBackPresention;
    /**
     * Shared socket for HC requests. Its connected flag also acts as a cancel marker: a cancel
     * packet sets it to true, and a background HC task replies to Flutter only while it is false.
     */
    public TcpSocket posClient;
    /**
     * Time of the previous DC call, used to keep device calls at least 200 ms apart.
     */
    public long lastCallTime;
    /**
     * Filled from a system property in initialize. The value "yes" selects the socket-based device
     * controller and the customer display. It is also passed to AppDownloadActivity as the
     * "Product" extra.
     */
    public String product = "";
    public MessageCodec codec = new MessageCodec();
    /**
     * Set by onListen and cleared by onCancel, so it is null whenever no Dart listener is
     * attached.
     */
    public static EventChannel.EventSink eventSink;
    /**
     * Raw last response of the device controller, copied after each DC request that returned a
     * non-empty result.
     */
    public static String dcResult = "";
    /**
     * startAppDownload sets this to "start", and startAppDownloadResult polls it once a second
     * until its check against "end" passes.
     */
    public static volatile String transactionState = "";
    public static String serial = "";
    public static String firmwareVersion = "";
    public static String buildDate = "";
    /**
     * The PV case sets this to "start", and openPortManager polls it once a second until its check
     * against "end" passes.
     */
    public static volatile String printState = "";
    /**
     * Polled by startAppDownload while the write-settings screen is open: 2 ends the wait, 1
     * reopens the screen and resets the value to 0, and any other value keeps waiting.
     */
    public static volatile int writeSettingsState = 0;

    public final int port = 100;
    // Storage Permissions
    public final String[] PERMISSIONS_STORAGE = {
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE"
    };

    /**
     * With a null DisplayManager no initialization happens at all. Otherwise it seeds lastCallTime
     * and runs initialize. If the controller reports it is initialized with a connected USB
     * manager but opening the USB devices fails, the process exits.
     */
    public TransactionPlugin(DisplayManager presentation, Context appContext, Activity appActivity) {
        context = appContext;
        activity = appActivity;
        if (presentation != null){
            // Seeding lastCallTime here means the 200 ms spacing of the first DC call is measured
            // from construction.
            lastCallTime = Calendar.getInstance().getTimeInMillis();
            initialize(presentation);
            if (getDcProc().isInitialized() && getDcProc().getUsbManager().isConnected()) {
                if(!getDcProc().getUsbManager().openUsbDevices())
                    System.exit(0);
            }
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d(tag, "onListen");
        // Stored in a static field so the static getter and the Companion can reach the sink
        // without an instance.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        Log.d(tag, "onCancel");
        eventSink = null;
    }

    public static final EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    /**
     * Shared instance of the nested accessor class, built through the marker constructor with a
     * null argument.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Forwards every call to the matching static getter or setter of the outer class, so reading
     * or writing state through it or directly has the same effect. The string setters first pass
     * their argument to m_2.f.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * Constructor that takes a marker, ignores it and delegates to the no-argument
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final EventChannel.EventSink getEventSink() {
            return TransactionPlugin.getEventSink();
        }

        public final String getDcResult() {
            return TransactionPlugin.getDcResult();
        }

        public final String getBuildDate() { return TransactionPlugin.getBuildDate(); }

        public final String getFirmwareVersion() { return TransactionPlugin.getFirmwareVersion(); }

        public final String getSerial() { return TransactionPlugin.getSerial(); }

        public final void setEventSink(EventChannel.EventSink s) {
            TransactionPlugin.setEventSink(s);
        }

        public final void setTransactionState(String s) {
            m_2.f(s, "<set-?>");
            TransactionPlugin.setTransactionState(s);
        }

        public final void setPrintState(String s) {
            m_2.f(s, "<set-?>");
            TransactionPlugin.setPrintState(s);
        }

        public final void setWriteSettingsState(int i) {
            TransactionPlugin.setWriteSettingsState(i);
        }
    }

    /**
     * Dispatches on the method name. A null name, or a code not listed, returns without calling
     * result at all. SC never calls result either. Every other case that starts a BackgroundTask
     * replies from that task once the work finishes.
     */
    @Override
    @SuppressLint("MissingInflatedId")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String decoded;
        m_2.f(call, "call");
        m_2.f(result, "result");
        String ch = call.method;
        Log.e("FFF", "aaa=" + call.method);
        if (ch != null) {
            switch (ch) {
                case "HC": {
                    // HC arguments arrive as Base64 of UTF-8 packet text. The byte array is
                    // overwritten with 0, -1 and then 0 once the String has been built.
                    byte[] buf = Base64.getDecoder().decode(call.arguments.toString());
                    decoded = new String(buf, Charsets.UTF_8);
                    Arrays.fill(buf, (byte) 0);
                    Arrays.fill(buf, (byte) -1);
                    Arrays.fill(buf, (byte) 0);
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[HC]=>KOTLIN]" + decoded + '\n');
                    // Flutter에서 넘어온 데이터 처리
                    Ref.ObjectRef<MessageCodec.PacketData> packetData = new Ref.ObjectRef<>();
                    packetData.element = this.codec.parsePacket(decoded);

                    /* 명령 첫 글자가 C일때 (취소처리) */
                    if (packetData.element.getCommand().charAt(0) == 'C') {
                        this.getPosClient().setConnected(true);
                        byte[] bytes = "CANCLE OK".getBytes(Charsets.UTF_8);
                        m_2.e(bytes, "getBytes(...)");

                        String response = this.codec.encodeMessage(true, bytes, "HC");
                        AppLogger.Companion.log(this.tag + "[onMethodCall KOTLIN=>FLUTTER]" + response + '\n');

                        result.success(response);
                    }else{
                        // Cleared before the new request starts so that its background task will
                        // reply, unless a later cancel sets the flag again.
                        this.getPosClient().setConnected(false);

                        /* HC MAC 처리 */
                        packetData.element.setData(ArraysKt.plus(packetData.element.getData(), Crypto.Companion.calculateMac(packetData.element.getData())));

                        // Network I/O runs off the platform thread. processHostCommand returns the
                        // Base64-encoded reply, and the request bytes are then overwritten with 0,
                        // -1 and 0.
                        new BackgroundTask<>(() -> {
                            String str = processHostCommand(packetData.element.getIp(), packetData.element.getPort(), packetData.element.getData(), call.arguments.toString());
                            Arrays.fill(packetData.element.getData(), (byte)  0);
                            Arrays.fill(packetData.element.getData(), (byte)  -1);
                            Arrays.fill(packetData.element.getData(), (byte)  0);
                            if(!this.getPosClient().getConnected())
                                result.success(str);
                            return Unit.INSTANCE;
                        }).start();
                    }

                    return;
                }
                case "SC": {
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[SC]=>KOTLIN]" + call.arguments + '\n');
                    // Hands "SHUTDOWN" to AppDownloadActivity. This case sends nothing back
                    // through result.
                    this.sendSysCommand("SHUTDOWN");
                    return;
                }
                case "HP": {
                    try {
                        AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[HP]=>KOTLIN]" + call.arguments + '\n');
                        // A parse or startup failure lands in the catch block below, which answers
                        // with a failure-flagged response carrying a fixed error text. The HP
                        // reply is therefore sent either here or by handlePaycoRequest.
                        MessageCodec.PaycoData paycoSendData = this.codec.parsePaycoData(call.arguments.toString());
                        new BackgroundTask<>(() -> handlePaycoRequest(paycoSendData, this, result)).start();
                    } catch (Exception e) {
                        AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[HP]=>KOTLIN] ERROR => " + e.getMessage() + '\n');
                        byte[] bytes = "PAYCO TCP ERROR".getBytes(Charsets.UTF_8);
                        m_2.e(bytes, "getBytes(...)");
                        result.success(this.codec.encodePaycoResponse(false, bytes, "HP"));
                    }
                    return;
                }
                case "PV": {
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[PV]=>KOTLIN]" + call.arguments + '\n');
                    // Set before the activity launches, so openPortManager waits until something
                    // outside this class changes printState.
                    printState = "start";
                    new BackgroundTask<>(() -> openPortManager(this, result)).start();
                    return;
                }

                case "MD": {
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[MD]=>KOTLIN]" + call.arguments + '\n');
                    // Flutter에서 넘어온 데이터 처리
                    Ref.ObjectRef<MessageCodec.PacketData> packetData = new Ref.ObjectRef<>();
                    // Unlike HC and DC, the MD argument is parsed as given, without Base64
                    // decoding, before the MAC is appended.
                    packetData.element = this.codec.parsePacket(call.arguments.toString());


                    packetData.element.setData(ArraysKt.plus(packetData.element.getData(), Crypto.Companion.calculateMac(packetData.element.getData())));

                    new BackgroundTask<>(() -> handleMerchantData(packetData, this, result)).start();
                    return;
                }

                case "DC": {
                    byte[] buf = Base64.getDecoder().decode(call.arguments.toString());
                    decoded = new String(buf, Charsets.UTF_8);
                    Arrays.fill(buf, (byte) 0);
                    Arrays.fill(buf, (byte) -1);
                    Arrays.fill(buf, (byte) 0);
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[DC]=>KOTLIN]" + decoded + '\n');
                    // The time is read once, before any sleep. If the call comes 50 ms after the
                    // previous one, the code sleeps the full 200 ms, not the remaining 150 ms, and
                    // lastCallTime still records the pre-sleep time.
                    Calendar cal = Calendar.getInstance();
                    try {
                        // 직전 호출과 200ms 이상 간격 유지
                        if (cal.getTimeInMillis() - lastCallTime < 200)
                            Thread.sleep(200);
                        lastCallTime = cal.getTimeInMillis();
                        // Runs on the calling thread and keeps calling poll until the previous
                        // request's handleDcRequest clears dcBusy.
                        while (dcBusy) {
                            this.getDcProc().poll();
                        }
                    } catch (InterruptedException e) {
                        // sneakyThrow rethrows the checked InterruptedException without a throws
                        // clause on onMethodCall.
                        throw sneakyThrow(e);
                    }

                    new BackgroundTask<>(() -> handleDcRequest(this, decoded, result)).start();
                    return;
                }
                case "PR": {
                    byte[] buf = Base64.getDecoder().decode(call.arguments.toString());
                    decoded = new String(buf, Charsets.UTF_8);
                    Arrays.fill(buf, (byte) 0);
                    Arrays.fill(buf, (byte) -1);
                    Arrays.fill(buf, (byte) 0);

                    // The decoded print JSON goes straight to handlePrintRequest, which logs it
                    // and sends it over the local socket.
                    new BackgroundTask<>((() -> handlePrintRequest(decoded, this, result))).start();
                    return;
                }
                case "CO":
                // CO and PU share one path: the payload is Base64 of UTF-8 and is converted to
                // EUC-KR in sendJsonEucKr. The log label reads CO for both.
                case "PU": {
                    decoded = new String(Base64.getDecoder().decode(call.arguments.toString()), Charsets.UTF_8);
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[CO]=>KOTLIN]" + decoded + '\n');

                    new BackgroundTask<>(() -> handleCoRequest(decoded, this, result)).start();
                    return;
                }
                case "UC": {
                    AppLogger.Companion.log(this.tag + "[onMethodCall FLUTTER[UC]=>KOTLIN]" + call.arguments + '\n');
                    // Flutter에서 넘어온 데이터 처리(운영팩키지 업데이트)
                    Ref.ObjectRef<MessageCodec.PacketData> packetData = new Ref.ObjectRef<>();
                    packetData.element = this.codec.parsePacket(call.arguments.toString());
                    // The MAC is appended just as in HC. startAppDownloadResult then launches the
                    // download screen and replies only after transactionState reaches "end".
                    packetData.element.setData(ArraysKt.plus(packetData.element.getData(), Crypto.Companion.calculateMac(packetData.element.getData())));

                    new BackgroundTask<>(() -> startAppDownloadResult(this, packetData, result)).start();
                    return;
                }
                case "DM": {
                    try {
                        // Expects a JSON object with a "DATA" string. A missing key raises
                        // JSONException, which is rethrown unchecked, so result.success below is
                        // never reached.
                        JSONObject mJObj = new JSONObject(call.arguments.toString());
                        String data = mJObj.getString("DATA");
                        this.handleDisplayMessage(data);
                    } catch (JSONException e) {
                        throw sneakyThrow(e);
                    }
                    result.success("");
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /* handleMerchantData 비동기처리 */
    public static final Unit handleMerchantData(Ref.ObjectRef<MessageCodec.PacketData> merchantSendData, TransactionPlugin plugin, MethodChannel.Result result) throws IOException, JSONException {
        MerchantInfoDownLoad merchantInfoDownLoad = new MerchantInfoDownLoad();
        // The first element of the pair is treated as a success flag when it is above 0, and the
        // second is the payload encoded into the MD reply.
        Pair<Integer, byte[]> tmsLoginTcpResult = merchantInfoDownLoad.requestTmsData(merchantSendData.element.getIp(), merchantSendData.element.getPort(), merchantSendData.element.getData());

        String response = plugin.codec.encodeMessage(tmsLoginTcpResult.getFirst() > 0, tmsLoginTcpResult.getSecond(), "MD");
        AppLogger.Companion.log(plugin.tag + "[onMethodCall KOTLIN=>FLUTTER]" + response + '\n');
        result.success(response);
        return Unit.INSTANCE;
    }

    /* handleDcRequest 비동기처리 */
    public static final Unit handleDcRequest(TransactionPlugin plugin, String decoded, MethodChannel.Result result) throws IOException, InterruptedException, JSONException {
        // The finally block clears dcBusy even if processDcRequest throws, so later DC calls do
        // not wait forever. An empty string means the device returned no bytes, and then Flutter
        // gets no reply at all.
        String res;
        try {
            res = plugin.processDcRequest(decoded);
        } finally {
            plugin.dcBusy = false; // 명령 꼬임방지
        }
        if (res.length() > 0) {
            // Stores the controller's raw last response for static readers before replying with
            // the Base64 form.
            dcResult = plugin.getDcProc().getLastResponse();
            result.success(res);
        } else {
            AppLogger.Companion.log(plugin.tag + "[onMethodCall KOTLIN[DC]=>FULTTER SKIP]\n");
        }
        return Unit.INSTANCE;
    }

    /* handleHostCommand 비동기처리 */
    public static final Unit handleHostCommand(TransactionPlugin plugin, Ref.ObjectRef<MessageCodec.PacketData> hostSendData, MethodCall call, MethodChannel.Result result) throws IOException, JSONException {
        // Performs the same steps as the HC lambda in onMethodCall: exchange with the host,
        // overwrite the request bytes, and reply only if no cancel set connected in the meantime.
        String str = plugin.processHostCommand(hostSendData.element.getIp(), hostSendData.element.getPort(), hostSendData.element.getData(), call.arguments.toString());
        Arrays.fill(hostSendData.element.getData(), (byte) 0);
        Arrays.fill(hostSendData.element.getData(), (byte) -1);
        Arrays.fill(hostSendData.element.getData(), (byte) 0);
        if(!plugin.getPosClient().getConnected())
            result.success(str);
        return Unit.INSTANCE;
    }

    /* handlePaycoRequest 비동기처리 */
    public static final Unit handlePaycoRequest(MessageCodec.PaycoData paycoSendData, TransactionPlugin plugin, MethodChannel.Result result) throws JSONException {
        String response;
        Pair<Integer, byte[]> sendJsonTcpResult = null;
        // Any exception from the TCP exchange or the encoding becomes a failure-flagged HP
        // response, so the call is answered in both paths.
        try {
            MerchantInfoDownLoad merchantInfoDownLoad = new MerchantInfoDownLoad();
            sendJsonTcpResult = merchantInfoDownLoad.requestPaycoOverTcp(paycoSendData.getIp(), paycoSendData.getPort(), paycoSendData.getData(), paycoSendData.getSignData(), paycoSendData.getMerchantNo(), paycoSendData.getTerminalNo(), paycoSendData.isFlag());
            response = plugin.codec.encodePaycoResponse(sendJsonTcpResult.getFirst() > 0, sendJsonTcpResult.getSecond(), "HP");

            AppLogger.Companion.log(plugin.tag + "[onMethodCall KOTLIN=>FLUTTER]" + response + '\n');
            result.success(response);
        } catch (Exception e) {
            Log.e(plugin.tag, "PAYCO RESPONSE ERROR", e);

            byte[] bytes = "PAYCO RESPONSE ERROR".getBytes(Charsets.UTF_8);
            m_2.e(bytes, "getBytes(...)");
            result.success(plugin.codec.encodePaycoResponse(false, bytes, "HP"));
        }
        return Unit.INSTANCE;
    }

    /* handlePrintRequest 비동기처리 */
    public static final Unit handlePrintRequest(String decoded, TransactionPlugin plugin, MethodChannel.Result result) throws JSONException {
        // The printer path needs no data back, so the reply is an empty string sent after the
        // socket exchange.
        AppLogger.Companion.log(decoded + '\n');
        plugin.sendJsonData(decoded);
        result.success("");  // 리턴처리 프린트와 TCP는 리턴값이 필요없음
        return Unit.INSTANCE;
    }

    /* handleCoRequest 비동기처리 */
    public static final Unit handleCoRequest(String decoded, TransactionPlugin plugin, MethodChannel.Result result) throws JSONException {
        AppLogger.Companion.log(decoded + '\n');
        // Same as handlePrintRequest, but the payload is re-encoded to EUC-KR before sending.
        plugin.sendJsonEucKr(decoded);
        result.success("");  // 리턴처리 프린트와 TCP는 리턴값이 필요없음
        return Unit.INSTANCE;
    }

    /* openPortManager 비동기처리 */
    public static final Unit openPortManager(TransactionPlugin plugin, MethodChannel.Result result) throws InterruptedException {
        // Launches PortManager with request code 300, then blocks this background thread, checking
        // once a second until printState reaches "end".
        Intent intent = new Intent(plugin.context, PortManager.class);
        Activity activity = plugin.activity;
        m_2.c(activity);
        ActivityCompat.startActivityForResult(activity, intent, 300, new Bundle());

        while (!m_2.b(printState, "end")) {
            Thread.sleep(1000L);
        }
        result.success("");  // 리턴처리 프린트와 TCP는 리턴값이 필요없음
        return Unit.INSTANCE;
    }

    /* 앱 다운로드 화면 실행 후 종료 상태까지 대기 */
    public static final Unit startAppDownloadResult(TransactionPlugin plugin, Ref.ObjectRef<MessageCodec.PacketData> hostSendData, MethodChannel.Result result) throws InterruptedException {
        // startAppDownload sets transactionState to "start" before launching, so this loop waits
        // until the state is set again from outside this class.
        plugin.startAppDownload(hostSendData.element.getIp(), hostSendData.element.getPort(), hostSendData.element.getData());
        while (!m_2.b(transactionState, "end")) {
            Thread.sleep(1000L);
        }
        result.success("");
        return Unit.INSTANCE;
    }

    public final void handleDisplayMessage(String order) {
        try {
            CBackPresention presention = this.cBackPresention;
            // cBackPresention exists only when initialize ran with product "yes" and a
            // presentation display was found. Any exception here is swallowed, so DM still replies
            // "".
            if (presention == null) {
                m_2.q("cBackPresention");
            }
            presention.showOrder(order);
        } catch (Exception e) {

        }
    }

    /**
     * Steps run in this order: serial number, optional chmod, logger, R_TRAN database and retry
     * thread, HC socket, product property, then the device controller. The retry thread starts
     * before posClient is created because it uses its own socket. Any Throwable is rethrown
     * unchecked.
     */
    public final void initialize(DisplayManager presentation) {
        try {
            String uitsMode = "";

            // These models take ANDROID_ID as the serial. Other models use Build.getSerial and
            // fall back to "unknown" if it throws. When product is "yes", the serial is later
            // replaced by the one read from the device.
            if(Build.MODEL.contains("T10") || Build.MODEL.contains("T20") || Build.MODEL.contains("P20")){
                serial = "" +  Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }else{
                try {
                    serial = Build.getSerial();
                } catch (Exception e){
                    serial = "unknown";
                }
            }

            Log.e("SERIAL", "NUM=" + serial);

            String dir = "/storage/emulated/0/Android/data/" + this.context.getPackageName();
            try {
                // Reads a build property through a shell getprop. A null line or any failure
                // leaves uitsMode as "", which skips the chmod below.
                Process osRes = Runtime.getRuntime().exec("getprop ro.fota.version");
                String fotaVersion = new BufferedReader(new InputStreamReader(osRes.getInputStream())).readLine();
                osRes.destroy();
                if (fotaVersion != null) {
                    uitsMode = fotaVersion;
                }
            } catch (Exception e) {

            }

            if (uitsMode.contains("NTP-10")) {
                Runtime.getRuntime().exec(new String[]{"chmod", "-R", "755", dir});
            }

            AppLogger.Companion.init(this.context);
            rTranDb = new DatabaseHelper(this.context, null);
            // SQLiteDatabase.create(null) opens an in-memory database, which is handed to the
            // helper's onCreate.
            SQLiteDatabase database = SQLiteDatabase.create(null);
            getRTranDb().onCreate(database);
            startRTranThread();
            AppLogger.Companion.log(this.tag + " START MAIN \n");
            this.setPosClient(new TcpSocket());

            String programMode = "";
            try {
                // Reads the property that selects the device transport. Only a non-null line
                // replaces product, which otherwise stays "".
                Process osRes = Runtime.getRuntime().exec("getprop persist.sys.nicefactory");
                programMode = new BufferedReader(new InputStreamReader(osRes.getInputStream())).readLine();
                osRes.destroy();
                if (programMode != null) {
                    this.product = programMode;
                }
            } catch (Exception e) {

            }

            Process osRes = Runtime.getRuntime().exec("getprop persist.sys.niceboardtype");
            String boardType = new BufferedReader(new InputStreamReader(osRes.getInputStream())).readLine();
            osRes.destroy();
            if ("yes".equals(this.product)) {
                // Socket transport on ports 5100/5200 and no USB manager. The serial, firmware
                // version and build date come from the device. The customer display is shown on
                // the first presentation display, if any, and runInitTask is started.
                this.dcProc = new DeviceController((UsbCommManager) null, new UdsSession(5100, 5200), this.context);
                serial = this.getDcProc().getSerial();
                firmwareVersion = this.getDcProc().getFirmwareVersion();
                buildDate = this.getDcProc().getBuildDate();
                Log.e(this.tag, "SERIAL=" + serial  + " FW Ver=" + firmwareVersion + " Build Date=" + buildDate);
                this.getDcProc().initializeDevice(false);
                this.displayManager = presentation;
                Display[] displays = presentation.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                if (displays.length > 0) {
                    this.cBackPresention = new CBackPresention(this.activity, displays[0]);
                    this.cBackPresention.show();
                }
                new ServiceStarter(this.context);
                this.startDcTask();

            } else {
                // All other products use the USB transport and call initializeDevice(true) instead
                // of false.
                this.dcProc = new DeviceController(new UsbCommManager(this.context), (UdsSession) null, this.context);
                this.getDcProc().initializeDevice(true);
            }
            AppLogger.Companion.log(this.tag + " START MAIN END\n");
            AppLogger.Companion.flush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 검사 예외를 선언 없이 그대로 다시 던짐
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * When dcProc is null it passes the field name to m_2.q; otherwise it returns the controller.
     * The posClient and rTranDb getters below follow the same pattern.
     */
    public final DeviceController getDcProc() {
        DeviceController proc = this.dcProc;
        if (proc == null) {
            m_2.q("DC_proc");
        }

        return proc;
    }

    public final void setDcProc(DeviceController proc) {
        m_2.f(proc, "<set-?>");
        this.dcProc = proc;
    }

    public final TcpSocket getPosClient() {
        TcpSocket client = this.posClient;
        if (client == null) {
            m_2.q("mPosClient");
        }

        return client;
    }

    public final void setPosClient(TcpSocket client) {
        m_2.f(client, "<set-?>");
        this.posClient = client;
    }

    public final DatabaseHelper getRTranDb() {
        DatabaseHelper helper = this.rTranDb;
        if (helper == null) {
            m_2.q("saveRTranDb");
        }

        return helper;
    }

    public final void setRTranDb(DatabaseHelper helper) {
        m_2.f(helper, "<set-?>");
        this.rTranDb = helper;
    }

    public final void startDcTask() {
        // Runs PosInitializer off the calling thread. It is only started in the socket-transport
        // branch of initialize.
        new BackgroundTask<>(() -> runInitTask()).start();
    }

    /**
     * If the send fails, the failure payload is encoded and returned at once. Otherwise the reply
     * is read with the "TRANDATA" label and the socket is closed. A read count of 0 or less stores
     * the original call for a later R_TRAN retry. The result is the encoded message as Base64 of
     * its UTF-8 bytes.
     */
    public final String processHostCommand(String Ip, int PortNo, byte[] ReqData, String CallStr) throws IOException, JSONException {
        String response;
        byte[] bytes;
        String buf;
        Pair tcpResult;

        tcpResult = this.getPosClient().sendRequest(Ip, PortNo, ReqData);
        if (!(Boolean) tcpResult.getFirst()) {
            response = this.codec.encodeMessage((Boolean) tcpResult.getFirst(), (byte[]) tcpResult.getSecond(), "HC");
            AppLogger.Companion.log(this.tag + "[HC_Command_Proc() KOTLIN => FLUTTER ]" + response + '\n');
            bytes = response.getBytes(Charsets.UTF_8);
            m_2.e(bytes, "getBytes(...)");
            buf = Base64.getEncoder().encodeToString(bytes);
            m_2.e(buf, "getEncoder().encodeToString(buf)");
            Arrays.fill(bytes, (byte)  0);
            Arrays.fill(bytes, (byte)  -1);
            Arrays.fill(bytes, (byte)  0);
            return buf;
        } else {
            tcpResult = this.getPosClient().receiveData("TRANDATA");
            this.getPosClient().closeSocket();
            // CallStr is the Flutter argument before the MAC was appended, so the stored record
            // carries no MAC. runRTranLoop adds a fresh one after changing the command code.
            if(((Number) tcpResult.getFirst()).intValue() <= 0){
                (new BackgroundTask<>(()->{

                    Date currentDate = Calendar.getInstance().getTime();
                    // The timestamp is formatted as yyyyMMddHHmmss; for example 14:05:09 on the
                    // 3rd of a month in year Y gives Y + MM + "03140509".
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                    String dateString = dateFormat.format(currentDate);
                    /* 응답 수신 실패 시 R Transaction 처리를 위해 저장 */
                    byte[] callBytes = Base64.getDecoder().decode(CallStr);
                    String utf8 = new String(callBytes, Charsets.UTF_8);
                    Arrays.fill(callBytes, (byte)  0);
                    Arrays.fill(callBytes, (byte)  -1);
                    Arrays.fill(callBytes, (byte)  0);
                    this.getRTranDb().insertRecord(new DatabaseHelper.RecordEntry( 0, dateString, utf8 ));

                    return Unit.INSTANCE;
                })).start();
            }

            // Success is a read count above 0. Both the request and the reply arrays are
            // overwritten with 0, -1 and 0 after the message has been encoded.
            response = this.codec.encodeMessage(((Number) tcpResult.getFirst()).intValue() > 0, (byte[]) tcpResult.getSecond(), "HC");
            Arrays.fill(ReqData, (byte)  0);
            Arrays.fill(ReqData, (byte)  -1);
            Arrays.fill(ReqData, (byte)  0);
            Arrays.fill((byte[]) tcpResult.getSecond(), (byte)  0);
            Arrays.fill((byte[]) tcpResult.getSecond(), (byte)  -1);
            Arrays.fill((byte[]) tcpResult.getSecond(), (byte)  0);
            AppLogger.Companion.log(this.tag + "[HC_Command_Proc() KOTLIN => FLUTTER ]" + response + '\n');
            bytes = response.getBytes(Charsets.UTF_8);
            m_2.e(bytes, "getBytes(...)");
            buf = Base64.getEncoder().encodeToString(bytes);
            m_2.e(buf, "getEncoder().encodeToString(buf)");
            Arrays.fill(bytes, (byte)  0);
            Arrays.fill(bytes, (byte)  -1);
            Arrays.fill(bytes, (byte)  0);
            return buf;
        }
    }

    /**
     * The method is synchronized, so concurrent callers run one at a time. Each caller sleeps in
     * 300 ms steps until the previous handleDcRequest clears dcBusy, then sets the flag itself. An
     * empty device reply returns "", which handleDcRequest treats as a skip.
     */
    public final synchronized String processDcRequest(String arg) throws IOException, InterruptedException, JSONException {
        while (this.dcBusy) {
            Thread.sleep(300);
        }
        this.dcBusy = true;
        byte[] res = this.getDcProc().sendJson(arg);
        Log.e("DDD", "KKK=" + res.length);
        if (res.length == 0) {
            String response = this.tag + "[onMethodCall KOTLIN=>FLUTTER]NULL\n";
            AppLogger.Companion.log(response);
            return "";
        } else {
            // The device bytes are decoded into text, the raw array is overwritten, and the text
            // is returned as Base64 of its UTF-8 bytes.
            String buf = this.codec.decodeBytes(res, true);
            Arrays.fill(res, (byte)  0);
            Arrays.fill(res, (byte)  -1);
            Arrays.fill(res, (byte)  0);
            AppLogger.Companion.log(this.tag + "[onMethodCall KOTLIN=>FLUTTER]" + buf + '\n');
            byte[] bytes = buf.getBytes(Charsets.UTF_8);
            m_2.e(bytes, "getBytes(...)");
            String out = Base64.getEncoder().encodeToString(bytes);
            m_2.e(out, "getEncoder().encodeToString(buf)");
            Arrays.fill(bytes, (byte)  0);
            Arrays.fill(bytes, (byte)  -1);
            Arrays.fill(bytes, (byte)  0);
            return out;
        }
    }

    /* 프린터 */
    public final String sendJsonData(String JsonData) throws JSONException {
        // A new local socket session on ports 5101/5200 is opened for each call and closed after
        // one command.
        UdsSession session = new UdsSession(5101, 5200);

        kotlin.Triple<String, String, byte[]> parsed = this.codec.parseJson(JsonData);

        String command = parsed.getFirst();
        String option = parsed.getSecond();
        byte[] CallStr = parsed.getThird();

        // The signature comes from the same JSON as the command, option and payload, and all four
        // are sent together.
        byte[] sig = this.codec.extractSignature(JsonData);

        session.sendCommand(command, option, CallStr, sig);
        session.getSocket().closeSocket();

        // Only the payload array is overwritten afterwards; the signature array is left as is.
        Arrays.fill(CallStr, (byte)  0);
        Arrays.fill(CallStr, (byte)  -1);
        Arrays.fill(CallStr, (byte)  0);

        return "";
    }

    /* CO, PU 요청 (EUC-KR 변환 후 전송) */
    public final String sendJsonEucKr(String JsonData) throws JSONException {
        UdsSession session = new UdsSession(5101, 5200);

        kotlin.Triple<String, String, byte[]> parsed = this.codec.parseJson(JsonData);

        String command = parsed.getFirst();
        String option = parsed.getSecond();
        byte[] CallStr = parsed.getThird();

        String text = new String(CallStr, Charsets.UTF_8);
        // The UTF-8 payload is re-encoded as EUC-KR. For example, a Hangul syllable that takes 3
        // bytes in UTF-8 takes 2 in EUC-KR. String.getBytes replaces characters EUC-KR cannot map.
        byte[] CallStrBytes = text.getBytes(Charset.forName("euc-kr"));

        byte[] sig = this.codec.extractSignature(JsonData);

        session.sendCommand(command, option, CallStrBytes, sig);
        session.getSocket().closeSocket();

        return "";
    }

    public final void startAppDownload(String Ip, int PortNo, byte[] ReqData) throws InterruptedException {
        // On these models, without permission to write system settings, it opens the settings
        // screen (request 200) and blocks this thread until writeSettingsState becomes 2. When the
        // state is 1 it reopens the screen and resets the state to 0.
        if (android.os.Build.MODEL.contains("T10") || android.os.Build.MODEL.contains("T20") || android.os.Build.MODEL.contains("P20")) {
            if (!android.provider.Settings.System.canWrite(this.context)) {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                Activity activity = this.activity;
                m_2.c(activity);
                ActivityCompat.startActivityForResult(activity, intent, 200, new Bundle());
                // 쓰기 설정 권한 화면의 결과를 기다림 (1이면 다시 요청)
                while (writeSettingsState != 2) {

                    if (writeSettingsState == 1) {
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        activity = this.activity;
                        m_2.c(activity);
                        ActivityCompat.startActivityForResult(activity, intent, 200, new Bundle());
                        writeSettingsState = 0;
                    }
                    Thread.sleep(1000L);
                }
            }
        }

        // Set before the launch so startAppDownloadResult's wait begins in a known state. The
        // request code is 100 and the extras carry the host address, port, MAC-appended data and
        // product.
        transactionState = "start";
        Intent intent = new Intent(this.context, AppDownloadActivity.class);
        intent.putExtra("IPADDR", Ip);
        intent.putExtra("PortNo", PortNo);
        intent.putExtra("Data", ReqData);
        intent.putExtra("Product", this.product);
        Activity activity = this.activity;
        m_2.c(activity);
        ActivityCompat.startActivityForResult(activity, intent, 100, new Bundle());
    }


    public final void startRTranThread() {
        Ref.ObjectRef<ArrayList<DatabaseHelper.RecordEntry>> rTranData = new Ref.ObjectRef<>();
        Ref.ObjectRef<TcpSocket> RTranPosClient = new Ref.ObjectRef<>();
        // The retry loop gets its own TcpSocket, so its sends never touch posClient or the
        // connected flag used by HC cancels.
        RTranPosClient.element = new TcpSocket();
        new BackgroundTask<>(() -> runRTranLoop(rTranData, this, RTranPosClient)).start();
    }

    public final void sendSysCommand(String Cmd) {

        // The same activity that handles downloads receives a system command in the "SYS_COMMAND"
        // extra, with request code 101.
        Intent intent = new Intent(this.context, AppDownloadActivity.class);
        intent.putExtra("SYS_COMMAND", Cmd);
        Activity activity = this.activity;
        m_2.c(activity);
        ActivityCompat.startActivityForResult(activity, intent, 101, new Bundle());
    }

    public static final String getDcResult() {
        return dcResult;
    }

    public static final String getBuildDate() {
        return buildDate;
    }

    public static final String getFirmwareVersion() { return firmwareVersion; }

    public static final String getSerial() { return serial; }

    public static final void setEventSink(EventChannel.EventSink s) {
        eventSink = s;
    }

    public static final void setTransactionState(String s) {
        transactionState = s;
    }

    public static final void setPrintState(String s) {
        printState = s;
    }

    public static final void setWriteSettingsState(int i) {
        writeSettingsState = i;
    }

    // 초기화 작업을 별도 쓰레드에서 수행
    public static final Unit runInitTask() throws IOException, InterruptedException, JSONException {
        PosInitializer posInitializer = new PosInitializer();
        posInitializer.runInit();
        return Unit.INSTANCE;
    }

    /**
     * Performs the same steps as the storing lambda in processHostCommand: decode the Base64 call,
     * overwrite the bytes, and insert the text with a yyyyMMddHHmmss timestamp.
     */
    public static final Unit saveRTranRecord(String CallStr, TransactionPlugin plugin) {
        m_2.f(CallStr, "$CallStr");
        m_2.f(plugin, "this$0");
        Date currentDate = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        String dateString = dateFormat.format(currentDate);
        /* 응답 수신 실패 시 R Transaction 처리를 위해 저장 */
        byte[] buf = Base64.getDecoder().decode(CallStr);
        String utf8 = new String(buf, Charsets.UTF_8);
        Arrays.fill(buf, (byte)  0);
        Arrays.fill(buf, (byte)  -1);
        Arrays.fill(buf, (byte)  0);
        plugin.getRTranDb().insertRecord(new DatabaseHelper.RecordEntry( 0, dateString, utf8 ));

        return Unit.INSTANCE;
    }

    /**
     * Never returns. Each pass reads all stored records and handles each in turn. A failed send or
     * receive waits 5 s and moves on to the next record, keeping the failed one for a later pass.
     */
    public static final Unit runRTranLoop(Ref.ObjectRef<ArrayList<DatabaseHelper.RecordEntry>> rTranData, TransactionPlugin plugin, Ref.ObjectRef<TcpSocket> RTranPosClient) throws IOException, InterruptedException, JSONException {
        while(true) {
            // DB에서 처리할 R_TRAN 레코드
            try {
                // A read failure is replaced with an empty list, so the pass does nothing and the
                // loop tries again after 5 s.
                rTranData.element = plugin.getRTranDb().queryAll();
            }catch (Exception e){
                Log.e(plugin.tag,"R_TRAN DB READ ERR" + e.getMessage());
                AppLogger.Companion.log(plugin.tag + " R_TRAN DB READ ERR" + e.getMessage() + '\n');
                rTranData.element = new ArrayList<>(); // 읽기 실패 시 이전 목록을 다시 보내지 않음
            }

            if (rTranData.element == null) {
                m_2.q("rTranData");
            }
            Iterator<DatabaseHelper.RecordEntry> iterator = rTranData.element.iterator();

            while(iterator.hasNext()) {
                DatabaseHelper.RecordEntry record = iterator.next();
                MessageCodec.PacketData reqData = plugin.codec.parsePacket(record.getRdata());

                byte ch[] = new byte[4];
                // Bytes 31 to 34 of the packet data hold the four-character command code. Records
                // whose code is not "CA10" are skipped but stay in the database.
                System.arraycopy(reqData.getData(), 31, ch, 0, 4);

                String stCh = new String(ch, Charsets.UTF_8);
                if(!stCh.equals("CA10")){
                    continue;
                }

                AppLogger.Companion.log(plugin.tag + " R TRANSACTION START" + '\n');

                // 31~34 바이트를 CA10에서 CC90으로 바꾸고 MAC 재계산
                reqData.getData()[31] = (byte) 0x43;
                reqData.getData()[32] = (byte) 0x43;
                reqData.getData()[33] = (byte) 0x39;
                reqData.getData()[34] = (byte) 0x30;

                // The stored packet has no MAC, so a MAC is computed over the data that now
                // carries the rewritten code and is appended to it.
                reqData.setData(ArraysKt.plus(reqData.getData(), Crypto.Companion.calculateMac(reqData.getData())));

                Pair<Boolean, byte[]> sendResult = RTranPosClient.element.sendRequest(reqData.getIp(), reqData.getPort(), reqData.getData());
                if (!sendResult.getFirst()) {
                    AppLogger.Companion.log(plugin.tag + " R TRANSACTION SEND FAIL" + '\n');
                    Thread.sleep(5000L);
                    continue;
                }

                Pair<Integer, byte[]> receiveResult = RTranPosClient.element.receiveData("TRANDATA");
                RTranPosClient.element.closeSocket();
                if (!(receiveResult.getFirst() > 0)) {
                    AppLogger.Companion.log(plugin.tag + " R TRANSACTION RECV FAIL" + '\n');
                    Thread.sleep(5000L);
                    continue;
                }

                // A63 데이터 확인하여 거래결과 처리
                HostMessage hostMessage = new HostMessage();
                hostMessage.parseHostData(receiveResult.getSecond());
                String value = hostMessage.getValueByTag("A63");
                // Any non-blank A63 value deletes the record, whether it is in the listed group or
                // not. For example, "0000" logs normal OK, "9999" logs a failure and is deleted,
                // and a blank value keeps the record for the next pass.
                switch (value){
                    case "1120":
                    case "0000":
                    case "6000":
                    case "6003":
                    case "6666":
                    case "6004":
                    case "6985":
                        AppLogger.Companion.log(plugin.tag + " R TRANSACTION DELETE START"+'\n');
                        plugin.getRTranDb().deleteByUserId(String.valueOf(record.getSeqNo()));
                        AppLogger.Companion.log(plugin.tag + " R TRANSACTION NORMAL OK" + '\n');
                        break;

                    default:
                        AppLogger.Companion.log(plugin.tag + " R TRANSACTION FAIL A63["+value+"]"+'\n');
                        if (!StringsKt.isBlank(value)) {
                            plugin.getRTranDb().deleteByUserId(String.valueOf(record.getSeqNo()));
                        }
                        break;
                }

                // One-second pause between records, then a 5 s pause between passes, which also
                // sets how often an empty database is polled.
                Thread.sleep(1000L);
            }

            Thread.sleep(5000L);
        }
    }
}
