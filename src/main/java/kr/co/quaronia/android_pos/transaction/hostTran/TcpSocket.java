/*
 * Wraps one client socket for host exchanges. connectTcp opens it with a 3-second connect timeout.
 * receiveData does a single read of up to 2048 bytes with a 20-second timeout. sendData writes and
 * then zeroes the caller's buffer, and closeSocket closes the socket. sendRequest makes up to two
 * connect attempts, then sends a frame from buildMessage, which frames data either in plain form
 * or after the native TranDataEnc call. Connect and read failures come back as negative codes or
 * false, paired with EUC-KR message bytes.
 */
package kr.co.quaronia.android_pos.transaction.hostTran;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import util.AppLogger;
import util.Crypto;

public final class TcpSocket {

    public String tag;
    public boolean connected;

    public Socket serverSocket;
    public InputStream inputStream;
    public OutputStream outputStream;

    /**
     * Holds the message of the last failed connect.
     */
    public String errorMessage;

    public TcpSocket() {
        this.tag = "TcpSocket";
        // 네이티브 라이브러리 로드
        System.loadLibrary("TranEnc_jni");
    }

    public final native byte[] TranDataEnc(byte[] inBuffer, int size);

    public final int connectTcp(String serverIp, int port) throws IOException {
        // Each call starts a fresh Socket. The stream fields are reassigned only after a
        // successful connect.
        serverSocket = new Socket();
        try {
            serverSocket.connect(new InetSocketAddress(serverIp, port), 3000);
        } catch (Exception e) {
            String message = e.getMessage();
            errorMessage = message;
            AppLogger.Companion.log(tag + "[ConnectTcp() CONNECT ERR]" + message + "\n");
            return -1;
        }

        InputStream inputStream = serverSocket.getInputStream();
        this.inputStream = new DataInputStream(inputStream);

        OutputStream outputStream = serverSocket.getOutputStream();
        this.outputStream = new DataOutputStream(outputStream);

        return 1;
    }

    public final byte[] toEucKrBytes(String value) {
        Charset eucKrCharset = Charset.forName("euc-kr");
        byte[] bytes = value.getBytes(eucKrCharset);
        return bytes;
    }

    /**
     * Requires a prior connectTcp, since it uses serverSocket and the stored input stream.
     */
    public final Pair<Integer, byte[]> receiveData(String TranType) throws IOException {
        // A read timeout throws SocketTimeoutException, an IOException, which the catch below
        // turns into -2.
        serverSocket.setSoTimeout(20000);

        byte[] SocketBuf = new byte[2048];
        int RecvLen;
        try {
            serverSocket.getInputStream();

            // One read returns whatever has arrived, up to 2048 bytes; later bytes of the same
            // reply stay for the next call.
            RecvLen = inputStream.read(SocketBuf, 0, 2048);
            // read returns -1 at end of stream; the socket is closed and -2 is returned with a
            // message.
            if (RecvLen <= 0) {
                AppLogger.Companion.log(tag + "[HostRecvData() RECV]SERVER SOCKET CLOSED\n");

                byte[] msgBytes = toEucKrBytes("통신 장애 발생!!!\n 다시 시도해 주세요.");

                serverSocket.close();
                return new Pair<>(-2, msgBytes);
            }
        } catch (IOException e) {
            Log.e(tag, "IO ERROR" + e.getMessage());
            AppLogger.Companion.log(tag + "[HostRecvData() RECV]SERVER SOCKET CLOSED\n");

            byte[] msgBytes = toEucKrBytes("SOCKET EXCEPT 통신 장애 발생!!!\n 다시 시도해 주세요.");

            serverSocket.close();
            return new Pair<>(-2, msgBytes);
        }

        byte[] PBuff = Arrays.copyOf(SocketBuf, RecvLen);

        Arrays.fill(SocketBuf, (byte) 0);
        Arrays.fill(SocketBuf, (byte) -1);
        Arrays.fill(SocketBuf, (byte) 0);

        // Replies of any type other than TMSDATA must be at least 60 bytes. A 59-byte reply closes
        // the socket, logs its hex and returns -2.
        if (!TranType.equals("TMSDATA")){
            if (RecvLen < 60) {
                byte[] msgBytes = toEucKrBytes("통신 장애 발생[INVALID DATA RECV]!!!\n 다시 시도해 주세요.");

                serverSocket.close();

                AppLogger.Companion.log(tag + "[HostRecvData() INVALID RECV]" + Crypto.Companion.toHex(PBuff) + "\n");
                return new Pair<>(-2, msgBytes);
            }
        }

        return new Pair<>(Integer.valueOf(PBuff.length), PBuff);
    }

