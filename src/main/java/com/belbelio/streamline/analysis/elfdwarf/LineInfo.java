/*
 * One row of a line-number table: an address, a source file index, a line number, and whether the
 * row ends a sequence. Its values are fixed at construction. FunctionWriter ignores
 * end-of-sequence rows when it assigns source locations.
 */
package com.belbelio.streamline.analysis.elfdwarf;

public class LineInfo {
    private long mAddress;

    private boolean mEndSequence;

    private int mSrcFileIndex;

    private int mLine;

    public LineInfo(int srcFileIndex, long address, int line, boolean endSequence) {
        mAddress = address;
        mLine = line;
        mSrcFileIndex = srcFileIndex;
        mEndSequence = endSequence;
    }

    public boolean isEndSequence() {
        return mEndSequence;
    }

    public int getSourceFileIndex() {
        return mSrcFileIndex;
    }

    public int getLine() {
        return mLine;
    }

    public long getAddress() {
        return mAddress;
    }
}
