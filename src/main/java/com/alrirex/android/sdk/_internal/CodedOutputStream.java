package com.alrirex.android.sdk._internal;

import java.io.IOException;

/**
 * Writes protobuf wire format into a byte array.
 */
public final class CodedOutputStream {

    private final byte[] buffer;
    private int position;

    public CodedOutputStream(byte[] buffer) {
        this.buffer = buffer;
    }

    public void writeTag(int fieldNumber, int wireType) throws IOException {
        writeRawVarint32(ProtoUtil.makeTag(fieldNumber, wireType));
    }

    public void writeInt64(int fieldNumber, long value) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRETYPE_VARINT);
        writeRawVarint64(value);
    }

    /**
     * A negative value takes ten bytes, as its sign extension to 64 bits.
     */
    public void writeInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRETYPE_VARINT);
        if (value >= 0) {
            writeRawVarint32(value);
        } else {
            writeRawVarint64(value);
        }
    }

    public void writeFloat(int fieldNumber, float value) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRETYPE_FIXED32);
        writeFloatNoTag(value);
    }

    public void writeFloatNoTag(float value) throws IOException {
        writeRawLittleEndian32(Float.floatToIntBits(value));
    }

    public void writeDoubleNoTag(double value) throws IOException {
        writeRawLittleEndian64(Double.doubleToLongBits(value));
    }

    public void writeMessage(int fieldNumber, BaseMessage message) throws IOException {
        writeTag(fieldNumber, ProtoUtil.WIRETYPE_LENGTH_DELIMITED);
        writeRawVarint32(message.getCachedSize());
        message.writeTo(this);
    }

    public void writeRawByte(int value) throws IOException {
        if (position == buffer.length) {
            throw new IOException("Out of space: " + buffer.length + " bytes written");
        }
        buffer[position++] = (byte) value;
    }

    /**
     * Writes the value as an unsigned varint: seven bits a byte, low bits first.
     */
    public void writeRawVarint32(int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            writeRawByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte(value);
    }

    public void writeRawVarint64(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            writeRawByte(((int) value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    public void writeRawLittleEndian32(int value) throws IOException {
        for (int i = 0; i < 4; i++) {
            writeRawByte(value >> (8 * i));
        }
    }

    public void writeRawLittleEndian64(long value) throws IOException {
        for (int i = 0; i < 8; i++) {
            writeRawByte((int) (value >> (8 * i)));
        }
    }

    public void checkNoSpaceLeft() throws IOException {
        if (position != buffer.length) {
            throw new IOException((buffer.length - position) + " bytes left unwritten");
        }
    }

    public static int computeTagSize(int fieldNumber) {
        return computeRawVarint32Size(ProtoUtil.makeTag(fieldNumber, 0));
    }

    public static int computeInt64Size(int fieldNumber, long value) {
        return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
    }

    public static int computeInt32Size(int fieldNumber, int value) {
        return computeTagSize(fieldNumber) + (value >= 0 ? computeRawVarint32Size(value) : 10);
    }

    public static int computeMessageSize(int fieldNumber, BaseMessage message) {
        int size = message.getSerializedSize();
        return computeTagSize(fieldNumber) + computeRawVarint32Size(size) + size;
    }

    public static int computeRawVarint32Size(int value) {
        return computeRawVarint64Size(value & 0xFFFFFFFFL);
    }

    public static int computeRawVarint64Size(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }
}
