/*
 * Builds the byte frame sent back in answer to a device message. buildResponse first stores the
 * given PosUniqNum in the static posUniqNum, which every caller shares. It then checks the
 * incoming bytes and returns either buildFrame's result or an empty array. buildFrame wraps slices
 * of the device data with fixed text fields, the padded PosUniqNum and a random 12-digit number.
 * It then fills in a length field and appends FS, ETX and the value from
 * Crypto.Companion.calculateMac.
 */
package app.storage;

import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.random.Random;

import util.Crypto;

import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;

import kotlin.collections.ArraysKt;

/**
 * 与设备交互相关操作
 */
public final class DeviceFrameBuilder {
    /**
     * Static and shared by every caller. buildFrame reads it, so it must be set before a frame is
     * built, and buildResponse does this. The empty starting value pads to 16 spaces.
     */
    public static String posUniqNum = "";
    public static final DeviceFrameBuilder.Companion Companion = new DeviceFrameBuilder.Companion((DefaultConstructorMarker)null);

    public static final String getPosUniqNum() {
        return posUniqNum;
    }

    public static final void setPosUniqNum(String value) {
        posUniqNum = value;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getPosUniqNum() {
            return DeviceFrameBuilder.getPosUniqNum();
        }

        public final void setPosUniqNum(String value) {
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            DeviceFrameBuilder.setPosUniqNum(value);
        }

        public final byte[] generateSeqNoBytes() {
            // LongRange is inclusive at both ends, so the value lies from 1 to 999999999999. The
            // largest value has exactly 12 digits, so the zero-padded text is always 12 bytes; for
            // example, 42 becomes 000000000042.
            long seqNo = RangesKt.random(new LongRange(1L, 999999999999L), Random.Default);
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Object[] args = new Object[]{seqNo};
            String formatted = String.format("%012d", Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            byte[] bytes = formatted.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return bytes;
        }

        public final byte[] buildResponse(byte[] DeviceSrcData, String PosUniqNum) {
            Intrinsics.checkNotNullParameter(DeviceSrcData, "DeviceSrcData");
            Intrinsics.checkNotNullParameter(PosUniqNum, "PosUniqNum");
            // The value is stored before the check, so it changes even when no frame is built.
            this.setPosUniqNum(PosUniqNum);
            // A frame needs at least 18 bytes, because buildFrame copies indices 8 to 17, and byte
            // 7 must equal 87; any other input yields a zero-length array.
            if (DeviceSrcData.length >= 18 && DeviceSrcData[7] == 87) {
                return this.buildFrame(DeviceSrcData);
            } else {
                String empty = "";
                byte[] bytes = empty.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                return bytes;
            }
        }

        public final byte[] buildFrame(byte[] DeviceSrcData) {
            // STX followed by a length placeholder filled in below
            byte[] stx = new byte[]{(byte)2};
            Charset charset = Charsets.UTF_8;
            String lengthPlaceholder = "0000";
            byte[] bytes = lengthPlaceholder.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // Input bytes 8 to 17 land at frame offsets 5 to 14, right after STX and the 4-byte
            // placeholder; input bytes 0 to 7 are not copied.
            byte[] frame = ArraysKt.plus(ArraysKt.plus(stx, bytes), ArraysKt.copyOfRange(DeviceSrcData, 8, 18));
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Object[] posArgs = new Object[]{DeviceFrameBuilder.Companion.getPosUniqNum()};
            // %-16s pads on the right to 16 characters but never truncates, so a longer value
            // shifts every later field. Non-ASCII characters also take more than one byte each.
            String formatted = String.format("%-16s", Arrays.copyOf(posArgs, posArgs.length));
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            byte[] formattedBytes = formatted.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(formattedBytes, "getBytes(...)");
            frame = ArraysKt.plus(frame, formattedBytes);
            String text = "DL30  ";
            bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            frame = ArraysKt.plus(ArraysKt.plus(frame, bytes), this.generateSeqNoBytes());
            text = "S";
            bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            frame = ArraysKt.plus(frame, bytes);
            text = "          ";
            bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            frame = ArraysKt.plus(frame, bytes);
            text = "D09";
            bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // Everything from input byte 18 onward is carried over unchanged.
            frame = ArraysKt.plus(ArraysKt.plus(frame, bytes), ArraysKt.copyOfRange(DeviceSrcData, 18, DeviceSrcData.length));
            // length field counts everything after STX
            int frameLength = frame.length - 1;
            Object[] lengthArgs = new Object[]{frameLength};
            // With 18 input bytes and a short value, the frame is 1+4+10+16+6+12+1+10+3 = 63
            // bytes, so 62 is written as 0062. FS, ETX and the check value are added later and are
            // not counted.
            String lengthText = String.format("%04d", Arrays.copyOf(lengthArgs, lengthArgs.length));
            Intrinsics.checkNotNullExpressionValue(lengthText, "format(...)");
            formattedBytes = lengthText.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(formattedBytes, "getBytes(...)");
            // Overwrites the placeholder at offsets 1 to 4 in place, copying only the first four
            // characters of the formatted length.
            System.arraycopy(formattedBytes, 0, frame, 1, 4);
            // FS, ETX, then the check value over the whole frame
            frame = ArraysKt.plus(ArraysKt.plus(frame, (byte)28), (byte)3);
            // The check value is computed over the frame from STX through ETX and appended after
            // ETX.
            return ArraysKt.plus(frame, Crypto.Companion.calculateMac(frame));
        }
    }
}
