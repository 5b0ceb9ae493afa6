/*
 * Performs encrypted request and reply exchanges with a host over TCP through a TcpSocket, using a
 * key the server sends right after connecting. Both exchange methods connect, read the server's
 * key frame and take bytes 1 to 16 as the key. They then encrypt the request with the native
 * seedEncData, prefix a four-digit ASCII length, send it, read the reply and decrypt it with
 * seedDecData. requestTmsData validates the reply's own length header. The second exchange adds
 * CRCs and optional signature bytes, may acknowledge, and turns any exception into a (0, empty)
 * result. Protocol errors return -1 with EUC-KR message bytes.
 */
package kr.co.quaronia.android_pos.transaction.hostTran;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import util.AppLogger;
import util.Crypto;

public final class MerchantInfoDownLoad {
    public static final Companion Companion = new Companion();

    public final String tag;
    /**
     * connectTcp replaces this socket's connection on every exchange, so two exchanges on one
     * instance must not overlap.
     */
    public TcpSocket tcpSocket;

    public MerchantInfoDownLoad() {
        this.tag = "MerchantInfoDownLoad";
        this.tcpSocket = new TcpSocket();

        // Loaded in the constructor so the native seedEncData and seedDecData are bound before any
        // exchange runs.
        System.loadLibrary("USBSerial_jni");
    }

    public final native byte[] seedEncData(byte[] key, int keySize, byte[] data, int dataSize);
    public final native byte[] seedDecData(byte[] key, int keySize, byte[] enData, int dataSize);

    public final Pair<Integer, byte[]> requestTmsData(String IpAddr, int TcpPort, byte[] ReqData) throws IOException {
        int iRet;
        byte[] SendData;

        iRet = tcpSocket.connectTcp(IpAddr, TcpPort);

        // connectTcp returns -1 when the 3-second connect fails; nothing has been opened, so no
        // close is needed here.
        if (iRet < 0) {
            AppLogger.Companion.log(tag + "=>TMS TCP NOT CONNECTED\n");
            Charset eucKrCharset = Charset.forName("euc-kr");
            byte[] failBytes = "TMS TCP NOT CONNECTED".getBytes(eucKrCharset);
            Integer len = -1;
            return new Pair<>(len, failBytes);
        }

        AppLogger.Companion.log(tag + "=>TMS TCP CONNECT OK " + IpAddr + " " + TcpPort + "\n");
        Pair<Integer, byte[]> receivedData = tcpSocket.receiveData("TMSDATA");

        //SEED KEY 생성
        byte[] SeedKey = new byte[16];

        // The key frame must be exactly 17 bytes: one leading byte, then 16 key bytes. A failed
        // read also lands here, because receiveData then returns a short message.
        if (receivedData.getSecond().length != 17) {
            AppLogger.Companion.log(tag + "=>TMS TCP SEED KET RECV ERROR[SIZE]=16\n");
            Charset eucKrCharset = Charset.forName("euc-kr");
            byte[] failBytes = "TMS TCP SEED KET RECV ERROR".getBytes(eucKrCharset);

            tcpSocket.closeSocket();
            Integer len = -1;
            return new Pair<>(len, failBytes);
        }

        // Skips byte 0 and copies bytes 1 to 16 into the key.
        System.arraycopy(receivedData.getSecond(), 1, SeedKey, 0, 16);

        // 요구전문을 SEED KEY로 암호화
        SendData = seedEncData(SeedKey, 16, ReqData, ReqData.length);

        //암호화 전문 전송
        String format = String.format("%04d", Arrays.copyOf(new Object[]{SendData.length}, 1));
        Charset utf8Charset = Charsets.UTF_8;

        byte[] sLength = format.getBytes(utf8Charset);
        byte[] FinalData = ArraysKt.plus(sLength, SendData);

        // sendData zeroes FinalData after writing it, so the frame can't be reused after this
        // call.
        tcpSocket.sendData(FinalData);

        //Seed Data Receive
        receivedData = tcpSocket.receiveData("TMSDATA");
        // The socket is closed before the reply is parsed, so the error return below needs no
        // close.
        tcpSocket.closeSocket();

        byte[] received = receivedData.getSecond();
        int iLen = -1;
        // The reply must start with four ASCII digits. A reply shorter than 4 bytes, or with
        // non-numeric digits, leaves iLen at -1 and fails the check below.
        if (received.length >= 4) {
            byte[] sLength2 = new byte[4];
            // 앞 4자리(길이)를 복사.
            System.arraycopy(received, 0, sLength2, 0, 4);
            try {
                iLen = Integer.parseInt(new String(sLength2, utf8Charset));
            } catch (NumberFormatException e) {
                iLen = -1;
            }
        }

        // The header must equal the body size. A 36-byte reply passes with "0032" and fails with
        // "0030". receiveData reads at most 2048 bytes once, so a body over 2044 bytes can't pass.
        if (iLen < 0 || received.length - 4 != iLen) {
            AppLogger.Companion.log(tag + "=>TMS TCP RECV DATA LENGTH ERROR\n");
            Charset eucKrCharset = Charset.forName("euc-kr");
            byte[] failBytes = "TMS TCP RECV DATA LENGTH ERROR".getBytes(eucKrCharset);
            Integer len = -1;
            return new Pair<>(len, failBytes);
        }

        byte[] temp = new byte[iLen];

        // After the check above, the body length equals iLen exactly, so temp is filled
        // completely.
        System.arraycopy(receivedData.getSecond(), 4, temp, 0, receivedData.getSecond().length - 4);

        // 응답데이터 복호화
        byte[] responseBytes = seedDecData(SeedKey, 16, temp, iLen);

        tcpSocket.closeSocket();
        return new Pair<>(Integer.valueOf(responseBytes.length), responseBytes);
    }

