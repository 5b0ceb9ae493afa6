/*
 * Hosts the Flutter UI and connects it to native code: one TransactionPlugin serves both the
 * method channel and the event channel, and results returned to this activity become state values
 * on TransactionPlugin's companion.
 */
package kr.co.quaronia.android_pos;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import transaction.TransactionPlugin;

public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "kr.co.quaronia.android_pos/transaction";
    public static final String EVENT_CHANNEL = "kr.co.quaronia.android_pos/event";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super runs first so the default engine setup is done before these channels are
        // registered.
        super.configureFlutterEngine(flutterEngine);
        // A single plugin instance backs both channels, so method calls and events share its
        // state.
        TransactionPlugin plugin = new TransactionPlugin((DisplayManager) getSystemService(DISPLAY_SERVICE), getApplicationContext(), this);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(plugin);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL).setStreamHandler(plugin);
    }

    // 앱 업데이트(100), 포트 관리(300), 쓰기 설정(200) 화면이 닫히면 TransactionPlugin의 대기를 끝냄
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode selects the branch; resultCode is ignored.
        if (requestCode == 100) {
            TransactionPlugin.Companion.setTransactionState("end");
        } else if (requestCode == 300) {
            TransactionPlugin.Companion.setPrintState("end");
        } else if (requestCode == 200) {
            // canWrite is checked after the settings screen returns, since the user may or may not
            // have granted the permission: 2 when granted, 1 when not.
            TransactionPlugin.Companion.setWriteSettingsState(Settings.System.canWrite(this) ? 2 : 1);
        }
    }
}
