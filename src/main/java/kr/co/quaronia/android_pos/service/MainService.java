/*
 * Runs a foreground service that shows a persistent notification and, once created, brings
 * MainActivity to the front. startService launches it. onCreate creates the notification channel,
 * posts the notification through startForeground, then starts the activity. Static fields hold
 * process-wide state: setCallbackDispatcher stores a handle in shared preferences, and onCreate
 * reads flutterEngine and dispatcherReady only to decide whether to log.
 */
package kr.co.quaronia.android_pos.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.quaronia.android_pos.MainActivity;
import kr.co.quaronia.android_pos.R;

public class MainService extends Service {
    public static final Object lock = new Object();
    /**
     * Read in onCreate together with dispatcherReady; no code in this class assigns it.
     */
    public static FlutterEngine flutterEngine;
    public static final AtomicBoolean dispatcherReady = new AtomicBoolean(false);

    /**
     * Saves the handle in the app's private preferences under callback_handle; apply updates the
     * in-memory copy at once and writes to disk in the background.
     */
    public static void setCallbackDispatcher(Context cTmp, long f) {
        Log.i( "Pos Main Service", "setCallbackDispatcher -> " + f );
        cTmp.getSharedPreferences("kr.co.quaronia.android_pos", Context.MODE_PRIVATE)
                .edit()
                .putLong("callback_handle", f)
                .apply();
    }

    public static void logFlavor(Context cTmp) {
        Log.i( "Pos Main Service", "BuildConfig.FLAVOR: prod" );
    }

    public static void startService(Context context) {
        // startForegroundService obliges the service to call startForeground soon after it starts,
        // which onCreate does.
        ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
    }

    public final void createNotificationChannel() {
        // Must match the id passed to the notification builder in onCreate. NotificationChannel
        // needs API 26 or later.
        String CHANNEL_ID = "app.channel.service";
        String CHANNEL_NAME = "Pos Main Service";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i( "Pos Main Service", "onCreate" );
        super.onCreate();

        String CHANNEL_ID = "app.channel.service";
        // The channel is created before the notification is built and posted, so startForeground
        // can use it.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);

        // FLAG_IMMUTABLE gives the mutability that API 31 and later require for a PendingIntent.
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("NICE")
                .setContentText("서비스가 실행 중입니다.")
                .setSmallIcon(R.mipmap.ic_launcher_icon)
                .setContentIntent(pendingIntent)
                .build();

        // On API 33 and later the call also declares the media-playback foreground type. The id is
        // 1 because startForeground rejects 0.
        if (Build.VERSION.SDK_INT >= 33) {
            startForeground(1, notification , ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, notification);
        }

        if (!dispatcherReady.get() && flutterEngine == null) {
            logFlavor(getApplicationContext());
        }

        Intent intent2 = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context. SINGLE_TOP with
        // CLEAR_TOP reuses a running MainActivity and clears activities above it, instead of
        // stacking a new one.
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // START_NOT_STICKY: 서비스가 종료 되어도 시스템이 서비스를 다시 시작하지 않음
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup happens in onCreate, so later start requests while the service runs only log
        // here.
        Log.i( "Pos Main Service", "onStartCommand" );
        return START_NOT_STICKY;
    }
}
