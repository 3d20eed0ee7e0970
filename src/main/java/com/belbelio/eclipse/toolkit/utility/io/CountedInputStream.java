package com.belbelio.eclipse.toolkit.utility.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.belbelio.streamline.common.utility.io.IProgressProvider;

/**
 * An input stream that counts the bytes read through it, against the length the stream had left when
 * it was wrapped (or the file's length), so that a progress tracker can report how far reading has got.
 */
public class CountedInputStream extends FilterInputStream implements IProgressProvider
{
    private long mCount;
    private long mMark;
    private final long mLength;

    public CountedInputStream(InputStream in)
    {
        super(in);
        long length = 0;
        try
        {
            length = in.available();
        }
        catch (IOException e)
        {
            // unknown length
        }
        mLength = length;
    }

    /**
     * Reads the file through a buffer, counting against its length.
     */
    public CountedInputStream(File file) throws FileNotFoundException
    {
        super(new BufferedInputStream(new FileInputStream(file)));
        mLength = file.length();
    }

    @Override
    public long getCurrentProgress()
    {
        return mCount;
    }

    @Override
    public long getTotalLength()
    {
        return mLength;
    }

    @Override
    public int read() throws IOException
    {
        final int result = super.read();
        if (result >= 0)
        {
            mCount++;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        final int result = super.read(b, off, len);
        if (result > 0)
        {
            mCount += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException
    {
        final long result = super.skip(n);
        if (result > 0)
        {
            mCount += result;
        }
        return result;
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        super.mark(readlimit);
        mMark = mCount;
    }

    @Override
    public synchronized void reset() throws IOException
    {
        super.reset();
        mCount = mMark;
    }
}
