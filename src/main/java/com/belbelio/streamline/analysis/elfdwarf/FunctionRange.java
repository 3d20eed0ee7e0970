/*
 * An address range inside a function, tagged as AArch64, ARM, Thumb or data. Its size is zero
 * until fixSize sets it. The tags are independent flags that can only be turned on.
 */
package com.belbelio.streamline.analysis.elfdwarf;

public class FunctionRange{
    private long mSize;

    private final long mAddress;

    private boolean mIsThumb;
    
    private boolean mIsData;

    private boolean mIsAArch64;

    private boolean mIsARM;

    public FunctionRange(long address) {
        mAddress = address;
    }

    public long getAddress() {
        return mAddress;
    }

    public long getSize() {
        return mSize;
    }

    /**
     * This equals the start address until fixSize has set a size.
     */
    public long getEnd() {
        return mAddress + mSize;
    }

    public void fixSize(long fixSize) {
        mSize = fixSize;
    }

    public void setAArch64() {
        mIsAArch64 = true;
    }

    public void setARM() {
        mIsARM = true;
    }

    public void setData(){
    	mIsData = true;
    }
    
    public void setThumb(){
    	mIsThumb = true;
    }
    
    public boolean isAArch64() {
        return mIsAArch64;
    }

    public boolean isARM() {
        return mIsARM;
    }

    public boolean isData(){
    	return mIsData;
    }
    
    public boolean isThumb(){
    	return mIsThumb;
    }
    
}
