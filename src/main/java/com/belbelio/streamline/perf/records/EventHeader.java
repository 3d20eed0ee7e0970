/*
 * Decodes the 8-byte perf_event_header: an int type, then unsigned 16-bit misc and size fields,
 * read in whatever byte order the given DataInput uses. fromDataInput rejects any size below 8, so
 * the payload size RecordBlob derives from it is never negative.
 */
package com.belbelio.streamline.perf.records;

import com.belbelio.streamline.perf.InvalidPerfDataException;

import java.io.DataInput;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The perf_event_header in front of every record: type, misc bits and the total size, header
 * included.
 */
public final class EventHeader {
    /** Size of the header itself */
    public static final int SIZE = 8;

    public static @NonNull EventHeader fromDataInput(@NonNull DataInput _in) throws IOException, InvalidPerfDataException {
        int type = _in.readInt();
        // The mask keeps values of 0x8000 and above positive; for example, a short of -1 becomes
        // 65535.
        int misc = _in.readShort() & 0xFFFF;
        int size = _in.readShort() & 0xFFFF;
        // The size includes the header, so a size of 8 means an empty payload. Anything smaller is
        // reported as INVALID_RECORD_TYPE.
        if (size < SIZE) {
            throw new InvalidPerfDataException(InvalidPerfDataException.Reason.INVALID_RECORD_TYPE);
        }
        return new EventHeader(type, misc, size);
    }

    private final int type;
    private final int misc;
    private final int size;

    /**
     * Unlike fromDataInput, this constructor does not check the size.
     */
    public EventHeader(int _type, int _misc, int _size) {
        type = _type;
        misc = _misc;
        size = _size;
    }

    public int getMisc() {
        return misc;
    }

    public int getPayloadSizeAsInt() {
        // For example, a size of 40 gives a 32-byte payload; the largest is 65535 - 8.
        return size - SIZE;
    }

    public long getTotalSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object _obj) {
        if (_obj instanceof EventHeader) {
            EventHeader that = (EventHeader) _obj;
            return type == that.type && misc == that.misc && size == that.size;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (type * 31 + misc) * 31 + size;
    }

    @Override
    public String toString() {
        return String.format("EventHeader [type=%d, misc=0x%x, size=%d]", type, misc, size); //$NON-NLS-1$
    }
}
