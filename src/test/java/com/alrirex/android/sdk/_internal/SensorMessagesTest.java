/*
 * Checks the generated protobuf nano classes in SensorMessages against the wire format. One test
 * writes a full message and reads it back field by field. The other feeds a hand-built byte stream
 * to test how the reader handles unpacked and packed repeated fields and unknown fields of several
 * wire types.
 */
package com.alrirex.android.sdk._internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

import org.junit.Test;

public class SensorMessagesTest {

    @Test
    public void everyFieldKindRoundTrips() throws IOException {
        // as protobuf-java writes it: tag 12, varint; a negative int32 takes ten bytes
        SensorMessages.SampleMessage onlyMode = new SensorMessages.SampleMessage();
        onlyMode.mode = -3;
        assertArrayEquals(new byte[]{0x60, (byte) 0xfd, -1, -1, -1, -1, -1, -1, -1, -1, 0x01},
                MessageNano.toByteArray(onlyMode));

        SensorMessages.SampleMessage sample = new SensorMessages.SampleMessage();
        // A timestamp above the 32-bit range makes sure the field is written and read as a 64-bit
        // value.
        sample.timestamp = 1458118800123L;
        sample.packedValues = new float[]{-60.5f, -71f};
        sample.valueX = 1.5f;
        // Negative zero and, below, NaN are compared by their bits, because assertEquals with a
        // zero delta treats -0.0f as equal to 0.0f and would miss a lost sign.
        sample.valueY = -0.0f;
        sample.doubleValues = new double[]{0.1, 1e300};
        sample.payloadB = new SensorMessages.DoubleArraysMessage();
        sample.payloadB.valuesA = new double[]{1, 2};
        sample.payloadB.valuesB = new double[]{3};
        sample.payloadB.valuesC = new double[]{4, 5, 6};
        sample.payloadB.valuesD = new double[]{7};
        sample.payloadC = new SensorMessages.DoubleFloatMessage();
        sample.payloadC.doubleValues = new double[]{8};
        sample.payloadC.floatValue = 9f;
        // An empty nested message; the read below checks that it still comes back present rather
        // than null.
        sample.payloadC.detail = new DetailMessage();
        sample.payloadC.floatValues = new float[]{10f};
        sample.payloadC.packedFloatValues = new float[]{11f, 12f};
        sample.floatValue = 13f;
        sample.extraFloats = new float[]{14f, 15f, 16f};
        sample.valueZ = 17f;
        sample.valueW = Float.NaN;
        sample.mode = -3;
        sample.scale = 18f;
        sample.payloadA = new SensorMessages.FloatValueMessage();
        sample.payloadA.value = 19f;

        // Merging into a fresh message means every field set in read came from the bytes.
        SensorMessages.SampleMessage read = MessageNano.mergeFrom(new SensorMessages.SampleMessage(),
                MessageNano.toByteArray(sample));
        assertEquals(sample.timestamp, read.timestamp);
        assertArrayEquals(sample.packedValues, read.packedValues, 0);
        assertEquals(Float.floatToIntBits(1.5f), Float.floatToIntBits(read.valueX));
        assertEquals(Float.floatToIntBits(-0.0f), Float.floatToIntBits(read.valueY));
        assertArrayEquals(sample.doubleValues, read.doubleValues, 0);
        assertArrayEquals(sample.payloadB.valuesA, read.payloadB.valuesA, 0);
        assertArrayEquals(sample.payloadB.valuesB, read.payloadB.valuesB, 0);
        assertArrayEquals(sample.payloadB.valuesC, read.payloadB.valuesC, 0);
        assertArrayEquals(sample.payloadB.valuesD, read.payloadB.valuesD, 0);
        assertArrayEquals(sample.payloadC.doubleValues, read.payloadC.doubleValues, 0);
        assertEquals(9f, read.payloadC.floatValue, 0);
        assertNotNull(read.payloadC.detail);
        assertArrayEquals(sample.payloadC.floatValues, read.payloadC.floatValues, 0);
        assertArrayEquals(sample.payloadC.packedFloatValues, read.payloadC.packedFloatValues, 0);
        assertEquals(13f, read.floatValue, 0);
        assertArrayEquals(sample.extraFloats, read.extraFloats, 0);
        assertEquals(17f, read.valueZ, 0);
        assertEquals(Float.floatToIntBits(Float.NaN), Float.floatToIntBits(read.valueW));
        assertEquals(-3, read.mode);
        assertEquals(18f, read.scale, 0);
        assertEquals(19f, read.payloadA.value, 0);
    }

    @Test
    public void unpackedRepeatedFieldsArePackedOnReadAndUnknownFieldsSkipped() throws IOException {
        // The writes below take exactly 72 bytes, which checkNoSpaceLeft confirms. For example,
        // each of the two unpacked floats takes 5 bytes: a one-byte tag and four data bytes.
        byte[] bytes = new byte[72];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(bytes);
        out.writeTag(15, 0);                    // unknown varint
        out.writeRawVarint32(300);
        out.writeFloat(2, 1f);                  // packedValues, unpacked: a run of two
        out.writeFloat(2, 2f);
        out.writeTag(16, 1);                    // unknown fixed64
        out.writeRawLittleEndian64(-1L);
        out.writeTag(17, 2);                    // unknown length-delimited
        out.writeRawVarint32(4);
        out.writeRawLittleEndian32(0x64636261);
        // A start-group tag, a nested field and the matching end-group tag; the reader must skip
        // all of it as one unknown field.
        out.writeTag(18, 3);                    // unknown group holding a varint
        out.writeTag(1, 0);
        out.writeRawVarint32(5);
        out.writeTag(18, 4);
        out.writeFloat(19, 0.5f);               // unknown fixed32
        out.writeTag(9, 2);                     // extraFloats, packed
        // The packed length is 8, the byte size of the two floats that follow.
        out.writeRawVarint32(8);
        out.writeFloatNoTag(3f);
        out.writeFloatNoTag(4f);
        out.writeTag(5, 1);                     // doubleValues, unpacked
        out.writeDoubleNoTag(5);
        out.writeTag(5, 1);
        out.writeDoubleNoTag(6);
        // The timestamp comes last, so a known field is checked to still be read after several
        // skipped ones.
        out.writeInt64(1, 42);
        out.checkNoSpaceLeft();

        SensorMessages.SampleMessage read = MessageNano.mergeFrom(new SensorMessages.SampleMessage(), bytes);
        // The two separately tagged floats are gathered into one array, in the order they were
        // written.
        assertArrayEquals(new float[]{1f, 2f}, read.packedValues, 0);
        assertArrayEquals(new float[]{3f, 4f}, read.extraFloats, 0);
        assertArrayEquals(new double[]{5, 6}, read.doubleValues, 0);
        assertEquals(42, read.timestamp);
    }
}
