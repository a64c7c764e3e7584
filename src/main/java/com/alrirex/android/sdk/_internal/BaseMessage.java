package com.alrirex.android.sdk._internal;

import java.io.IOException;

/**
 * Base of the protobuf messages: a message writes its set fields, computes their size and merges
 * fields read from input. The base writes nothing and has size 0.
 */
public abstract class BaseMessage {

    /**
     * The size last computed by getSerializedSize, or -1 before that.
     */
    protected volatile int cachedSize = -1;

    /**
     * @return the size computed last, computing it if that never happened
     */
    public int getCachedSize() {
        if (cachedSize < 0) {
            getSerializedSize();
        }
        return cachedSize;
    }

    public int getSerializedSize() {
        int size = computeSerializedSize();
        cachedSize = size;
        return size;
    }

    protected int computeSerializedSize() {
        return 0;
    }

    public void writeTo(CodedOutputStream output) throws IOException {
    }

    public abstract BaseMessage mergeFrom(CodedInputStream input) throws IOException;

    public static byte[] toByteArray(BaseMessage message) {
        byte[] result = new byte[message.getSerializedSize()];
        try {
            CodedOutputStream output = new CodedOutputStream(result);
            message.writeTo(output);
            output.checkNoSpaceLeft();
        } catch (IOException e) {
            throw new IllegalStateException("Serialized size and written bytes differ", e);
        }
        return result;
    }

    public static <T extends BaseMessage> T mergeFrom(T message, byte[] data) throws IOException {
        CodedInputStream input = new CodedInputStream(data);
        message.mergeFrom(input);
        input.checkLastTagWas(0);
        return message;
    }
}
