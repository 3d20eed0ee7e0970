package com.belbelio.streamline.perf.records;

import com.belbelio.streamline.perf.records.EventAndPmuNames.TypeAndConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A perf_event_attr as the file stores it. The raw bytes are kept so the attribute can be written
 * on unchanged; the fields the converter needs are decoded from them.
 */
public final class EventAttribute {

    /**
     * The single-bit flags of perf_event_attr, by bit number.
     */
    public enum Flags {
        DISABLED(0),
        INHERIT(1),
        PINNED(2),
        EXCLUSIVE(3),
        EXCLUDE_USER(4),
        EXCLUDE_KERNEL(5),
        EXCLUDE_HV(6),
        EXCLUDE_IDLE(7),
        MMAP(8),
        COMM(9),
        FREQ(10),
        INHERIT_STAT(11),
        ENABLE_ON_EXEC(12),
        TASK(13),
        WATERMARK(14),
        MMAP_DATA(17),
        SAMPLE_ID_ALL(18),
        EXCLUDE_HOST(19),
        EXCLUDE_GUEST(20),
        EXCLUDE_CALLCHAIN_KERNEL(21),
        EXCLUDE_CALLCHAIN_USER(22),
        MMAP2(23),
        COMM_EXEC(24),
        USE_CLOCKID(25),
        CONTEXT_SWITCH(26);

        private final long mask;

        private Flags(int _bit) {
            mask = 1L << _bit;
        }
    }

    /** sample_type bits that place the sample id in records */
    static final long SAMPLE_IP = 0x1L;
    static final long SAMPLE_TID = 0x2L;
    static final long SAMPLE_TIME = 0x4L;
    static final long SAMPLE_ADDR = 0x8L;
    static final long SAMPLE_READ = 0x10L;
    static final long SAMPLE_ID = 0x40L;
    static final long SAMPLE_CPU = 0x80L;
    static final long SAMPLE_PERIOD = 0x100L;
    static final long SAMPLE_STREAM_ID = 0x200L;
    static final long SAMPLE_IDENTIFIER = 0x10000L;

    private static final long SAMPLE_ID_ALL_BITS = SAMPLE_TID | SAMPLE_TIME | SAMPLE_ID | SAMPLE_STREAM_ID | SAMPLE_CPU
            | SAMPLE_IDENTIFIER;

    /**
     * The sample_type bits that every attribute shares and that say where records keep their id,
     * time and cpu; null when the attributes differ there, or when several attributes give no way
     * to tell them apart.
     */
    public static @Nullable Long validateSampleType(@NonNull Collection<@NonNull EventAttribute> _attributes) {
        Long result = null;
        boolean allIdentifier = true;
        for (EventAttribute attr : _attributes) {
            allIdentifier &= (attr.getSampleType() & SAMPLE_IDENTIFIER) != 0;
        }
        // With the id first in samples, IP and ADDR no longer move it, so they may differ
        long mask = allIdentifier ? SAMPLE_ID_ALL_BITS : SAMPLE_ID_ALL_BITS | SAMPLE_IP | SAMPLE_ADDR;
        for (EventAttribute attr : _attributes) {
            long bits = attr.getSampleType() & mask;
            if (result == null) {
                result = bits;
            } else if (result.longValue() != bits) {
                return null;
            }
        }
        if (result == null) {
            return null;
        }
        if (_attributes.size() > 1 && (result & (SAMPLE_ID | SAMPLE_IDENTIFIER)) == 0) {
            return null;
        }
        return result;
    }

    private final byte @NonNull [] bytes;
    private final int type;
    private final long config;
    private final long sampleFreqOrPeriod;
    private final long sampleType;
    private final long readFormat;
    private final long flags;

    /**
     * Reads _size bytes of attribute.
     */
    public EventAttribute(@NonNull DataInput _in, int _size) throws IOException {
        bytes = new byte[_size];
        _in.readFully(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        type = getInt(buffer, 0);
        config = getLong(buffer, 8);
        sampleFreqOrPeriod = getLong(buffer, 16);
        sampleType = getLong(buffer, 24);
        readFormat = getLong(buffer, 32);
        flags = getLong(buffer, 40);
    }

    private static int getInt(@NonNull ByteBuffer _buffer, int _offset) {
        return _offset + 4 <= _buffer.limit() ? _buffer.getInt(_offset) : 0;
    }

    private static long getLong(@NonNull ByteBuffer _buffer, int _offset) {
        return _offset + 8 <= _buffer.limit() ? _buffer.getLong(_offset) : 0;
    }

    public long getConfig() {
        return config;
    }

    public long getReadFormat() {
        return readFormat;
    }

    public long getSampleFreqOrPeriod() {
        return sampleFreqOrPeriod;
    }

    public long getSampleType() {
        return sampleType;
    }

    public int getType() {
        return type;
    }

    public @NonNull TypeAndConfig getTypeAndConfig() {
        return new TypeAndConfig(type, config);
    }

    public boolean isFlagSet(@NonNull Flags _flag) {
        return (flags & _flag.mask) != 0;
    }

    /**
     * Writes the attribute as read, up to the size it declares.
     */
    public void write(@NonNull DataOutput _out) throws IOException {
        int declaredSize = bytes.length >= 8 ? ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4) : 0;
        int length = (declaredSize > 0 && declaredSize <= bytes.length) ? declaredSize : bytes.length;
        _out.write(bytes, 0, length);
    }

    @Override
    public boolean equals(Object _obj) {
        if (_obj instanceof EventAttribute) {
            return Arrays.equals(bytes, ((EventAttribute) _obj).bytes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return String.format("EventAttribute [type=%d, config=0x%x, sampleType=0x%x, readFormat=0x%x, period=%d]", //$NON-NLS-1$
                type, config, sampleType, readFormat, sampleFreqOrPeriod);
    }
}