    public final int sendData(byte[] HostSendData) throws IOException {
        OutputStream outputStream = this.outputStream;
        outputStream.write(HostSendData, 0, HostSendData.length);

        // The caller's array is cleared after the write, so callers must log or copy it first.
        // Write failures throw IOException; otherwise the result is 1.
        Arrays.fill(HostSendData, (byte) 0);
        Arrays.fill(HostSendData, (byte) -1);
        Arrays.fill(HostSendData, (byte) 0);

        return 1;
    }

    public final Pair<Boolean, byte[]> sendRequest(String IpAddr, int TcpPort, byte[] ReqData) throws IOException {
        byte[] errMsg;

        int callCount = 0;
        int iTcp = -1;

        // At most two connect attempts are made. For example, a first -1 then a 1 proceeds, while
        // two -1 results return the connection error.
        while (iTcp != 1) {
            if (callCount >= 2) {
                break;
            }

            iTcp = connectTcp(IpAddr, TcpPort);

            callCount++;
        }

        if (iTcp != 1) {
            errMsg = toEucKrBytes("IT SERVER 연결오류");
            return new Pair<>(false, errMsg);
        }

        // Always uses encrypted framing. ReqData is cleared below, and sendData clears the built
        // frame.
        int iRet = sendData(buildMessage(true, ReqData));

        Arrays.fill(ReqData, (byte) 0);
        Arrays.fill(ReqData, (byte) -1);
        Arrays.fill(ReqData, (byte) 0);
        // No reply is read here and the socket stays open; the true result carries an empty byte
        // array.
        if (iRet > 0) {
            Boolean success = true;

            Charset charset = Charsets.UTF_8;
            byte[] responseBytes = "".getBytes(charset);
            return new Pair<>(success, responseBytes);
        } else {
            errMsg = toEucKrBytes("IT SERVER 전송 오류");
            return new Pair<>(false, errMsg);
        }
    }

    public final byte[] buildMessage(boolean encrypt, byte[] ReqData) {
        byte[] sendMsg;
        // Plain frame: "D", "A", "000000", a four-digit length, then the data. For example, 25
        // data bytes give "DA0000000025" plus the data, 37 bytes.
        if (!encrypt) {
            Charset eucKrCharset = Charset.forName("euc-kr");
            byte[] byteArray = "D".getBytes(eucKrCharset);
            sendMsg = byteArray;

            Charset eucKrCharset2 = Charset.forName("euc-kr");
            byte[] byteArray2 = "A".getBytes(eucKrCharset2);

            sendMsg = ArraysKt.plus(sendMsg, byteArray2);

            Charset eucKrCharset3 = Charset.forName("euc-kr");
            byte[] byteArray3 = "000000".getBytes(eucKrCharset3);

            sendMsg = ArraysKt.plus(sendMsg, byteArray3);

            String sLen = String.valueOf(ReqData.length);
            Charset charset = Charset.forName("euc-kr");
            // padStart never truncates, so lengths above 9999 produce five or more digits.
            byte[] sLenB = StringsKt.padStart(sLen, 4, '0').getBytes(charset);

            sendMsg = ArraysKt.plus(sendMsg, sLenB);

            sendMsg = ArraysKt.plus(sendMsg, ReqData);

        } else {
            // The native output must hold at least 6 bytes. Its first 6 form the header and the
            // rest is the body. For example, a 70-byte output gives body length 64, prefix "0064"
            // and a 76-byte frame: "E", "A", the 6-byte header, the 4-byte prefix and the body.
            byte[] EncData = TranDataEnc(ReqData, ReqData.length);

            byte[] tmpHeader = new byte[6];
            System.arraycopy(EncData, 0, tmpHeader, 0, 6);

            int byteLen = EncData.length - 6;
            byte[] tmpData = new byte[byteLen];
            System.arraycopy(EncData, 6, tmpData, 0, byteLen);

            Charset utf8Charset = Charsets.UTF_8;
            byte[] byteArray = "E".getBytes(utf8Charset);
            sendMsg = byteArray;

            byte[] byteArray2 = "A".getBytes(utf8Charset);
            sendMsg = ArraysKt.plus(sendMsg, byteArray2);

            sendMsg = ArraysKt.plus(sendMsg, tmpHeader);

            String sLen = String.valueOf(byteLen);
            byte[] sLenB = StringsKt.padStart(sLen, 4, '0').getBytes(utf8Charset);

            sendMsg = ArraysKt.plus(sendMsg, sLenB);

            sendMsg = ArraysKt.plus(sendMsg, tmpData);
        }

        return sendMsg;
    }

    /**
     * Requires a prior connectTcp, since serverSocket is only created there.
     */
    public final void closeSocket() throws IOException {
        serverSocket.close();
    }

    public final boolean getConnected() {
        return connected;
    }

    public final void setConnected(boolean z) {
        connected = z;
    }
}
