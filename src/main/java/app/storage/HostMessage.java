/*
 * Parses a host message whose tag-value area starts at byte 60 into parallel lists of tags and
 * values, and builds a reply buffer from them. parseHostData and processHostData both copy that
 * area into TagValueData and run buildDataList. getValueByTag then searches DataList, so one of
 * the two must run first or the getters throw. processHostData also builds outBuffer from the
 * command byte, the text 02, echoed message bytes and selected tag values, and returns false once
 * a non-0000 A63 code is seen.
 */
package app.storage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlin.collections.ArraysKt;

public final class HostMessage {
    public HostMessage.TagDataList DataList;
    public byte[] TagValueData;
    /**
     * processHostData starts it afresh from the command byte, so each reply holds only its own
     * bytes.
     */
    public byte[] outBuffer = new byte[1];

    public final void clearBuffers() {
        // Ends with zeros after three fills. The array keeps its length and is not replaced, so if
        // outBuffer is the A71 value array taken from DataList, that list entry is zeroed too.
        Arrays.fill(this.outBuffer, (byte)0);
        Arrays.fill(this.outBuffer, (byte)-1);
        Arrays.fill(this.outBuffer, (byte)0);
    }

    public final HostMessage.TagDataList buildDataList() {
        ArrayList tags = new ArrayList();
        ArrayList data = new ArrayList();
        int index = 0;

        // each entry: 3-byte tag, value bytes up to FS (28); ETX (3) ends the list
        while(index < this.getTagValueData().length && this.getTagValueData()[index] != 3) {
            // Fewer than 4 bytes left cannot hold a tag plus one value byte, so parsing stops.
            if (index + 4 > this.getTagValueData().length) {
                break;
            }

            byte[] tmptag = new byte[3];
            System.arraycopy(this.getTagValueData(), index, tmptag, 0, 3);
            // The byte right after the tag always starts the value, even if it is FS or ETX, so
            // every value is at least one byte long.
            byte[] tmpvalue = new byte[]{this.getTagValueData()[index + 3]};
            index += 4;

            while(index < this.getTagValueData().length && this.getTagValueData()[index] != 3) {
                // An entry is added only when its FS is reached. If ETX or the end of the data
                // comes first, the partial entry is dropped and parsing ends. For example, A63
                // then 0000 then FS gives tag A63 with value 0000.
                if (this.getTagValueData()[index] == 28) {
                    tags.add(tmptag);
                    data.add(tmpvalue);
                    ++index;
                    break;
                }

                tmpvalue = ArraysKt.plus(tmpvalue, this.getTagValueData()[index]);
                ++index;
            }
        }

        HostMessage.TagDataList dataList = new HostMessage.TagDataList(tags, data);
        return dataList;
    }

    public final HostMessage.TagDataList getDataList() {
        HostMessage.TagDataList dataList = this.DataList;
        if (dataList == null) {
            // Throws Kotlin's UninitializedPropertyAccessException until a parse has called
            // setDataList.
            Intrinsics.throwUninitializedPropertyAccessException("DataList");
        }

        return dataList;
    }

    public final void setDataList(HostMessage.TagDataList value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.DataList = value;
    }

    public final byte[] getTagValueData() {
        byte[] tagValueData = this.TagValueData;
        if (tagValueData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("TagValueData");
        }

        return tagValueData;
    }

    public final void setTagValueData(byte[] value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.TagValueData = value;
    }

    public final byte[] getOutBuffer() {
        return this.outBuffer;
    }

    public final String getValueByTag(String Tag) {
        Intrinsics.checkNotNullParameter(Tag, "Tag");
        // Linear search in list order. With duplicate tags the first one wins, and an empty list
        // or no match returns the empty string.
        int lastIndex = this.getDataList().getTags().size() - 1;
        if (0 <= lastIndex) {
            int i = 0;

            while(true) {
                if (Tag.equals(new String((byte[])this.getDataList().getTags().get(i), Charsets.UTF_8))) {
                    return new String((byte[])this.getDataList().getData().get(i), Charsets.UTF_8);
                }

                if (i == lastIndex) {
                    return "";
                }

                ++i;
            }
        } else {
            return "";
        }
    }

