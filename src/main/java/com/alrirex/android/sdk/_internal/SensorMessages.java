/*
 * Encodes and decodes four sensor-sample records in the protobuf wire format using the nano
 * runtime. SampleMessage is the outer record, and it nests DoubleArraysMessage, DoubleFloatMessage
 * and FloatValueMessage as length-delimited sub-messages. Every class keeps the same contract.
 * writeTo emits the set fields in ascending field-number order. computeSerializedSize must count
 * exactly those bytes, because the runtime writes that count as the length prefix of each nested
 * message. mergeFrom reads tags until the input or the current limit ends: it overwrites scalars,
 * appends to arrays and merges into nested instances that already exist. Zero scalars and null or
 * empty arrays are left out of the output.
 */
package com.alrirex.android.sdk._internal;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The message classes are nested in an interface, which makes each of them implicitly public and
 * static. Callers reach them as SensorMessages.SampleMessage and so on, without an enclosing
 * instance.
 */
public interface SensorMessages {
    /**
     * Outer record with fourteen fields, numbered 1 to 14 on the wire. Each tag constant in
     * writeTo and mergeFrom is the field number shifted left three bits, ORed with the wire type:
     * 0 for varint, 1 for fixed64, 2 for length-delimited, 5 for fixed32.
     */
    final class SampleMessage extends MessageNano {

        /**
         * Field 1, an int64 varint with tag 8 (1 << 3 | 0). Zero counts as unset and is not
         * written.
         */
        public long timestamp = 0L;

        /**
         * <code>packedValues = 2;</code>
         */
        public float[] packedValues = WireFormatNano.EMPTY_FLOAT_ARRAY;


        /**
         * Field 3, a fixed32 float with tag 29 (3 << 3 | 5). It is written whenever its bit
         * pattern differs from positive zero.
         */
        public float valueX = 0.0F;

        /**
         * Field 4, a fixed32 float with tag 37, under the same zero rule as valueX.
         */
        public float valueY = 0.0F;

        /**
         * <code>doubleValues = 5;</code>
         */
        public double[] doubleValues = WireFormatNano.EMPTY_DOUBLE_ARRAY;


        /**
         * Field 6, a nested DoubleArraysMessage with tag 50 (6 << 3 | 2). Null means absent, and
         * mergeFrom creates the instance on the field's first occurrence.
         */
        public DoubleArraysMessage payloadB = null;

        /**
         * Field 7, a nested DoubleFloatMessage with tag 58, handled the same way as payloadB.
         */
        public DoubleFloatMessage payloadC = null;

        /**
         * Field 8, a fixed32 float with tag 69 (8 << 3 | 5).
         */
        public float floatValue = 0.0F;

        /**
         * <code>extraFloats = 9;</code>
         */
        public float[] extraFloats = WireFormatNano.EMPTY_FLOAT_ARRAY;


        /**
         * Field 10, a fixed32 float with tag 85.
         */
        public float valueZ = 0.0F;

        /**
         * Field 11, a fixed32 float with tag 93.
         */
        public float valueW = 0.0F;

        /**
         * Field 12, an int32 varint with tag 96 (12 << 3 | 0). Zero is not written.
         */
        public int mode = 0;

        /**
         * Field 13, a fixed32 float with tag 109.
         */
        public float scale = 0.0F;

        /**
         * Field 14, a nested FloatValueMessage with tag 114 (14 << 3 | 2). Null means absent.
         */
        public FloatValueMessage payloadA = null;

        public SampleMessage() {
            // -1 marks the size as not yet computed, so the runtime calls computeSerializedSize
            // before it first uses the cached size. The other constructors below do the same.
            cachedSize = -1;
        }

