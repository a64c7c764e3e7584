package com.alrirex.android.sdk._internal;

import java.io.IOException;

/**
 * Reads protobuf wire format from a byte array. A pushed limit ends the input early, at the end
 * of a length-delimited field; popLimit restores the one before.
 */
public final class CodedInputStream {

    private final byte[] buffer;
    private int position;
    private int limit;
    private int lastTag;

    public CodedInputStream(byte[] buffer) {
        this.buffer = buffer;
        this.limit = buffer.length;
    }

    /**
     * @return the next tag, or 0 at the end of the input
     */
    public int readTag() throws IOException {
        if (position == limit) {
            lastTag = 0;
            return 0;
        }
        lastTag = readRawVarint32();
        if (lastTag >>> 3 == 0) {
            throw new IOException("Invalid tag " + lastTag);
        }
        return lastTag;
    }

    public void checkLastTagWas(int value) throws IOException {
        if (lastTag != value) {
            throw new IOException("Message ended with tag " + lastTag + " instead of " + value);
        }
    }

    /**
     * Skips the value of the tag just read.
     *
     * @return false when the tag ends a group
     */
    public boolean skipField(int tag) throws IOException {
        switch (tag & 7) {
            case ProtoUtil.WIRETYPE_VARINT:
                readRawVarint64();
                return true;
            case ProtoUtil.WIRETYPE_FIXED64:
                skipRawBytes(8);
                return true;
            case ProtoUtil.WIRETYPE_LENGTH_DELIMITED:
                skipRawBytes(readRawVarint32());
                return true;
            case ProtoUtil.WIRETYPE_START_GROUP:
                int groupTag;
                do {
                    groupTag = readTag();
                } while (groupTag != 0 && skipField(groupTag));
                checkLastTagWas(ProtoUtil.makeTag(tag >>> 3, ProtoUtil.WIRETYPE_END_GROUP));
                return true;
            case ProtoUtil.WIRETYPE_END_GROUP:
                return false;
            case ProtoUtil.WIRETYPE_FIXED32:
                skipRawBytes(4);
                return true;
            default:
                throw new IOException("Invalid wire type in tag " + tag);
        }
    }

    public long readInt64() throws IOException {
        return readRawVarint64();
    }

    public void readMessage(BaseMessage message) throws IOException {
        int oldLimit = pushLimit(readRawVarint32());
        message.mergeFrom(this);
        checkLastTagWas(0);
        popLimit(oldLimit);
    }

    /**
     * Reads a varint into an int; of a longer one, such as a negative int32's ten bytes, the high
     * bits are dropped.
     */
    public int readRawVarint32() throws IOException {
        return (int) readRawVarint64();
    }

    public long readRawVarint64() throws IOException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Malformed varint");
    }

    public int readRawLittleEndian32() throws IOException {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result |= (readRawByte() & 0xFF) << (8 * i);
        }
        return result;
    }

    public long readRawLittleEndian64() throws IOException {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            result |= (long) (readRawByte() & 0xFF) << (8 * i);
        }
        return result;
    }

    public byte readRawByte() throws IOException {
        if (position == limit) {
            throw new IOException("Truncated message");
        }
        return buffer[position++];
    }

    private void skipRawBytes(int size) throws IOException {
        if (size < 0 || size > limit - position) {
            throw new IOException("Truncated message");
        }
        position += size;
    }

    /**
     * Ends the input byteLimit bytes from here.
     *
     * @return the limit before, for popLimit
     */
    public int pushLimit(int byteLimit) throws IOException {
        int newLimit = position + byteLimit;
        if (byteLimit < 0 || newLimit > limit) {
            throw new IOException("Truncated message");
        }
        int oldLimit = limit;
        limit = newLimit;
        return oldLimit;
    }

    public void popLimit(int oldLimit) {
        limit = oldLimit;
    }

    public int getPosition() {
        return position;
    }

    public void rewindToPosition(int position) {
        this.position = position;
    }
}