    public final boolean processHostData(byte[] HostSrcData, byte SrcCmd) {
        Intrinsics.checkNotNullParameter(HostSrcData, "HostSrcData");
        // Short input returns before any field changes, so the previous DataList and outBuffer
        // stay as they were.
        if (HostSrcData.length < 60) {
            return false;
        }

        boolean realResult = true;
        byte[] por = ArraysKt.copyOfRange(HostSrcData, 5, 15);
        this.setTagValueData(new byte[HostSrcData.length - 60]);
        System.arraycopy(HostSrcData, 60, this.getTagValueData(), 0, HostSrcData.length - 60);
        this.setDataList(this.buildDataList());
        // The reply starts as the command byte, the two bytes of 02 and message bytes 5 to 14, 13
        // bytes in all. With no tags, this is the whole reply.
        this.outBuffer = new byte[]{SrcCmd};
        byte[] buffer = this.outBuffer;
        Charset charset = Charsets.UTF_8;
        String marker = "02";
        byte[] bytes = marker.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        this.outBuffer = ArraysKt.plus(buffer, bytes);
        this.outBuffer = ArraysKt.plus(this.outBuffer, por);
        int lastIndex = this.getDataList().getTags().size() - 1;
        int i = 0;
        if (0 <= lastIndex) {
            while(true) {
                String padding;
                Charset tagCharset;
                // a result code other than 0000 marks the response as failed
                if ("A63".equals(new String((byte[])this.getDataList().getTags().get(i), tagCharset = Charsets.UTF_8))) {
                    String resultCode = new String((byte[])this.getDataList().getData().get(i), tagCharset);
                    // Only the first four characters are compared, so 00001 counts as success,
                    // while a shorter code such as 00 counts as failure.
                    if (resultCode.length() > 4) {
                        resultCode = resultCode.substring(0, 4);
                        Intrinsics.checkNotNullExpressionValue(resultCode, "substring(...)");
                    }

                    if (!"0000".equals(resultCode)) {
                        realResult = false;
                    }
                }

                // D70 appends its value and three spaces, then stops the scan. Tags after it,
                // including a later A63, are never examined and cannot change the result.
                if ("D70".equals(new String((byte[])this.getDataList().getTags().get(i), tagCharset))) {
                    buffer = this.outBuffer;
                    Object value = this.getDataList().getData().get(i);
                    byte[] valueBytes = (byte[])value;
                    this.outBuffer = ArraysKt.plus(buffer, valueBytes);
                    padding = "   ";
                    bytes = padding.getBytes(tagCharset);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    this.outBuffer = ArraysKt.plus(this.outBuffer, bytes);
                    break;
                }

                // A71 applies only after a failing A63 earlier in the list. It replaces the whole
                // reply, dropping the command and echoed bytes, and outBuffer becomes the very
                // array stored in DataList.
                if (!realResult && "A71".equals(new String((byte[])this.getDataList().getTags().get(i), tagCharset))) {
                    new String((byte[])this.getDataList().getData().get(i), tagCharset);
                    this.outBuffer = (byte[])this.getDataList().getData().get(i);
                    break;
                }

                if (i == lastIndex) {
                    break;
                }

                ++i;
            }
        }

        new HostMessage.TagDataList(new ArrayList<>(), new ArrayList<>());
        // TagValueData ends zero-filled, but DataList holds its own copied arrays, so
        // getValueByTag still works afterwards.
        Arrays.fill(this.getTagValueData(), (byte)0);
        Arrays.fill(this.getTagValueData(), (byte)-1);
        Arrays.fill(this.getTagValueData(), (byte)0);
        return realResult;
    }

    /**
     * Same parse as processHostData, but it leaves outBuffer alone and does not clear
     * TagValueData.
     */
    public final boolean parseHostData(byte[] HostSrcData) {
        Intrinsics.checkNotNullParameter(HostSrcData, "HostSrcData");
        if (HostSrcData.length < 60) {
            return false;
        }
        this.setTagValueData(new byte[HostSrcData.length - 60]);
        System.arraycopy(HostSrcData, 60, this.getTagValueData(), 0, HostSrcData.length - 60);
        this.setDataList(this.buildDataList());
        return true;
    }

    public HostMessage() {
    }

    /**
     * Two lists kept in step by index. equals and hashCode go through ArrayList, which compares
     * byte arrays by identity, so equal bytes held in distinct arrays are unequal.
     */
    public static final class TagDataList {
        public ArrayList<byte[]> tags;
        public ArrayList<byte[]> data;

        public final ArrayList<byte[]> getTags() {
            return this.tags;
        }

        public final ArrayList<byte[]> getData() {
            return this.data;
        }

        public TagDataList(ArrayList<byte[]> Tag, ArrayList<byte[]> Data) {
            Intrinsics.checkNotNullParameter(Tag, "Tag");
            Intrinsics.checkNotNullParameter(Data, "Data");
            this.tags = Tag;
            this.data = Data;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TagDataList)) {
                return false;
            }
            TagDataList that = (TagDataList) other;
            if (!Intrinsics.areEqual(this.tags, that.tags)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.data, that.data)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return this.tags.hashCode() * 31 + this.data.hashCode();
        }

        @Override
        public String toString() {
            return "SafeKeyDownData(Tag=" + this.tags + ", Data=" + this.data + ")";
        }
    }
}
