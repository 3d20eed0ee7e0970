package com.belbelio.streamline.analysis.elfdwarf;

/**
 * One address range of a .debug_ranges list: start inclusive, end exclusive, relative to the
 * compilation unit's base address.
 */
public class RangesEntry {
    private final long mStart;
    private final long mEnd;

    public RangesEntry(long _start, long _end) {
        mStart = _start;
        mEnd = _end;
    }

    public long getStart() {
        return mStart;
    }

    public long getEnd() {
        return mEnd;
    }
}