        /**
         * Writes each set field in ascending field-number order. The number of bytes produced here
         * must equal computeSerializedSize, because an enclosing message writes that number as
         * this message's length prefix. Unknown fields skipped by mergeFrom are not stored, so
         * they are never written back.
         */
        @Override
        public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (timestamp != 0L) {
                output.writeInt64(1, timestamp);
            }
            // Field 2 goes out packed: the tag byte 18 (2 << 3 | 2), then the payload length, then
            // each float as 4 little-endian bytes. Three values give the bytes 18, 12 and then 12
            // bytes of data.
            if (packedValues != null && packedValues.length > 0) {
                output.writeRawVarint32(18);
                output.writeRawVarint32(packedValues.length * 4);
                for (int i = 0; i < packedValues.length; i++) {
                    output.writeFloatNoTag(packedValues[i]);
                }

            }
            // Comparing bit patterns instead of using != keeps -0.0F from being dropped. -0.0F ==
            // 0.0F is true, but the two have different bits, so a negative zero is still written.
            if (Float.floatToIntBits(valueX) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(3, valueX);
            }
            if (Float.floatToIntBits(valueY) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(4, valueY);
            }
            // Field 5 goes out packed with tag 42 (5 << 3 | 2), 8 little-endian bytes per double.
            if (doubleValues != null && doubleValues.length > 0) {
                output.writeRawVarint32(42);
                output.writeRawVarint32(doubleValues.length * 8);
                for (int i = 0; i < doubleValues.length; i++) {
                    output.writeDoubleNoTag(doubleValues[i]);
                }

            }
            // writeMessage writes tag 50, then the nested message's serialized size as a varint,
            // then its fields.
            if (payloadB != null) {
                output.writeMessage(6, payloadB);
            }
            if (payloadC != null) {
                output.writeMessage(7, payloadC);
            }
            if (Float.floatToIntBits(floatValue) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(8, floatValue);
            }
            // Unlike the other arrays, field 9 is written unpacked. Each element gets its own
            // fixed32 entry with tag 77 (9 << 3 | 5), which mergeFrom reads back through case 77.
            // computeSerializedSize counts each entry as one tag byte plus 4 data bytes.
            if (extraFloats != null && extraFloats.length > 0) {
                for (int i = 0; i < extraFloats.length; i++) {
                    output.writeFloat(9, extraFloats[i]);
                }

            }
            if (Float.floatToIntBits(valueZ) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(10, valueZ);
            }
            if (Float.floatToIntBits(valueW) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(11, valueW);
            }
            // An int32 is written as a varint, so a negative mode takes ten bytes;
            // computeInt32Size counts the same ten.
            if (mode != 0) {
                output.writeInt32(12, mode);
            }
            if (Float.floatToIntBits(scale) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(13, scale);
            }
            if (payloadA != null) {
                output.writeMessage(14, payloadA);
            }
            super.writeTo(output);
        }

