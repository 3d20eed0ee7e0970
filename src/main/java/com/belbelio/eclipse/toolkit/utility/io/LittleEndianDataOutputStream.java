package com.belbelio.eclipse.toolkit.utility.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream that can also write little-endian values.
 */
public class LittleEndianDataOutputStream extends DataOutputStream
{
    public LittleEndianDataOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * Writes to the file, which is created or replaced, through a buffer.
     */
    public LittleEndianDataOutputStream(File file) throws FileNotFoundException
    {
        super(new BufferedOutputStream(new FileOutputStream(file)));
    }

    /**
     * Writes to the file at the path, which is created or replaced, through a buffer.
     */
    public LittleEndianDataOutputStream(String path) throws FileNotFoundException
    {
        this(new File(path));
    }

    public void writeLEShort(int value) throws IOException
    {
        write(value & 0xff);
        write((value >>> 8) & 0xff);
    }

    public void writeLEInt(int value) throws IOException
    {
        write(value & 0xff);
        write((value >>> 8) & 0xff);
        write((value >>> 16) & 0xff);
        write((value >>> 24) & 0xff);
    }

    public void writeLELong(long value) throws IOException
    {
        writeLEInt((int) value);
        writeLEInt((int) (value >>> 32));
    }
}
