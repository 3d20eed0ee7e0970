/*
 * Describes one part of a perf file as an offset and a size read from the input, and compares
 * sections by both values.
 */
package com.belbelio.streamline.perf.data_file;

import java.io.DataInput;
import java.io.IOException;

/**
 * A perf_file_section: where a part of the file starts and how many bytes it holds.
 */
public final class FileSection {
    private final long offset;
    private final long size;

    /**
     * Reads two longs, offset then size, and leaves the input 16 bytes further on, so Header can
     * read several descriptors back to back.
     */
    public FileSection(DataInput _in) throws IOException {
        offset = _in.readLong();
        size = _in.readLong();
    }

    /**
     * One past the last byte: offset 100 and size 16 give 116.
     */
    public long getEnd() {
        return offset + size;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object _obj) {
        if (_obj instanceof FileSection) {
            FileSection that = (FileSection) _obj;
            return offset == that.offset && size == that.size;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses both fields, as equals does, so equal sections hash alike.
        return Long.hashCode(offset) * 31 + Long.hashCode(size);
    }

    @Override
    public String toString() {
        return String.format("FileSection [offset=%d, size=%d]", offset, size); //$NON-NLS-1$
    }
}