        /**
         * Adds up the bytes writeTo will emit, field by field, under the same conditions and with
         * the same encodings. A change to either method has to be mirrored in the other, or nested
         * length prefixes will not match the bytes that follow them.
         */
        @Override
        protected final int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (timestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, timestamp);
            }
            // A packed size is the data bytes, plus one tag byte, plus the varint of the length.
            // The literal 1 holds because tag 18 fits in a single varint byte. For 3 floats: 12 +
            // 1 + 1 = 14.
            if (packedValues != null && packedValues.length > 0) {
                int dataSize = packedValues.length * 4;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (Float.floatToIntBits(valueX) != Float.floatToIntBits(0.0F)) {
                // A fixed32 field costs its tag plus 4 bytes. Tag 29 takes one byte, so this adds
                // 5.
                size += CodedOutputByteBufferNano.computeTagSize(3) + 4;
            }
            if (Float.floatToIntBits(valueY) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(4) + 4;
            }
            // For 20 doubles: 160 data bytes, 1 tag byte and 2 length bytes (160 is above 127 and
            // needs a two-byte varint), for 163 in all.
            if (doubleValues != null && doubleValues.length > 0) {
                int dataSize = doubleValues.length * 8;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (payloadB != null) {
                // computeMessageSize includes the tag, the length prefix and the nested message's
                // own size, which is computed recursively.
                size += CodedOutputByteBufferNano.computeMessageSize(6, payloadB);
            }
            if (payloadC != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, payloadC);
            }
            if (Float.floatToIntBits(floatValue) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(8) + 4;
            }
            if (extraFloats != null && extraFloats.length > 0) {
                // The loop adds 4 per element. Three floats give a dataSize of 12, and with one
                // byte for each tag 77 the total is 15.
                int dataSize = 0;
                for (int index = 0; index < extraFloats.length; index++) {
                    dataSize += 4;
                }

                // one tag byte per unpacked element
                size = size + dataSize + extraFloats.length * 1;
            }
            if (Float.floatToIntBits(valueZ) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(10) + 4;
            }
            if (Float.floatToIntBits(valueW) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(11) + 4;
            }
            if (mode != 0) {
                // Counts the one-byte tag plus the varint length of mode. Mode 5 costs 2 bytes,
                // and any negative mode costs 11.
                size += CodedOutputByteBufferNano.computeInt32Size(12, mode);
            }
            if (Float.floatToIntBits(scale) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(13) + 4;
            }
            if (payloadA != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(14, payloadA);
            }
            return size;
        }

        /**
         * Reads one tag after another until readTag returns 0, then returns this. Fields that are
         * already set are merged with what is read: a scalar takes the last value seen, an array
         * is extended, and a nested message is merged into the existing instance instead of being
         * replaced.
         */
        @Override
        public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Any other tag is skipped with parseUnknownField and its data thrown away. A
                    // false result stops parsing and returns the message as read so far.
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    // readTag returns 0 at the end of the input or of the current pushed limit;
                    // this is how a nested parse inside readMessage ends.
                    case 0:
                        return this;

                    case 8:
                        // Field 1 as a varint. A later occurrence replaces the earlier value.
                        timestamp = input.readInt64();
                        break;

                    // Packed form of field 2. The length prefix is pushed as a limit so the reads
                    // stay inside this entry. count is length / 4, and the new values are appended
                    // after the ones already held: with 2 existing values and a 12-byte payload,
                    // count is 3 and the array grows to 5.
                    case 18: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 4;
                        int index;
                        if (packedValues == null) {
                            index = 0;
                        } else {
                            index = packedValues.length;
                        }
                        // A new array is always allocated and then assigned to the field, so the
                        // shared empty default array is never written into.
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(packedValues, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        }
                        packedValues = values;
                        // popLimit restores the enclosing limit that pushLimit returned. It must
                        // run after the reads, or the rest of the message would be parsed against
                        // this entry's limit.
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked form of field 2, tag 21 (2 << 3 | 5), accepted so that either
                    // encoding decodes. getRepeatedFieldArrayLength counts this tag and the run of
                    // identical tags right after it, at least 1, and leaves the input at the first
                    // value.
                    case 21: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 21);
                        int index;
                        if (packedValues == null) {
                            index = 0;
                        } else {
                            index = packedValues.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(packedValues, 0, values, 0, index);
                        }
                        // Every value but the last is followed by a readTag that consumes the next
                        // identical tag. The last value is read without one, so the while loop's
                        // readTag sees the following field. Three consecutive entries on an array
                        // of 2 fill slots 2 and 3 in the loop and slot 4 after it.
                        for (; index < values.length - 1; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                            input.readTag();
                        }

                        values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        packedValues = values;
                        break;
                    }

                    case 29:
                        // Four little-endian bytes, reinterpreted as a float bit pattern.
                        valueX = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    case 37:
                        valueY = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    // Unpacked form of field 5, tag 41 (5 << 3 | 1), with 8 bytes per value. It
                    // works the same way as case 21.
                    case 41: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 41);
                        int index;
                        if (doubleValues == null) {
                            index = 0;
                        } else {
                            index = doubleValues.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(doubleValues, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                            input.readTag();
                        }

                        values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        doubleValues = values;
                        break;
                    }

                    // Packed form of field 5, the form writeTo produces. count is length / 8, so a
                    // 24-byte payload appends 3 doubles.
                    case 42: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 8;
                        int index;
                        if (doubleValues == null) {
                            index = 0;
                        } else {
                            index = doubleValues.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(doubleValues, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        }
                        doubleValues = values;
                        input.popLimit(limit);
                        break;
                    }

                    case 50:
                        // An existing payloadB is kept and merged into, so its arrays are
                        // extended, not replaced. readMessage bounds the nested parse by the
                        // length prefix.
                        if (payloadB == null) {
                            payloadB = new DoubleArraysMessage();
                        }
                        input.readMessage(payloadB);
                        break;

                    case 58:
                        // Field 7 is merged into payloadC in the same way.
                        if (payloadC == null) {
                            payloadC = new DoubleFloatMessage();
                        }
                        input.readMessage(payloadC);
                        break;

                    case 69:
                        // Field 8. A later occurrence overwrites the earlier one.
                        floatValue = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    // Packed form of field 9. writeTo emits this field unpacked, but both forms
                    // are read.
                    case 74: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 4;
                        int index;
                        if (extraFloats == null) {
                            index = 0;
                        } else {
                            index = extraFloats.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(extraFloats, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        }
                        extraFloats = values;
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked form of field 9, tag 77, which is the form writeTo produces. The
                    // values are appended after any already held.
                    case 77: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 77);
                        int index;
                        if (extraFloats == null) {
                            index = 0;
                        } else {
                            index = extraFloats.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(extraFloats, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                            input.readTag();
                        }

                        values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        extraFloats = values;
                        break;
                    }

                    case 85:
                        // Field 10, fixed32.
                        valueZ = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    case 93:
                        // Field 11, fixed32.
                        valueW = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    case 96:
                        // Field 12. readRawVarint32 keeps the low 32 bits, so the ten-byte varint
                        // that writeInt32 emits for a negative mode decodes to the same int.
                        mode = input.readRawVarint32();
                        break;

                    case 109:
                        // Field 13, fixed32.
                        scale = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    case 114:
                        // Field 14. It is merged into the existing payloadA or into a new one.
                        if (payloadA == null) {
                            payloadA = new FloatValueMessage();
                        }
                        input.readMessage(payloadA);
                        break;
                }
            }
        }
    }
    /**
     * Four repeated double fields, numbered 1 to 4. All are written packed with the one-byte tags
     * 10, 18, 26 and 34, and each is read in packed or unpacked form.
     */
    final class DoubleArraysMessage extends MessageNano {

        /**
         * <code>valuesA = 1;</code>
         */
        public double[] valuesA = WireFormatNano.EMPTY_DOUBLE_ARRAY;

        /**
         * <code>valuesB = 2;</code>
         */
        public double[] valuesB = WireFormatNano.EMPTY_DOUBLE_ARRAY;

        /**
         * <code>valuesC = 3;</code>
         */
        public double[] valuesC = WireFormatNano.EMPTY_DOUBLE_ARRAY;

        /**
         * <code>valuesD = 4;</code>
         */
        public double[] valuesD = WireFormatNano.EMPTY_DOUBLE_ARRAY;

        public DoubleArraysMessage() {
            cachedSize = -1;
        }

        /**
         * Writes valuesA to valuesD in field order, each as a tag, a byte length of 8 per double,
         * and then the little-endian values. Null and empty arrays produce no bytes, so a message
         * with all four empty serializes to zero bytes.
         */
        @Override
        public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (valuesA != null && valuesA.length > 0) {
                output.writeRawVarint32(10);
                output.writeRawVarint32(valuesA.length * 8);
                for (int i = 0; i < valuesA.length; i++) {
                    output.writeDoubleNoTag(valuesA[i]);
                }

            }
            if (valuesB != null && valuesB.length > 0) {
                output.writeRawVarint32(18);
                output.writeRawVarint32(valuesB.length * 8);
                for (int j = 0; j < valuesB.length; j++) {
                    output.writeDoubleNoTag(valuesB[j]);
                }

            }
            if (valuesC != null && valuesC.length > 0) {
                output.writeRawVarint32(26);
                output.writeRawVarint32(valuesC.length * 8);
                for (int k = 0; k < valuesC.length; k++) {
                    output.writeDoubleNoTag(valuesC[k]);
                }

            }
            if (valuesD != null && valuesD.length > 0) {
                output.writeRawVarint32(34);
                output.writeRawVarint32(valuesD.length * 8);
                for (int l = 0; l < valuesD.length; l++) {
                    output.writeDoubleNoTag(valuesD[l]);
                }

            }
            super.writeTo(output);
        }

        /**
         * Mirrors writeTo: each non-empty array costs 8 bytes per value, one tag byte and the
         * varint length. Two values in valuesA and none elsewhere give 16 + 1 + 1 = 18.
         */
        @Override
        protected final int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (valuesA != null && valuesA.length > 0) {
                int dataSize = valuesA.length * 8;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (valuesB != null && valuesB.length > 0) {
                int dataSize = valuesB.length * 8;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (valuesC != null && valuesC.length > 0) {
                int dataSize = valuesC.length * 8;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (valuesD != null && valuesD.length > 0) {
                int dataSize = valuesD.length * 8;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            return size;
        }

        /**
         * Follows the same merge rules as SampleMessage.mergeFrom. Each array accepts an unpacked
         * run (tags 9, 17, 25, 33) or a packed block (tags 10, 18, 26, 34), and both append to
         * what is already held.
         */
        @Override
        public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;

                    // getRepeatedFieldArrayLength returns at least 1, so values.length - 1 is a
                    // valid index for the final read below, even when the field held nothing
                    // before.
                    case 9: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 9);
                        int index;
                        if (valuesA == null) {
                            index = 0;
                        } else {
                            index = valuesA.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesA, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                            input.readTag();
                        }

                        values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        valuesA = values;
                        break;
                    }

                    case 10: {
                        // A 16-byte block gives a count of 2 and appends two doubles to valuesA.
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 8;
                        int index;
                        if (valuesA == null) {
                            index = 0;
                        } else {
                            index = valuesA.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesA, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        }
                        valuesA = values;
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked run for valuesB, tag 17 (2 << 3 | 1). The final value is read
                    // outside the loop, so the following tag is left for the while loop.
                    case 17: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 17);
                        int index;
                        if (valuesB == null) {
                            index = 0;
                        } else {
                            index = valuesB.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesB, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                            input.readTag();
                        }

                        values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        valuesB = values;
                        break;
                    }

                    // Packed block for valuesB. popLimit restores the outer limit so the loop
                    // carries on with the fields after this block.
                    case 18: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 8;
                        int index;
                        if (valuesB == null) {
                            index = 0;
                        } else {
                            index = valuesB.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesB, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        }
                        valuesB = values;
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked run for valuesC, tag 25.
                    case 25: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 25);
                        int index;
                        if (valuesC == null) {
                            index = 0;
                        } else {
                            index = valuesC.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesC, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                            input.readTag();
                        }

                        values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        valuesC = values;
                        break;
                    }

                    // Packed block for valuesC, tag 26.
                    case 26: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 8;
                        int index;
                        if (valuesC == null) {
                            index = 0;
                        } else {
                            index = valuesC.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesC, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        }
                        valuesC = values;
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked run for valuesD, tag 33.
                    case 33: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 33);
                        int index;
                        if (valuesD == null) {
                            index = 0;
                        } else {
                            index = valuesD.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesD, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                            input.readTag();
                        }

                        values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        valuesD = values;
                        break;
                    }

                    // Packed block for valuesD, tag 34.
                    case 34: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 8;
                        int index;
                        if (valuesD == null) {
                            index = 0;
                        } else {
                            index = valuesD.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(valuesD, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        }
                        valuesD = values;
                        input.popLimit(limit);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Five fields: repeated doubles (1), a float (2), a nested DetailMessage (3) and two repeated
     * float arrays (4 and 5). writeTo writes all three arrays packed.
     */
    final class DoubleFloatMessage extends MessageNano {

        /**
         * <code>doubleValues = 1;</code>
         */
        public double[] doubleValues = WireFormatNano.EMPTY_DOUBLE_ARRAY;

        /**
         * Field 2, a fixed32 float with tag 21. It is left out when its bits equal positive zero.
         */
        public float floatValue = 0.0F;

        /**
         * <code>detail = 3;</code>
         */
        public DetailMessage detail = null;

        /**
         * <code>floatValues = 4;</code>
         */
        public float[] floatValues = WireFormatNano.EMPTY_FLOAT_ARRAY;


        /**
         * <code>repeated float packedFloatValues = 5 [packed = true];</code>
         */
        public float[] packedFloatValues = WireFormatNano.EMPTY_FLOAT_ARRAY;


        public DoubleFloatMessage() {
            cachedSize = -1;
        }

        /**
         * Emits fields 1 to 5 in order, under the same skip rules as SampleMessage.writeTo.
         */
        @Override
        public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (doubleValues != null && doubleValues.length > 0) {
                output.writeRawVarint32(10);
                output.writeRawVarint32(doubleValues.length * 8);
                for (int i = 0; i < doubleValues.length; i++) {
                    output.writeDoubleNoTag(doubleValues[i]);
                }

            }
            if (Float.floatToIntBits(floatValue) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(2, floatValue);
            }
            // Field 3 goes out as a nested message with tag 26, with the nested type's own
            // serialized size as its length.
            if (detail != null) {
                output.writeMessage(3, detail);
            }
            // Field 4 is packed with tag 34 (4 << 3 | 2), even though mergeFrom also accepts the
            // unpacked tag 37.
            if (floatValues != null && floatValues.length > 0) {
                output.writeRawVarint32(34);
                output.writeRawVarint32(floatValues.length * 4);
                for (int j = 0; j < floatValues.length; j++) {
                    output.writeFloatNoTag(floatValues[j]);
                }

            }
            if (packedFloatValues != null && packedFloatValues.length > 0) {
                output.writeRawVarint32(42);
                output.writeRawVarint32(packedFloatValues.length * 4);
                for (int k = 0; k < packedFloatValues.length; k++) {
                    output.writeFloatNoTag(packedFloatValues[k]);
                }

            }
            super.writeTo(output);
        }

        /**
         * Counts the same bytes as writeTo. A set floatValue plus two packedFloatValues give 5 +
         * (8 + 1 + 1) = 15 bytes.
         */
        @Override
        protected final int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (doubleValues != null && doubleValues.length > 0) {
                int dataSize = doubleValues.length * 8;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (Float.floatToIntBits(floatValue) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(2) + 4;
            }
            if (detail != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, detail);
            }
            if (floatValues != null && floatValues.length > 0) {
                int dataSize = floatValues.length * 4;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            if (packedFloatValues != null && packedFloatValues.length > 0) {
                int dataSize = packedFloatValues.length * 4;
                size = size + dataSize + 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize);
            }
            return size;
        }

        /**
         * Reads tags until 0. Arrays are appended to, floatValue is overwritten, and detail is
         * merged.
         */
        @Override
        public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;

                    // Unpacked run of field 1, tag 9 (1 << 3 | 1).
                    case 9: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 9);
                        int index;
                        if (doubleValues == null) {
                            index = 0;
                        } else {
                            index = doubleValues.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(doubleValues, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                            input.readTag();
                        }

                        values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        doubleValues = values;
                        break;
                    }

                    // Packed block of field 1, tag 10, the form writeTo emits.
                    case 10: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 8;
                        int index;
                        if (doubleValues == null) {
                            index = 0;
                        } else {
                            index = doubleValues.length;
                        }
                        double[] values = new double[count + index];
                        if (index != 0) {
                            System.arraycopy(doubleValues, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Double.longBitsToDouble(input.readRawLittleEndian64());
                        }
                        doubleValues = values;
                        input.popLimit(limit);
                        break;
                    }

                    case 21:
                        floatValue = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;

                    case 26:
                        // A DetailMessage is created only on the first occurrence; later
                        // occurrences merge into it.
                        if (detail == null) {
                            detail = new DetailMessage();
                        }
                        input.readMessage(detail);
                        break;

                    // Packed block of field 4. count is length / 4, so a 12-byte payload appends
                    // three floats.
                    case 34: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 4;
                        int index;
                        if (floatValues == null) {
                            index = 0;
                        } else {
                            index = floatValues.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(floatValues, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        }
                        floatValues = values;
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked run of field 4, tag 37 (4 << 3 | 5).
                    case 37: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 37);
                        int index;
                        if (floatValues == null) {
                            index = 0;
                        } else {
                            index = floatValues.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(floatValues, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                            input.readTag();
                        }

                        values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        floatValues = values;
                        break;
                    }

                    // Packed block of field 5, tag 42.
                    case 42: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        int count = length / 4;
                        int index;
                        if (packedFloatValues == null) {
                            index = 0;
                        } else {
                            index = packedFloatValues.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(packedFloatValues, 0, values, 0, index);
                        }
                        for (; index < values.length; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        }
                        packedFloatValues = values;
                        input.popLimit(limit);
                        break;
                    }

                    // Unpacked run of field 5, tag 45. It is read the same way as case 37.
                    case 45: {
                        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 45);
                        int index;
                        if (packedFloatValues == null) {
                            index = 0;
                        } else {
                            index = packedFloatValues.length;
                        }
                        float[] values = new float[count + index];
                        if (index != 0) {
                            System.arraycopy(packedFloatValues, 0, values, 0, index);
                        }
                        for (; index < values.length - 1; index++) {
                            values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                            input.readTag();
                        }

                        values[index] = Float.intBitsToFloat(input.readRawLittleEndian32());
                        packedFloatValues = values;
                        break;
                    }
                }
            }
        }
    }
    /**
     * Wraps a single float as field 1, a fixed32 with tag 13 (1 << 3 | 5). A set value serializes
     * to 5 bytes, and a zero value to none.
     */
    final class FloatValueMessage extends MessageNano {

        public float value = 0.0F;

        public FloatValueMessage() {
            cachedSize = -1;
        }

        @Override
        public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Uses the bit-pattern test, so -0.0F is written and only positive zero is left out.
            if (Float.floatToIntBits(value) != Float.floatToIntBits(0.0F)) {
                output.writeFloat(1, value);
            }
            super.writeTo(output);
        }

        @Override
        protected final int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (Float.floatToIntBits(value) != Float.floatToIntBits(0.0F)) {
                size += CodedOutputByteBufferNano.computeTagSize(1) + 4;
            }
            return size;
        }

        /**
         * Reads field 1 as four little-endian bytes, overwriting any earlier value, and skips
         * every other tag. It stops on tag 0 or when parseUnknownField returns false.
         */
        @Override
        public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;

                    case 13:
                        value = Float.intBitsToFloat(input.readRawLittleEndian32());
                        break;
                }
            }
        }
    }
}
