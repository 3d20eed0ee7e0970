/*
 * Walks the read values of a sample as the read_format bits lay them out, pulling each 64-bit word
 * from a LongSupplier, and keeps only the ids. The supplier must stand at the first value, and
 * each call consumes one word, so every flagged field is pulled even when it is thrown away. Group
 * reads are accepted only when they carry ids.
 */
package com.belbelio.streamline.perf.records;

import com.belbelio.streamline.perf.InvalidPerfDataException;

import java.util.function.LongSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The counter values a sample or read record carries, laid out as the attribute's read_format
 * says. Only the ids are kept.
 */
public final class ReadFormat {
    private static final long FORMAT_TOTAL_TIME_ENABLED = 0x1L;
    private static final long FORMAT_TOTAL_TIME_RUNNING = 0x2L;
    private static final long FORMAT_ID = 0x4L;
    private static final long FORMAT_GROUP = 0x8L;
    private static final long FORMAT_LOST = 0x10L;

    private final long @NonNull [] ids;

    /**
     * Reads the values through _source. Without ids in the format, a single value belongs to
     * _attributeId; a group without ids cannot be told apart.
     */
    public ReadFormat(@Nullable Long _attributeId, long _readFormat, @NonNull LongSupplier _source)
            throws InvalidPerfDataException {
        boolean hasId = (_readFormat & FORMAT_ID) != 0;
        if ((_readFormat & FORMAT_GROUP) != 0) {
            // Without ids, the values of a group could not be matched to events.
            if (!hasId) {
                throw new InvalidPerfDataException(InvalidPerfDataException.Reason.UNEXPECTED_READ_FORMAT);
            }
            long count = _source.getAsLong();
            // A corrupt count, whether negative or above 65535, is rejected before it sizes the
            // array.
            if (count < 0 || count > 0xFFFF) {
                throw new InvalidPerfDataException(InvalidPerfDataException.Reason.UNEXPECTED_READ_FORMAT);
            }
            // In a group, the times come after the count and before the entries.
            skipTimes(_readFormat, _source);
            ids = new long[(int) count];
            // Each entry is a value, its id, and optionally a lost count. For example,
            // GROUP|ID|TOTAL_TIME_ENABLED with a count of 2 consumes 1 + 1 + 2*2 = 6 words.
            for (int i = 0; i < count; i++) {
                _source.getAsLong(); // value
                ids[i] = _source.getAsLong();
                if ((_readFormat & FORMAT_LOST) != 0) {
                    _source.getAsLong();
                }
            }
        } else {
            // The single-value layout is the value, the times, the id, then lost; for example,
            // ID|LOST consumes 3 words.
            _source.getAsLong(); // value
            skipTimes(_readFormat, _source);
            // An id in the stream wins over _attributeId; with neither, the result has no ids.
            if (hasId) {
                ids = new long[] { _source.getAsLong() };
            } else if (_attributeId != null) {
                ids = new long[] { _attributeId.longValue() };
            } else {
                ids = new long[0];
            }
            if ((_readFormat & FORMAT_LOST) != 0) {
                _source.getAsLong();
            }
        }
    }

    private static void skipTimes(long _readFormat, @NonNull LongSupplier _source) {
        // TOTAL_TIME_ENABLED precedes TOTAL_TIME_RUNNING when both are set.
        if ((_readFormat & FORMAT_TOTAL_TIME_ENABLED) != 0) {
            _source.getAsLong();
        }
        if ((_readFormat & FORMAT_TOTAL_TIME_RUNNING) != 0) {
            _source.getAsLong();
        }
    }

    public long @NonNull [] getIds() {
        // Returns a copy, so callers cannot change the stored ids.
        return ids.clone();
    }
}
