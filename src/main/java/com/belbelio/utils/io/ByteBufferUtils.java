package com.belbelio.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helpers for ByteBuffers.
 */
public final class ByteBufferUtils
{
    private ByteBufferUtils()
    {
    }

    /**
     * Reads from the stream into the buffer until the buffer is full or the stream ends, then flips the
     * buffer for reading.
     *
     * @return the number of bytes read
     */
    public static int readFully(@NonNull InputStream _input, @NonNull ByteBuffer _buffer) throws IOException
    {
        final byte[] array = _buffer.array();
        final int start = _buffer.arrayOffset() + _buffer.position();
        final int wanted = _buffer.remaining();
        int total = 0;
        while (total < wanted)
        {
            final int count = _input.read(array, start + total, wanted - total);
            if (count < 0)
            {
                break;
            }
            total += count;
        }
        _buffer.position(_buffer.position() + total);
        _buffer.flip();
        return total;
    }

    /**
     * @return the next two bytes of the buffer, in its byte order, as an unsigned value
     */
    public static int read2bytesUnsigned(@NonNull ByteBuffer _buffer)
    {
        return _buffer.getShort() & 0xffff;
    }
}
