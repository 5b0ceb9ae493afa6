package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Byte helpers for host frames: the MAC appended to host requests, the PAYCO CRC and hex text.
 */
public final class Crypto {
    public static final Companion Companion = new Companion();

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two characters a byte. */
    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF), high byte first. */
    public static byte[] calcCrc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /** MAC of a host frame: the hex text of the first 8 bytes of its SHA-256, 16 ASCII characters. */
    public static byte[] calculateMac(byte[] frame) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(frame);
            return toHex(Arrays.copyOf(digest, 8)).getBytes(StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Companion {
        public final String toHex(byte[] data) {
            return Crypto.toHex(data);
        }

        public final byte[] calcCrc(byte[] data) {
            return Crypto.calcCrc(data);
        }

        public final byte[] calculateMac(byte[] frame) {
            return Crypto.calculateMac(frame);
        }
    }
}
