package com.belbelio.streamline.analysis.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The unsigned packed forms the target's protocol frames use (C2, C4): each reads exactly its
 * own bytes, so the next value starts in the right place.
 */
public class ByteStreamerTest
{
    private static ByteStreamer bytes(int... _values)
    {
        byte[] data = new byte[_values.length];
        for (int i = 0; i < _values.length; i++)
        {
            data[i] = (byte) _values[i];
        }
        return new ByteStreamer("x", 0, data);
    }

    @Test
    public void unsignedIntHasNoSignAndAtMostFiveBytes()
    {
        ByteStreamer stream = bytes(0xE5, 0x8E, 0x26, 0x7F, 0xFF, 0xFF, 0xFF, 0xFF, 0x0F, 0x01);
        assertEquals(624485, stream.readPackedUInt());
        // 0x7F is 127 here, where the signed form gives -1.
        assertEquals(127, stream.readPackedUInt());
        assertEquals(0xFFFFFFFF, stream.readPackedUInt());
        assertEquals(1, stream.readPackedUInt());
        assertFalse(stream.canRead());
    }

    @Test
    public void unsignedLongTakesBit63FromTheTenthByte()
    {
        ByteStreamer stream = bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x01, 0x7F);
        assertEquals(Long.MIN_VALUE, stream.readPackedULong());
        assertEquals(127L, stream.readPackedULong());
        assertFalse(stream.canRead());
    }

    @Test
    public void int64TakesTheTopEightBitsFromTheNinthByte()
    {
        ByteStreamer stream = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x05);
        assertEquals(-1L, stream.readPackedInt64());
        assertEquals(5L, stream.readPackedInt64());
        assertFalse(stream.canRead());
    }

    @Test
    public void stringsAreOneCharPerByteAndEmptyLengthsReadNothing()
    {
        ByteStreamer stream = bytes(0x02, 'o', 0xE9, 0x00, 0x7F, 0x81, 0x00, 'z');
        assertEquals("o\u00e9", stream.readUString());
        assertEquals("", stream.readUString());
        // A negative length (signed form) gives "" and leaves the position.
        assertEquals("", stream.readString());
        assertEquals("z", stream.readUString());
        assertFalse(stream.canRead());
    }
}
