/*
 * Wraps an InputStream and counts the bytes read or skipped through it, so offset tells where the
 * next byte comes from, counted from 0 when wrapped. seek moves a wrapped FileInputStream in
 * either direction through its channel; any other stream can only move forward, by skipping or
 * reading.
 */
package com.belbelio.utils.datainput;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An input stream that knows its offset and can be moved to any offset. Moving backwards needs a
 * FileInputStream underneath.
 */
public class SeekableInputStream extends InputStream
{
    private final @NonNull InputStream m_input;
    /**
     * Starts at 0 no matter what the wrapped stream had already consumed; a file seek sets it to
     * the given channel position.
     */
    private long m_offset;

    public SeekableInputStream(@NonNull InputStream _input)
    {
        m_input = _input;
    }

    /**
     * @return the offset of the next byte to be read
     */
    public long offset()
    {
        return m_offset;
    }

    /**
     * Moves to the given offset from the start of the stream.
     */
    public void seek(long _offset) throws IOException
    {
        if (_offset == m_offset)
        {
            return;
        }
        // The channel shares its position with the FileInputStream, so later reads start at the
        // new offset.
        if (m_input instanceof FileInputStream)
        {
            ((FileInputStream) m_input).getChannel().position(_offset);
            m_offset = _offset;
            return;
        }
        if (_offset < m_offset)
        {
            throw new IOException("Cannot seek backwards from " + m_offset + " to " + _offset); //$NON-NLS-1$ //$NON-NLS-2$
        }
        long remaining = _offset - m_offset;
        while (remaining > 0)
        {
            final long skipped = m_input.skip(remaining);
            // skip may return 0 before the end, so one byte is read to tell a pause from the end.
            // Example: seeking from 10 to 100, a skip of 40 leaves 50 to go.
            if (skipped <= 0)
            {
                if (m_input.read() < 0)
                {
                    throw new java.io.EOFException();
                }
                remaining--;
            }
            else
            {
                remaining -= skipped;
            }
        }
        m_offset = _offset;
    }

    @Override
    public int read() throws IOException
    {
        final int result = m_input.read();
        // Only bytes actually read are counted; -1 at end of stream leaves the offset unchanged.
        if (result >= 0)
        {
            m_offset++;
        }
        return result;
    }

    @Override
    public int read(byte[] _buffer, int _offset, int _length) throws IOException
    {
        final int count = m_input.read(_buffer, _offset, _length);
        if (count > 0)
        {
            m_offset += count;
        }
        return count;
    }

    @Override
    public long skip(long _count) throws IOException
    {
        final long skipped = m_input.skip(_count);
        if (skipped > 0)
        {
            m_offset += skipped;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException
    {
        return m_input.available();
    }

    @Override
    public void close() throws IOException
    {
        m_input.close();
    }
}
