/*
 * Converts between the JSON text of the Flutter channel and the byte arrays of device and host
 * messages. The parse methods read fields with opt getters, so a missing key gives an empty
 * string, 0 or false rather than an error, while encodeMessage and decodeBytes build the JSON sent
 * back. Request text goes out as UTF-8 bytes and reply bytes are read as EUC-KR, or UTF-8 when
 * decodeBytes is asked. Methods that do not declare JSONException still pass it to callers
 * unchecked through sneakyThrow.
 */
package transaction;

import java.nio.charset.Charset;
import java.util.Base64;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON that the Flutter screens send over the channel and builds the text handed back.
 */
public final class MessageCodec {
    /**
     * Looked up once per codec and used for every reply text it decodes.
     */
    public final Charset eucKr = Charset.forName("euc-kr");

    /* HC, MD, UC 요청: COMMAND, DATA, HOST_IP, HOST_PORT */
    public final PacketData parsePacket(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // DATA becomes UTF-8 bytes; HOST_PORT is 0 when missing or not a number.
            return new PacketData(obj.optString("COMMAND"), obj.optString("DATA").getBytes(Charsets.UTF_8),
                    obj.optString("HOST_IP"), obj.optInt("HOST_PORT"));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /* Flutter로 돌려줄 응답: COMMAND_TYPE, RESULT(OK/FAIL), DATA(EUC-KR 문자열) */
    public final String encodeMessage(boolean ok, byte[] data, String type) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("COMMAND_TYPE", type);
            obj.put("RESULT", ok ? "OK" : "FAIL");
            // Bytes that are not valid EUC-KR become replacement characters rather than an error.
            obj.put("DATA", new String(data, eucKr));
            return obj.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /* HP 요청: HOST_IP, HOST_PORT, DATA, SIGN_DATA(Base64), MERCHANT_NO, TERMINAL_NO, ACK */
    public final PaycoData parsePaycoData(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // SIGN_DATA that is not valid Base64 makes the decoder throw IllegalArgumentException,
        // which is not the declared JSONException.
        return new PaycoData(obj.optString("HOST_IP"), obj.optInt("HOST_PORT"), obj.optString("DATA").getBytes(Charsets.UTF_8),
                Base64.getDecoder().decode(obj.optString("SIGN_DATA")), obj.optString("MERCHANT_NO"),
                obj.optString("TERMINAL_NO"), obj.optBoolean("ACK"));
    }

    public final String encodePaycoResponse(boolean ok, byte[] data, String type) {
        // Delegates unchanged, so HP replies use the same JSON format as encodeMessage.
        return encodeMessage(ok, data, type);
    }

    /* 장치 명령: (VANCODE, COMMAND_TYPE, 명령 바이트(COMMAND의 숫자를 16진수로) + DATA) */
    public final Triple<String, String, byte[]> parseJson(String json) throws JSONException {
        return buildCommand(json);
    }

    public final Triple<String, String, byte[]> buildCommand(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // COMMAND is hex text turned into one byte: "1A" gives 0x1A and a missing key gives 0.
            // Larger values keep only the low byte, e.g. "1FF" gives 0xFF; non-hex text throws
            // NumberFormatException.
            byte[] command = new byte[]{(byte) Integer.parseInt(obj.optString("COMMAND", "0"), 16)};
            // The command byte goes in front of the DATA bytes, e.g. COMMAND "A1" with DATA "12"
            // gives {0xA1, '1', '2'}.
            return new Triple<>(obj.optString("VANCODE"), obj.optString("COMMAND_TYPE"),
                    ArraysKt.plus(command, obj.optString("DATA").getBytes(Charsets.UTF_8)));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /* 명령 데이터 뒤에 붙는 서명 데이터(SIGN_DATA, Base64), 없으면 빈 배열 */
    public final byte[] extractSignature(String json) throws JSONException {
        // Parses the JSON again on its own, so it works on the same text passed to parseJson.
        return Base64.getDecoder().decode(new JSONObject(json).optString("SIGN_DATA"));
    }

    /* 장치 응답: VANCODE(4) COMMAND_TYPE(2) 결과(1) 명령(1) 데이터 */
    public final String decodeBytes(byte[] reply, boolean eucKrText) throws JSONException {
        JSONObject obj = new JSONObject();
        // Every field is cut with bounds checks, so a short reply gives empty fields instead of
        // throwing: a 5-byte reply yields a 4-character VANCODE, a 1-character COMMAND_TYPE and
        // empty RESULT, COMMAND and DATA.
        obj.put("VANCODE", new String(reply, 0, Math.min(4, reply.length), Charsets.UTF_8));
        obj.put("COMMAND_TYPE", reply.length > 4 ? new String(reply, 4, Math.min(2, reply.length - 4), Charsets.UTF_8) : "");
        // %02X treats a byte as unsigned, so 0xF0 prints as "F0" even though the Java byte is
        // negative.
        obj.put("RESULT", reply.length > 6 ? String.format("%02X", reply[6]) : "");
        obj.put("COMMAND", reply.length > 7 ? String.format("%02X", reply[7]) : "");
        byte[] data = reply.length > 8 ? ArraysKt.copyOfRange(reply, 8, reply.length) : new byte[0];
        // Only DATA follows eucKrText; VANCODE and COMMAND_TYPE are always read as UTF-8.
        obj.put("DATA", new String(data, eucKrText ? eucKr : Charsets.UTF_8));
        return obj.toString();
    }

    /**
     * Fields of an HC, MD or UC request as parsed by parsePacket; data is the only one that can be
     * replaced later.
     */
    public static final class PacketData {
        public final String command;
        public byte[] data;
        public final String ip;
        public final int port;

        public PacketData(String command, byte[] data, String ip, int port) {
            this.command = command;
            this.data = data;
            this.ip = ip;
            this.port = port;
        }

        public final String getCommand() {
            return command;
        }

        public final byte[] getData() {
            return data;
        }

        public final void setData(byte[] data) {
            this.data = data;
        }

        public final String getIp() {
            return ip;
        }

        public final int getPort() {
            return port;
        }
    }

    /**
     * Fields of an HP request as parsed by parsePaycoData; flag holds the ACK value.
     */
    public static final class PaycoData {
        public final String ip;
        public final int port;
        public final byte[] data;
        public final byte[] signData;
        public final String merchantNo;
        public final String terminalNo;
        public final boolean flag;

        public PaycoData(String ip, int port, byte[] data, byte[] signData, String merchantNo, String terminalNo, boolean flag) {
            this.ip = ip;
            this.port = port;
            this.data = data;
            this.signData = signData;
            this.merchantNo = merchantNo;
            this.terminalNo = terminalNo;
            this.flag = flag;
        }

        public final String getIp() {
            return ip;
        }

        public final int getPort() {
            return port;
        }

        public final byte[] getData() {
            return data;
        }

        public final byte[] getSignData() {
            return signData;
        }

        public final String getMerchantNo() {
            return merchantNo;
        }

        public final String getTerminalNo() {
            return terminalNo;
        }

        public final boolean isFlag() {
            return flag;
        }
    }

    // 검사 예외를 선언 없이 그대로 다시 던짐
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so the original exception is thrown as it is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
