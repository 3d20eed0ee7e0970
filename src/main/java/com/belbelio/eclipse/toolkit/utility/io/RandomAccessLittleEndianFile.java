/*
 * Adds little-endian reads and writes to a random access file. Each one reuses the inherited
 * big-endian call at the current file pointer and reverses the byte order.
 */
package com.belbelio.eclipse.toolkit.utility.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that can also read and write little-endian values.
 */
public class RandomAccessLittleEndianFile extends RandomAccessFile
{
    public RandomAccessLittleEndianFile(File file, String mode) throws FileNotFoundException
    {
        super(file, mode);
    }

    public RandomAccessLittleEndianFile(String name, String mode) throws FileNotFoundException
    {
        super(name, mode);
    }

    public short readLEShort() throws IOException
    {
        // readShort reads big-endian, so the bytes 0x34 0x12 first give 0x3412, and reversing them
        // yields 0x1234.
        return Short.reverseBytes(readShort());
    }

    public int readLEInt() throws IOException
    {
        return Integer.reverseBytes(readInt());
    }

    public long readLELong() throws IOException
    {
        return Long.reverseBytes(readLong());
    }

    public void writeLEInt(int value) throws IOException
    {
        // Reversing before the big-endian write puts the low byte first: 0x12345678 is stored as
        // 78 56 34 12.
        writeInt(Integer.reverseBytes(value));
    }

    public void writeLELong(long value) throws IOException
    {
        writeLong(Long.reverseBytes(value));
    }
}
