/*
 * Reads DataInput values from a SeekableInputStream in a byte order fixed at construction. Single
 * bytes and lines come straight from the stream, while multi-byte numbers go through readFully
 * into one reused 8-byte buffer and are decoded in that order. seek and offset pass through to the
 * stream, so reads resume wherever the last seek left it.
 */
package com.belbelio.utils.datainput;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A DataInput over a seekable stream that reads numbers in a chosen byte order.
 */
public class SeekableDataInput implements DataInput
{
    private final @NonNull SeekableInputStream m_input;
    private final @NonNull ByteOrder m_order;
    /**
     * Reused by every numeric read; 8 bytes fits the widest values, long and double.
     */
    private final @NonNull ByteBuffer m_buffer;

    public SeekableDataInput(@NonNull SeekableInputStream _input, @NonNull ByteOrder _order)
    {
        m_input = _input;
        m_order = _order;
        m_buffer = ByteBuffer.allocate(8).order(_order);
    }

    public @NonNull ByteOrder getByteOrder()
    {
        return m_order;
    }

    /**
     * Moves to the given offset from the start of the stream.
     */
    public void seek(long _offset) throws IOException
    {
        m_input.seek(_offset);
    }

    /**
     * @return the offset of the next byte to be read
     */
    public long offset()
    {
        return m_input.offset();
    }

    private @NonNull ByteBuffer fill(int _count) throws IOException
    {
        // clear restores the full limit before the bytes land; getX(0) then decodes from index 0
        // in the buffer's order, so bytes 01 00 read as 1 little-endian and 256 big-endian.
        m_buffer.clear();
        readFully(m_buffer.array(), 0, _count);
        m_buffer.limit(_count);
        return m_buffer;
    }

    @Override
    public void readFully(byte[] _bytes) throws IOException
    {
        readFully(_bytes, 0, _bytes.length);
    }

    @Override
    public void readFully(byte[] _bytes, int _offset, int _length) throws IOException
    {
        int done = 0;
        // read may return fewer bytes than asked, so this repeats until the length is filled; if
        // the stream ends first, it throws EOFException.
        while (done < _length)
        {
            final int count = m_input.read(_bytes, _offset + done, _length - done);
            if (count < 0)
            {
                throw new EOFException();
            }
            done += count;
        }
    }

    @Override
    public int skipBytes(int _count) throws IOException
    {
        // Reports the full count. On a stream that is not a file, seek throws for a negative count
        // or when the stream ends first.
        final long target = m_input.offset() + _count;
        m_input.seek(target);
        return _count;
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        return readByte() != 0;
    }

    @Override
    public byte readByte() throws IOException
    {
        final int value = m_input.read();
        if (value < 0)
        {
            throw new EOFException();
        }
        return (byte) value;
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        return readByte() & 0xff;
    }

    @Override
    public short readShort() throws IOException
    {
        return fill(2).getShort(0);
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        return readShort() & 0xffff;
    }

    @Override
    public char readChar() throws IOException
    {
        return fill(2).getChar(0);
    }

    @Override
    public int readInt() throws IOException
    {
        return fill(4).getInt(0);
    }

    @Override
    public long readLong() throws IOException
    {
        return fill(8).getLong(0);
    }

    @Override
    public float readFloat() throws IOException
    {
        return fill(4).getFloat(0);
    }

    @Override
    public double readDouble() throws IOException
    {
        return fill(8).getDouble(0);
    }

    @Override
    public String readLine() throws IOException
    {
        final StringBuilder result = new StringBuilder();
        int c;
        // Each byte becomes one char without charset decoding. Every carriage return is dropped,
        // and a line feed ends the line without being kept.
        while ((c = m_input.read()) >= 0 && c != '\n')
        {
            if (c != '\r')
            {
                result.append((char) c);
            }
        }
        // Returns null only at end of stream with nothing read; a bare line feed gives an empty
        // string.
        return c < 0 && result.length() == 0 ? null : result.toString();
    }

    @Override
    public @NonNull String readUTF() throws IOException
    {
        // The length prefix follows the chosen byte order, and the bytes are decoded as standard
        // UTF-8.
        final int length = readUnsignedShort();
        final byte[] bytes = new byte[length];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
