/*
 * Holds a function symbol: its name, start address, size and section, plus a map of ranges marking
 * where the code switches between instruction sets or data. The add* methods record only range
 * start points. fixSize later stretches each range up to the next one and the last one up to the
 * function end. The stack size, stack-frame flag and write index are carried along for output.
 */
package com.belbelio.streamline.analysis.elfdwarf;

/**
 * Stores information about a function.
 * 
 */
public class FunctionRecord {
    private String mName;

    private long mAddress;

    private long mSize;

    private SectionRecord mSection;

    private FunctionRangeMap mRanges;

    private int mWriteIndex;

    private boolean mIs64Bit;

    private int mStackSize;

    private boolean mHasStackFrame;

    public FunctionRecord(String name, long address, long size, SectionRecord section) {
        // The section must not be null, since it is read here.
        mIs64Bit = section.isIs64Bit();

        mName = name;

        mAddress = address & ~1l; // Clear the low bit if set
        mSize = size;

        // Functions are assumed to have a stack frame until told otherwise.
        mHasStackFrame = true;

        mSection = section;

        mRanges = new FunctionRangeMap();
    }

    public String getName() {
        return mName;
    }

    public long getAddress() {
        return mAddress;
    }

    public long getSize() {
        return mSize;
    }

    public long getEnd(){
    	return mAddress + mSize;
    }

    public SectionRecord getSection() {
        return mSection;
    }

    public int getStackSize() {
        return mStackSize;
    }

    public void setStackSize(int stackSize) {
        mStackSize = stackSize;
    }

    /**
     * Replaces the size of the function and resizes its ranges so that each one
     * extends up to the next range, and the last one up to the end of the function.
     */
    public void fixSize(long fixSize) {
        mSize = fixSize;

        // Ranges are visited in map index order. Example: a function at 0x1000 with fixSize(0x40)
        // and ranges at 0x1000 and 0x1020 gets sizes 0x20 and 0x1040 - 0x1020 = 0x20.
        int size = mRanges.size();
        for (int i = 0; i < size; ++i) {
            FunctionRange curr = mRanges.getElement(i);

            if (i != size - 1) {
                FunctionRange next = mRanges.getElement(i + 1);
                curr.fixSize(next.getAddress() - curr.getAddress());
            } else {
                // The last range reaches getEnd(), which already uses the new mSize set above.
                curr.fixSize(getEnd() - curr.getAddress());
            }
        }
    }

    public void setWriteIndex(int index) {
        mWriteIndex = index;
    }

    public int getWriteIndex() {
        return mWriteIndex;
    }

    public void addARM(long address) {
        FunctionRange range = new FunctionRange(address);
        range.setARM();
        mRanges.add(address, range);
    }

    public void addData(long address) {
        FunctionRange range = new FunctionRange(address);
        range.setData();
        mRanges.add(address, range);
    }

    public void addThumb(long address) {
        FunctionRange range = new FunctionRange(address);
        range.setThumb();
        mRanges.add(address, range);
    }

    public void addAArch64(long address) {
        FunctionRange range = new FunctionRange(address);
        range.setAArch64();
        mRanges.add(address, range);
    }

    public FunctionRange[] getRanges() {
        return mRanges.getArray();
    }

    public boolean is64Bit() {
        return mIs64Bit;
    }

    public void setHasStackFrame(boolean hasStackFrame) {
        mHasStackFrame = hasStackFrame;
    }

    public boolean getHasStackFrame() {
        return mHasStackFrame;
    }
}
