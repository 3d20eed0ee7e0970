/*
 * Adds to DataInputStream, whose own readers are big-endian, methods that build values lowest byte
 * first. Each byte comes from readUnsignedByte, so a stream that ends inside a value throws
 * EOFException after consuming the bytes it read.
 */
package com.belbelio.eclipse.toolkit.utility.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream that can also read little-endian values.
 */
public class LittleEndianDataInputStream extends DataInputStream
{
    public LittleEndianDataInputStream(InputStream in)
    {
        super(in);
    }

    public short readLEShort() throws IOException
    {
        final int b0 = readUnsignedByte();
        final int b1 = readUnsignedByte();
        // Bytes 0xff, 0x7f give 0x7fff.
        return (short) (b0 | (b1 << 8));
    }

    public int readLEUnsignedShort() throws IOException
    {
        // The mask gives 0 to 65535: bytes 0xff, 0xff give 65535, not -1.
        return readLEShort() & 0xffff;
    }

    public int readLEInt() throws IOException
    {
        final int b0 = readUnsignedByte();
        final int b1 = readUnsignedByte();
        final int b2 = readUnsignedByte();
        final int b3 = readUnsignedByte();
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public long readLELong() throws IOException
    {
        // Masking the low int stops its sign from filling the high half.
        final long low = readLEInt() & 0xffffffffL;
        final long high = readLEInt() & 0xffffffffL;
        return low | (high << 32);
    }
}
