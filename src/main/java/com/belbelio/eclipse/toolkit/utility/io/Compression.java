package com.belbelio.eclipse.toolkit.utility.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import gnu.trove.list.array.TLongArrayList;

/**
 * Packed integers: signed LEB128. Seven bits per byte, low-order group first; bit 0x80 means another
 * byte follows; bit 0x40 of the last byte carries the sign.
 */
public final class Compression
{
    private Compression()
    {
    }

    /**
     * Writes the value as a packed integer.
     */
    public static void packInt(long value, OutputStream out) throws IOException
    {
        boolean more = true;
        while (more)
        {
            int b = (int) (value & 0x7f);
            value >>= 7;
            if ((value == 0 && (b & 0x40) == 0) || (value == -1 && (b & 0x40) != 0))
            {
                more = false;
            }
            else
            {
                b |= 0x80;
            }
            out.write(b);
        }
    }

    /**
     * Reads one packed integer.
     *
     * @throws EOFException if the stream ends before or within the value
     */
    public static long unpackInt(InputStream in) throws IOException
    {
        long result = 0;
        int shift = 0;
        int b;
        do
        {
            b = in.read();
            if (b < 0)
            {
                throw new EOFException();
            }
            if (shift < 64)
            {
                result |= (long) (b & 0x7f) << shift;
            }
            shift += 7;
        }
        while ((b & 0x80) != 0);
        if (shift < 64 && (b & 0x40) != 0)
        {
            result |= ~0L << shift;
        }
        return result;
    }

    /**
     * Decodes every packed integer of the block. A value cut short at the end of the block is dropped.
     *
     * @return the values, or null for a null block
     */
    public static long[] unpackInts(byte[] block) throws IOException
    {
        if (block == null)
        {
            return null;
        }
        final TLongArrayList values = new TLongArrayList();
        final ByteArrayInputStream in = new ByteArrayInputStream(block);
        while (in.available() > 0)
        {
            try
            {
                values.add(unpackInt(in));
            }
            catch (EOFException e)
            {
                break;
            }
        }
        return values.toArray();
    }
}
