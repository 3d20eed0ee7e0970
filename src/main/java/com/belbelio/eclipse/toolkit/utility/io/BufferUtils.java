/*
 * Reads and writes 16-, 32- and 64-bit values at an offset in a byte array, lowest byte first.
 * Only readLEInt checks bounds, turning a short buffer into an IOException, and readLELong gets
 * that check through its two calls; the short reader and the writers leave an out-of-range offset
 * to the array's own index exception.
 */
package com.belbelio.eclipse.toolkit.utility.io;

import java.io.IOException;

/**
 * Little-endian values in byte arrays.
 */
public final class BufferUtils
{
    private BufferUtils()
    {
    }

    public static short readLEShort(byte[] buffer, int offset)
    {
        // Masking each byte with 0xff stops sign extension, so bytes 0x34, 0x12 give 0x1234.
        return (short) ((buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8));
    }

    /**
     * @throws IOException when the buffer ends before the four bytes at offset
     */
    public static int readLEInt(byte[] buffer, int offset) throws IOException
    {
        // Rejects a negative offset and any offset with fewer than four bytes after it; for
        // example, offset 6 of an 8-byte buffer throws.
        if (offset < 0 || offset + 4 > buffer.length)
        {
            throw new IOException("No int at offset " + offset + " of " + buffer.length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8) | ((buffer[offset + 2] & 0xff) << 16)
                | ((buffer[offset + 3] & 0xff) << 24);
    }

    public static long readLELong(byte[] buffer, int offset) throws IOException
    {
        // The low half is masked so its sign bit does not fill the upper 32 bits: a low int of -1
        // contributes 0x00000000ffffffff.
        return (readLEInt(buffer, offset) & 0xffffffffL) | ((long) readLEInt(buffer, offset + 4) << 32);
    }

    public static void writeLEShort(byte[] buffer, int offset, int value)
    {
        // The byte cast keeps only the low eight bits, so bits above 0xffff are dropped.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
    }

    public static void writeLEInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
        buffer[offset + 2] = (byte) (value >>> 16);
        buffer[offset + 3] = (byte) (value >>> 24);
    }

    public static void writeLELong(byte[] buffer, int offset, long value)
    {
        writeLEInt(buffer, offset, (int) value);
        // The unsigned shift moves the high 32 bits down into the int written second.
        writeLEInt(buffer, offset + 4, (int) (value >>> 32));
    }
}
