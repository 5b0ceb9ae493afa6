package kr.co.quaronia.android_pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import base.BaseActivity;

import databinding.PortManagerBinding;

import device.DeviceAdapter;
import device.DeviceRow;
import device.DevicesDb;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import transaction.MessageCodec;

import app.uds.UdsSession;
import app.uds.UdsSocket;

public final class PortManager extends BaseActivity {
    public ArrayList<DevicesDb.Record> devicesData;
    public DevicesDb devicesDb;
    public volatile boolean finishRequested;
    public PortManagerBinding mBinding;
    public final List<DeviceRow> rows = new ArrayList<>();
    public UdsSocket serialPort = new UdsSocket();

    final class PollLoop extends Lambda implements Function0 {
        PollLoop() {
            super(0);
        }

        @Override
        public Object invoke() {
            runLoop();
            return Unit.INSTANCE;
        }

        private final void runLoop() {
            try {
                while (true) {
                    kotlin.Pair<Integer, byte[]> readPacket = serialPort.readPacket();
                    if (finishRequested) {
                        serialPort.closeSocket();
                        finish();
                        return;
                    } else if (readPacket.getFirst() < 0) {
                        // Reconnect after a failed read
                        Thread.sleep(200L);
                        serialPort.connectAndHandshake(5102, 5200);
                    } else {
                        runOnUiThread(() -> refreshAll(PortManager.this));
                    }
                }
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        // Rethrows checked exceptions such as InterruptedException unchanged
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public static final void refreshAll(PortManager portManager) {
            Intrinsics.checkNotNullParameter(portManager, "this$0");
            getRows(portManager).clear();
            refreshRows(portManager);
            setupRecyclerViewFor(portManager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PortManagerBinding inflate = PortManagerBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
        this.mBinding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        this.serialPort.connectAndHandshake(5102, 5200);
        this.devicesDb = new DevicesDb(this, null);
        this.rows.clear();
        buildRows();
        setupRecyclerView();
        hideSystemUi();
        bindClickListeners();
        ThreadsKt.thread(true, false, null, null, -1, new PollLoop());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.serialPort.setAborted(true);
        this.finishRequested = true;
        sendCommand(9);
        Intent data = new Intent();
        data.putExtra("result", "OK");
        setResult(-1, data);
        finish();
    }

    public final void buildRows() {
        List<DeviceRow> list = this.rows;
        DevicesDb devicesDb = this.devicesDb;
        Iterable<DevicesDb.Record> records = null;
        if (devicesDb == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicesDb");
            devicesDb = null;
        }
        ArrayList<DevicesDb.Record> arrayList = devicesDb.getRecords();
        this.devicesData = arrayList;
        if (arrayList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("devicesData");
        } else {
            records = arrayList;
        }
        for (DevicesDb.Record record : records) {
            DevicesDb.Record record2 = record;
            if (record2.getStatus() == 0) {
                record2.setMode("미사용");
            }
            String mode = record2.getMode();
            String str = record2.getStatus() == 0 ? mode : "";
            if (Intrinsics.areEqual(mode, "A")) {
                str = "자동";
            }
            String mode2 = record2.getMode();
            if (Intrinsics.areEqual(mode2, "M")) {
                str = "수동";
            }
            String mode3 = record2.getMode();
            if (Intrinsics.areEqual(mode3, "D")) {
                str = "기본";
            }
            list.add(new DeviceRow(record2.getName(), String.valueOf(record2.getStatus()), record2.getPort(), record2.getCode(), record2.getNote(), str));
        }
    }

    public final void sendCommand(int i) {
        UdsSession udsSession = new UdsSession(5102, 5200);
        MessageCodec messageCodec = new MessageCodec();
        PortManagerBinding portManagerBinding = this.mBinding;
        if (portManagerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding = null;
        }
        portManagerBinding.statusText.setVisibility(0);
        if (i == 1 || i == 2 || i == 4) {
            PortManagerBinding portManagerBinding3 = this.mBinding;
            if (portManagerBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                portManagerBinding3 = null;
            }
            portManagerBinding3.noticeText.setText("테스트중에는 자동 장치 인식기능이 중지 됩니다.");
            PortManagerBinding portManagerBinding4 = this.mBinding;
            if (portManagerBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                portManagerBinding4 = null;
            }
            portManagerBinding4.statusText.setText("테스트중");
        } else {
            PortManagerBinding portManagerBinding5 = this.mBinding;
            if (portManagerBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                portManagerBinding5 = null;
            }
            portManagerBinding5.noticeText.setText("");
            PortManagerBinding portManagerBinding6 = this.mBinding;
            if (portManagerBinding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                portManagerBinding6 = null;
            }
            portManagerBinding6.statusText.setText("");
        }
        kotlin.Triple<String, String, byte[]> build = messageCodec.buildCommand(i == 9 ? "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":31,\"VANCODE\":\"0000\",\"DATA\":\"\"}" : i == 4 ? "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":57,\"VANCODE\":\"0000\",\"DATA\":\"000 202306022037220000000010042393300001                        \",\"POS_UNIQ_NUM\":\"\",\"HOST_IP\":\"\",\"HOST_PORT\":\"\"}" : i == 3 ? "{\"COMMAND_TYPE\":\"PR\",\"COMMAND\":0,\"VANCODE\":\"0000\",\"COMCOUNT\":1,\"COMPORT\":\"\",\"BAUDRATE\":\"\",\"DATA\":\"\\u001b@\\u001b!\\u0010          [프린터 테스트용]           \\u001b!\\u0000\\n\\n[영수증] XXXXXXXX-XX-XXXXX【주】\\n------------------------------------------\\n가 맹 점 명: SAMPLE STORE ANDROID POS\\n대 표 자 명: 홍길동\\n사업자 번호: \\n전 화 번 호: 02-1234-5678\\n주       소: 예시시 예시구 예시로 123 (예시동, 예시빌딩) 3층\\n------------------------------------------\\n          *** 신용승인정보[1] ***\\n\\n[카 드 종 류] TEST CARD\\n[카 드 번 호] 1234567****879*\\n[유 효  기 간] ** / ** \\n[결 제 방 법] 일시불\\n[전표 매입사] XX카드\\n[승 인 금 액] 1,004\\n[승 인 번 호] 12345678\\n[승 인 일 시] XXXX-XX-XX XX:XX:XX\\n[가맹점 번호] 12345678\\n------------------------------------------\\n판 매 금 액:100\\n부 가 세 액:                            10\\n봉 사 료 액:                             0\\n합 계 금 액:                         100\\n------------------------------------------\\n\\n발행일시: XXXX-XX-XX XX:XX:XX XX-\\n\\n\\n\\n\\n\\n\\u001bi\"}" : (i == 2 ? "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":50,\"VANCODE\":\"0000\",\"DATA\":\"                NN                    000001004                                                             서명을 해주세요 금액  61,504원                                  \",\"POS_UNIQ_NUM\":\"\",\"HOST_IP\":\"\",\"HOST_PORT\":\"\"}" : i == 1 ? "{\"COMMAND_TYPE\":\"DC\",\"COMMAND\":97,\"VANCODE\":\"0000\",\"DATA\":\"002023060219504800000000100423933000010\",\"POS_UNIQ_NUM\":\"\",\"HOST_IP\":\"\",\"HOST_PORT\":\"\"}" : ""));
        String first = build.getFirst();
        String second = build.getSecond();
        byte[] third = build.getThird();
        Charset charset = Charsets.UTF_8;
        byte[] bytes = "".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        if (!udsSession.sendCommand(first, second, third, bytes).getFirst()) {
            byte[] bytes2 = "".getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            udsSession.sendCommand(first, second, third, bytes2);
        }
        udsSession.getSocket().closeSocket();
    }

    public final void hideSystemUi() {
        getWindow().getDecorView().getSystemUiVisibility();
        // Sticky immersive mode: hide the navigation and status bars
        getWindow().getDecorView().setSystemUiVisibility(4102);
    }

    public final void bindClickListeners() {
        PortManagerBinding portManagerBinding = this.mBinding;
        if (portManagerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding = null;
        }
        PortManagerBinding portManagerBinding2 = portManagerBinding;
        PortManager portManager = this;
        portManagerBinding2.confirmButton.setOnClickListener(view -> onConfirmClick(portManager, view));
        PortManagerBinding portManagerBinding3 = portManagerBinding2;
        PortManagerBinding portManagerBinding4 = null;
        if (portManagerBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding3 = null;
        }
        portManagerBinding3.emptyButton.setVisibility(8);
        PortManagerBinding portManagerBinding5 = portManagerBinding2;
        if (portManagerBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding5 = null;
        }
        portManagerBinding5.test1Button.setOnClickListener(view -> onTest1Click(portManager, view));
        PortManagerBinding portManagerBinding6 = portManagerBinding2;
        if (portManagerBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding6 = null;
        }
        portManagerBinding6.test2Button.setOnClickListener(view -> onTest2Click(portManager, view));
        PortManagerBinding portManagerBinding7 = portManagerBinding2;
        if (portManagerBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding7 = null;
        }
        portManagerBinding7.test3Button.setOnClickListener(view -> onTest3Click(portManager, view));
        PortManagerBinding portManagerBinding8 = portManagerBinding2;
        if (portManagerBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding8 = null;
        }
        portManagerBinding8.test4Button.setOnClickListener(view -> onTest4Click(portManager, view));
        PortManagerBinding portManagerBinding9 = portManagerBinding2;
        if (portManagerBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding9 = null;
        }
        portManagerBinding9.statusText.setOnClickListener(view -> onResetClick(portManager, view));
        PortManagerBinding portManagerBinding10 = portManagerBinding2;
        if (portManagerBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
        } else {
            portManagerBinding4 = portManagerBinding10;
        }
        portManagerBinding4.emptyButton.setOnClickListener(view -> onEmptyClick(view));
    }

    public static final void onConfirmClick(PortManager portManager, View view) {
        Intrinsics.checkNotNullParameter(portManager, "this$0");
        portManager.serialPort.setAborted(true);
        portManager.finishRequested = true;
        Intent data = new Intent();
        data.putExtra("result", "OK");
        portManager.setResult(-1, data);
        portManager.finish();
    }

    public static final void onTest1Click(PortManager portManager, View view) {
        Intrinsics.checkNotNullParameter(portManager, "this$0");
        portManager.sendCommand(1);
    }

    public static final void onTest2Click(PortManager portManager, View view) {
        Intrinsics.checkNotNullParameter(portManager, "this$0");
        portManager.sendCommand(2);
    }

    public static final void onTest3Click(PortManager portManager, View view) {
        Intrinsics.checkNotNullParameter(portManager, "this$0");
        portManager.sendCommand(9);
        portManager.sendCommand(3);
    }

    public static final void onTest4Click(PortManager portManager, View view) {
        Intrinsics.checkNotNullParameter(portManager, "this$0");
        portManager.sendCommand(4);
    }

    public static final void onResetClick(PortManager portManager, View view) {
        Intrinsics.checkNotNullParameter(portManager, "this$0");
        portManager.sendCommand(9);
    }

    public static final void onEmptyClick(View view) {
    }

    public final void setupRecyclerView() {
        DeviceAdapter deviceAdapter = new DeviceAdapter();
        deviceAdapter.setItems(this.rows);
        PortManagerBinding portManagerBinding = this.mBinding;
        PortManagerBinding portManagerBinding2 = null;
        if (portManagerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            portManagerBinding = null;
        }
        portManagerBinding.recyclerView.setAdapter(deviceAdapter);
        PortManagerBinding portManagerBinding3 = this.mBinding;
        if (portManagerBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
        } else {
            portManagerBinding2 = portManagerBinding3;
        }
        portManagerBinding2.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    public static final void refreshRows(PortManager portManager) {
        portManager.buildRows();
    }

    public static final List getRows(PortManager portManager) {
        return portManager.rows;
    }

    public static final UdsSocket getSerialPort(PortManager portManager) {
        return portManager.serialPort;
    }

    public static final boolean isFinishRequested(PortManager portManager) {
        return portManager.finishRequested;
    }

    public static final void setupRecyclerViewFor(PortManager portManager) {
        portManager.setupRecyclerView();
    }
}
