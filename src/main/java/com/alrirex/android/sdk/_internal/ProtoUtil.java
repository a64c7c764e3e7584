package com.alrirex.android.sdk._internal;

import java.io.IOException;

/**
 * Helpers of the generated message code.
 */
public final class ProtoUtil {

    public static final float[] EMPTY_FLOAT_ARRAY = {};
    public static final double[] EMPTY_DOUBLE_ARRAY = {};

    static final int WIRETYPE_VARINT = 0;
    static final int WIRETYPE_FIXED64 = 1;
    static final int WIRETYPE_LENGTH_DELIMITED = 2;
    static final int WIRETYPE_START_GROUP = 3;
    static final int WIRETYPE_END_GROUP = 4;
    static final int WIRETYPE_FIXED32 = 5;

    private ProtoUtil() {
    }

    static int makeTag(int fieldNumber, int wireType) {
        return (fieldNumber << 3) | wireType;
    }

    /**
     * Skips the value of a field no message knows.
     *
     * @return false when the tag ends a group, so the caller stops reading
     */
    public static boolean parseUnknownField(CodedInputStream input, int tag) throws IOException {
        return input.skipField(tag);
    }

    /**
     * Counts the values of a repeated field that follow each other with the same tag, the first
     * one's tag just read. The input is left where it was.
     */
    public static int getRepeatedFieldArrayLength(CodedInputStream input, int tag) throws IOException {
        int length = 1;
        int start = input.getPosition();
        input.skipField(tag);
        while (input.readTag() == tag) {
            input.skipField(tag);
            length++;
        }
        input.rewindToPosition(start);
        return length;
    }
}
