/*
 * Holds one function of an image: its address, file offset, size, stack use, names and image file,
 * plus ranges that grow as instructions are reported. addInstruction is called for each
 * instruction. It widens the first and last instruction index and the source line range, and takes
 * the function's source file from the first instruction that counts. The getters report these
 * ranges, falling back to 0, or to the image file when no source file was recorded. The name-only
 * constructor gives an address and size of 0, which isUnknown reports as a record for unknown
 * code.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.analysis.processor.profile.FunctionHeaderFooter;
import com.belbelio.streamline.analysis.processor.profile.IInstructionReader;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class FunctionRecord implements IFunctionRecord {

    private final long mAddress;
    private final @NonNull Map<@NonNull String, @Nullable String> mAliases;
    private @Nullable SourcefileRecord mSourceFile;
    private final @NonNull SourcefileRecord mImageFile;
    private int mFirstInstruction;
    private int mFirstSourceline;
    private final boolean mHasStackFrame;
    /**
     * Taken once from the supplier at construction, so each record consumes one value of the
     * shared sequence.
     */
    private final int mID;
    private int mLastInstruction;
    private int mLastSourceline;
    private final @NonNull String mName;
    private final long mOffset;
    private final int mSize;
    private final int mStack;

    public FunctionRecord(@NonNull IntSupplier idSupplier, long address, long offset, int size, int stack, boolean hasStackFrame, @NonNull String name, @NonNull Map<@NonNull String,@Nullable String> aliasNames, @NonNull SourcefileRecord file) {
        mID = idSupplier.getAsInt();
        mAddress = address;
        mOffset = offset;
        mSize = size;
        mStack = stack;
        mHasStackFrame = hasStackFrame;
        mName = name;
        mAliases = aliasNames;

        // Integer.MAX_VALUE marks that no instruction has been added, so the first index reported
        // always replaces it; getFirstInstruction turns the sentinel back into 0.
        mFirstInstruction = Integer.MAX_VALUE;
        // 0 means no source line has been seen yet. The smallest positive line reported is kept.
        mFirstSourceline = 0;

        // The image file is what getFile returns until an instruction supplies a source file.
        mImageFile = file;
    }

    public FunctionRecord(@NonNull IntSupplier idSupplier, @NonNull String name, @NonNull SourcefileRecord file) {
        this(idSupplier, 0, 0, 0, 0, false, name, Collections.emptyMap(), file);
    }

    /**
     * Every call widens the instruction index range, but only instructions from the function's own
     * source file widen the source line range.
     */
    public void addInstruction(int index, @Nullable SourcefileRecord originalFile, int originalLine, @Nullable SourcefileRecord inlineFile, int inlineLine, boolean isInlined) {
        if (index < mFirstInstruction) {
            mFirstInstruction = index;
        }
        if (index > mLastInstruction) {
            mLastInstruction = index;
        }
        // An inlined instruction whose inline file and line equal its original ones is left out of
        // the source range, though its index was already counted above.
        if (isInlined && NullChecking.equalsNullable(originalFile, inlineFile) && originalLine == inlineLine) {
            return;
        }
        if (mSourceFile == null || NullChecking.equalsNullable(originalFile, mSourceFile)) {
            // This is the smallest positive line seen. For example, lines 12 then 10 give first 10
            // and last 12.
            if (originalLine > 0 && (mFirstSourceline == 0 || originalLine < mFirstSourceline)) {
                mFirstSourceline = originalLine;
            }
            if (originalLine > mLastSourceline) {
                mLastSourceline = originalLine;
            }
            if (mSourceFile == null) {
                mSourceFile = originalFile;
            }
        }
    }

    @Override
    public @NonNull FunctionHeaderFooter createFunctionHeaderFooter(@NonNull IInstructionReader instructionReader) throws IOException {
        return new FunctionHeaderFooter(this, instructionReader);
    }

    public long getAddress() {
        return mAddress;
    }

    @Override
    public @NonNull Map<@NonNull String, @Nullable String> getAliases() {
        return mAliases;
    }

    /**
     * Exclusive end: offset 0x400 with size 0x20 gives 0x420, so offset 0x420 already lies outside
     * the function.
     */
    public long getEndOffset() {
        return mOffset + mSize;
    }

    @Override
    public @NonNull SourcefileRecord getFile() {
        // Prefers the source file taken from the instructions and otherwise uses the image file,
        // so the result is never null.
        return mSourceFile != null ? mSourceFile : mImageFile;
    }

    @Override
    public int getFirstInstruction() {
        if (mFirstInstruction == Integer.MAX_VALUE) {
            return 0;
        }

        return mFirstInstruction;
    }

    @Override
    public int getFirstSourceline() {
        if (mFirstSourceline == Integer.MAX_VALUE) {
            return 0;
        }

        return mFirstSourceline;
    }

    @Override
    public int getID() {
        return mID;
    }

    @Override
    public int getLastInstruction() {
        return mLastInstruction;
    }

    @Override
    public int getLastSourceline() {
        return mLastSourceline;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long getOffsetInFile(long address) {
        // Rebases a runtime address onto the image file: with address 0x1000 and offset 0x400,
        // address 0x1010 maps to 0x410.
        return address - mAddress + mOffset;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public int getStack() {
        return mStack;
    }

    public long getStartOffset() {
        return mOffset;
    }

    @Override
    public boolean hasStackFrame() {
        return mHasStackFrame;
    }

    @Override
    public boolean isScript() {
        return false;
    }

    @Override
    public boolean isUnknown() {
        // Both zero is what the name-only constructor produces, so this marks records made for
        // unknown code.
        if (mAddress == 0 && mSize == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "FunctionRecord [mAddress=0x" + Long.toHexString(mAddress) + ", mImageFile="
                + mImageFile + ", mSourceFile=" + mSourceFile + ", mFirstInstruction="
                + mFirstInstruction + ", mFirstSourceline=" + mFirstSourceline + ", mHasStackFrame="
                + mHasStackFrame + ", mID=" + mID + ", mLastInstruction=" + mLastInstruction
                + ", mLastSourceline=" + mLastSourceline + ", mName=" + mName + ", mOffset="
                + mOffset + ", mSize=" + mSize + ", mStack=" + mStack + "]";
    }

    /**
     * Reports the image file's id, which does not change when getFile switches to a source file.
     */
    public int getImageID() {
        return mImageFile.getId();
    }
}
