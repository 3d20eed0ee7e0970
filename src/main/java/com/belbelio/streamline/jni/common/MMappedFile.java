/*
 * Maps a whole file read-only and reads 16- and 32-bit values from it at byte offsets, in either
 * byte order. Each read first checks that the file is still open and that the value lies inside
 * it.
 */
package com.belbelio.streamline.jni.common;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A file mapped read-only into memory, read at byte offsets.
 */
public final class MMappedFile implements AutoCloseable
{
    private @Nullable MappedByteBuffer m_buffer;
    private final long m_size;

    public MMappedFile(@NonNull File _file) throws IOException
    {
        // The channel is closed once mapping is done; the mapping stays valid without it.
        try (FileChannel channel = FileChannel.open(_file.toPath(), StandardOpenOption.READ))
        {
            m_size = channel.size();
            // The mapping covers the whole file, and FileChannel.map rejects sizes above
            // Integer.MAX_VALUE.
            m_buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, m_size);
        }
    }

    public long size()
    {
        return m_size;
    }

    public short read16(long _offset, boolean _littleEndian) throws IOException
    {
        return buffer(_littleEndian).getShort(index(_offset, Short.BYTES));
    }

    public int read32(long _offset, boolean _littleEndian) throws IOException
    {
        return buffer(_littleEndian).getInt(index(_offset, Integer.BYTES));
    }

    @Override
    public void close()
    {
        // Once the buffer is dropped, every read throws IOException through buffer().
        m_buffer = null;
    }

    private @NonNull MappedByteBuffer buffer(boolean _littleEndian) throws IOException
    {
        final MappedByteBuffer buffer = m_buffer;
        if (buffer == null)
        {
            throw new IOException("File is closed"); //$NON-NLS-1$
        }
        // Byte order is a setting of the buffer itself, so it is set again on each read to match
        // that call's request.
        buffer.order(_littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return buffer;
    }

    private int index(long _offset, int _length) throws IOException
    {
        // A value must end inside the file: in a 12-byte file, reading 4 bytes at offset 8 is
        // allowed, while at offset 9 it fails.
        if (_offset < 0 || _offset + _length > m_size)
        {
            throw new IOException("Offset " + _offset + " is outside the file"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Safe to narrow after the bounds check, because the mapped size always fits in an int.
        return Math.toIntExact(_offset);
    }
}
