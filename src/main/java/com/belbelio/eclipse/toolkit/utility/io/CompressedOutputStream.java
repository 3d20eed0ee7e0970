package com.belbelio.eclipse.toolkit.utility.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A buffered gzip output stream, read back with GZIPInputStream.
 */
public class CompressedOutputStream extends GZIPOutputStream
{
    private static final int BUFFER_SIZE = 64 * 1024;

    public CompressedOutputStream(OutputStream out) throws IOException
    {
        super(out, BUFFER_SIZE);
    }
}
