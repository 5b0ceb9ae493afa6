package app.cardreader;

import android.content.Context;

import java.io.IOException;

import kotlin.Pair;
import kotlin.Triple;

import org.json.JSONException;

import app.uds.UdsSession;

import transaction.MessageCodec;

import usb.comm.UsbCommManager;

/**
 * Sends the card-reader commands of the DC channel method either to the USB reader (UsbCommManager) or, on the
 * terminal with its own device daemon, over the Unix socket (UdsSession). Exactly one of the two is given.
 */
public final class DeviceController {
    public final UsbCommManager usbManager;
    public final UdsSession udsSession;
    public final Context context;
    public final MessageCodec codec = new MessageCodec();
    public boolean initialized;
    public String lastResponse = "";

    public DeviceController(UsbCommManager usbManager, UdsSession udsSession, Context context) {
        this.usbManager = usbManager;
        this.udsSession = udsSession;
        this.context = context;
    }

    public final UsbCommManager getUsbManager() {
        return usbManager;
    }

    /* true: USB 리더 사용, false: 장치 데몬 사용 */
    public final void initializeDevice(boolean usb) {
        initialized = usb;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    // 5100 접속 시 장치 데몬이 알려준 장치 정보
    public final String getSerial() {
        return udsSession.getSocket().getDeviceName();
    }

    public final String getFirmwareVersion() {
        return udsSession.getSocket().getDeviceModel();
    }

    public final String getBuildDate() {
        return udsSession.getSocket().getDeviceVersion();
    }

    public final String getLastResponse() {
        return lastResponse;
    }

    /* 이전 명령이 끝나기를 기다리는 동안 호출 */
    public final void poll() throws InterruptedException {
        Thread.sleep(50L);
    }

    public final byte[] sendJson(String json) throws JSONException, IOException, InterruptedException {
        Triple<String, String, byte[]> parsed = codec.parseJson(json);
        byte[] reply;
        if (usbManager == null) {
            Pair<Boolean, byte[]> sent = udsSession.sendCommand(parsed.getFirst(), parsed.getSecond(), parsed.getThird(), codec.extractSignature(json));
            reply = sent.getFirst() ? udsSession.receiveResponse().getSecond() : sent.getSecond();
        } else {
            usbManager.setJsonData(json);
            Pair<Boolean, byte[]> sent = usbManager.requestVanCommand(parsed.getFirst(), parsed.getSecond(), parsed.getThird(), 0);
            reply = sent.getSecond();
            // 카드 읽기 등은 백그라운드에서 끝나므로 응답이 준비될 때까지 기다림
            for (int i = 0; sent.getFirst() && i < 600; i++) {
                Pair<Boolean, byte[]> pending = usbManager.takePendingData();
                if (pending.getFirst()) {
                    reply = pending.getSecond();
                    break;
                }
                Thread.sleep(100L);
            }
        }
        if (reply == null) {
            reply = new byte[0];
        }
        lastResponse = reply.length == 0 ? "" : codec.decodeBytes(reply, true);
        return reply;
    }
}