    public final Pair<Integer, byte[]> requestPaycoOverTcp(String IpAddr, int TcpPort, byte[] ReqData, byte[] ReqSignData, String ReqCrcBaseData, String ReqSignCrcBaseData, boolean SendAck) throws IOException {
        // Everything runs inside one try: any exception, including a bad signature length or a
        // failed reply read, closes the socket and yields (0, empty). Only the connect and key
        // checks return -1 with a message.
        try {
            int iRet = tcpSocket.connectTcp(IpAddr, TcpPort);
            if (iRet < 0) {
                AppLogger.Companion.log(tag + "=>TMS TCP NOT CONNECTED\n");
                Charset eucKrCharset = Charset.forName("euc-kr");
                byte[] failBytes = "TMS TCP NOT CONNECTED".getBytes(eucKrCharset);
                return new Pair<>(-1, failBytes);
            }

            AppLogger.Companion.log(tag + "=>TMS TCP CONNECT OK " + IpAddr + " " + TcpPort + "\n");
            Pair<Integer, byte[]> receivedData = tcpSocket.receiveData("TMSDATA");
            Log.d(tag, "PAYCO SEED RESPONSE result=" + receivedData.getFirst());
            Log.d(tag, "PAYCO SEED RESPONSE length=" + receivedData.getSecond().length);

            byte[] seedKey = new byte[16];
            // The key frame needs at least 17 bytes and a first byte of 0x05; bytes past the 17th
            // are ignored. The empty check comes first so that reading index 0 can't fail.
            if (receivedData.getSecond().length == 0 || receivedData.getSecond()[0] != 0x05 || receivedData.getSecond().length < 17) {
                AppLogger.Companion.log(tag + "=>TMS TCP SEED KET RECV ERROR[SIZE]=16\n");
                Charset eucKrCharset = Charset.forName("euc-kr");
                byte[] failBytes = "TMS TCP SEED KET RECV ERROR".getBytes(eucKrCharset);
                tcpSocket.closeSocket();
                return new Pair<>(-1, failBytes);
            }

            System.arraycopy(receivedData.getSecond(), 1, seedKey, 0, 16);

            Crypto.Companion crypto = Crypto.Companion;
            Charset utf8Charset = Charsets.UTF_8;
            // The request CRC is computed over the UTF-8 bytes of ReqCrcBaseData, not over
            // ReqData, and is then appended to ReqData.
            byte[] crcBaseBytes = ReqCrcBaseData.getBytes(utf8Charset);
            byte[] reqCrc = crypto.calcCrc(crcBaseBytes);

            byte[] requestData = ReqData;
            byte[] requestDataWithCrc = ArraysKt.plus(requestData, reqCrc);
            // Throws for non-empty signature data that isn't 1084 bytes, before anything is sent;
            // the catch below turns this into (0, empty).
            checkSignDataLength(ReqSignData);

            byte[] reqSignCrc = new byte[0];
            if (ReqSignData.length != 0) {
                reqSignCrc = crypto.calcCrc(ReqSignData);
            }

            // Plaintext layout: ReqData, its CRC, then the signature and its CRC only when
            // signature bytes were given.
            byte[] requestPlain = requestDataWithCrc;
            if (ReqSignData.length != 0) {
                requestPlain = ArraysKt.plus(requestDataWithCrc, ReqSignData);
                requestPlain = ArraysKt.plus(requestPlain, reqSignCrc);
            }

            Log.d(tag, "PAYCO REQUEST PLAIN length=" + ReqData.length);
            logChunked("PAYCO REQUEST CRC HEX", reqCrc);
            Log.d(tag, "PAYCO REQUEST WITH CRC length=" + requestDataWithCrc.length);
            Log.d(tag, "PAYCO SIGN DATA SENT length=" + ReqSignData.length);
            if (ReqSignData.length != 0) {
                Log.d(tag, "PAYCO SIGN CRC BASE length=" + ReqSignData.length);
                logChunked("PAYCO SIGN CRC HEX", reqSignCrc);
            }
            Log.d(tag, "PAYCO REQUEST ASSEMBLED main=" + ReqData.length + ", mainCrc=" + reqCrc.length
                    + ", sign=" + ReqSignData.length + ", signCrc=" + reqSignCrc.length
                    + ", total=" + requestPlain.length);

            byte[] SendData = seedEncData(seedKey, 16, requestPlain, requestPlain.length);

            String format = String.format("%04d", Arrays.copyOf(new Object[]{Integer.valueOf(SendData.length)}, 1));
            byte[] sLength = format.getBytes(utf8Charset);
            byte[] FinalData = ArraysKt.plus(sLength, SendData);
            // The frame is logged before sendData, because sendData zeroes the array after
            // writing.
            logChunked("PAYCO REQUEST FRAME HEX", FinalData);

            tcpSocket.sendData(FinalData);
            Log.d(tag, "PAYCO REQUEST SENT length=" + FinalData.length);

            receivedData = tcpSocket.receiveData("TMSDATA");
            Log.d(tag, "PAYCO RESPONSE result=" + receivedData.getFirst());
            logChunked("PAYCO RESPONSE ENCRYPTED HEX", receivedData.getSecond());

            // receiveData returns -2 on a closed or failed read. The throw routes that to the
            // catch, which closes the socket.
            if (receivedData.getFirst() <= 0) {
                throw new IllegalStateException("PAYCO response receive failed: " + receivedData.getFirst());
            }

            // The single 0x06 byte goes out after a successful read and before decryption. The
            // reply is decrypted whole, with no length header check.
            if (SendAck) {
                tcpSocket.sendData(new byte[] { 0x06 });
                Log.d(tag, "PAYCO RESPONSE ACK SENT");
            }

            byte[] responseBytes = seedDecData(seedKey, 16, receivedData.getSecond(), receivedData.getFirst());
            Log.d(tag, "PAYCO RESPONSE DECRYPTED length=" + responseBytes.length);
            tcpSocket.closeSocket();
            return new Pair<>(Integer.valueOf(responseBytes.length), responseBytes);
        } catch (Exception e) {
            AppLogger.Companion.log(tag + "=>requestDeviceSpecOverTcp Error :: " + e.getMessage() + " \n");
            Log.e(tag, "PAYCO TCP ERROR", e);
            tcpSocket.closeSocket();
            return new Pair<>(0, new byte[0]);
        }
    }

    // 서명 데이터는 비어 있거나 1084바이트여야 함
    public final void checkSignDataLength(byte[] signData) {
        if (signData.length == 0) {
            return;
        }

        // An empty array is accepted because the caller then adds no signature or signature CRC.
        boolean valid = signData.length == 1084;
        if (!valid) {
            String message = "Invalid PAYCO sign data length: " + signData.length;
            throw new IllegalArgumentException(message.toString());
        }
    }

    // 헥사 문자열을 3000자 단위로 나누어 로그 출력
    public final void logChunked(String label, byte[] data) {
        // A 7000-character hex string gives three chunks of 3000, 3000 and 1000. When the hex
        // string is empty, only the summary line is logged.
        List<String> chunks = StringsKt.chunked(Crypto.Companion.toHex(data), 3000);
        Log.d(tag, label + " length=" + data.length + ", chunks=" + chunks.size());
        int index = 0;
        for (String chunk : chunks) {
            index++;
            Log.d(tag, label + " [" + index + "/" + chunks.size() + "] " + chunk);
        }
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
