package com.belbelio.streamline.common.utility.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Opens report files for reading.
 */
public final class StreamUtils
{
    private static final int BUFFER_SIZE = 64 * 1024;

    private StreamUtils()
    {
    }

    /** A buffered data stream reading _file. */
    public static DataInputStream createBufferedDataInput(File _file) throws IOException
    {
        return new DataInputStream(new BufferedInputStream(new FileInputStream(_file), BUFFER_SIZE));
    }

    /**
     * A buffered stream reading _file, unpacked when the file is gzip compressed and read as it is
     * otherwise.
     */
    public static InputStream createBufferedAndDecompressedInput(File _file) throws IOException
    {
        final BufferedInputStream in = new BufferedInputStream(new FileInputStream(_file), BUFFER_SIZE);
        try
        {
            in.mark(2);
            final int first = in.read();
            final int second = in.read();
            in.reset();
            if (first == 0x1f && second == 0x8b)
            {
                return new BufferedInputStream(new GZIPInputStream(in, BUFFER_SIZE), BUFFER_SIZE);
            }
            return in;
        }
        catch (IOException exception)
        {
            in.close();
            throw exception;
        }
    }
}
