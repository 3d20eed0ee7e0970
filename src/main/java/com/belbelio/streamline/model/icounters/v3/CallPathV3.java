/*
 * A call-tree node that holds per-event self and total counter arrays, a row of cell values, its
 * depth, and links to its parent and children. Callers build the tree through addChild and
 * setParent; the node never sets these links itself. getCounters hands out a view that reads the
 * current arrays on each lookup, so after update or clear the same view sees the new values. clear
 * swaps in shared zero-length arrays, so every counter lookup then returns 0.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.CallPathCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Instruction Count Calltree Connector.
 */
public abstract class CallPathV3 extends CallPathCommon implements IStreamlineNativeRowValues {

    private @NonNull InstructionCounterCallPathsV3 mCallPaths;
    private long @NonNull [] mSelfValues;
    private long @NonNull [] mTotalValues;
    /**
     * May be null when passed to the constructor, but update only accepts a non-null array, and
     * clear replaces it with an empty one.
     */
    private @NonNull Number @Nullable [] mCellValues;
    private final int mDepth;
    private final @NonNull List<@NonNull ICallPath> mChildren;
    private @Nullable ICallPath mParent;

    public CallPathV3(@NonNull InstructionCounterCallPathsV3 callPaths, long @NonNull [] selfValues,
            long @NonNull [] totalValues, @NonNull Number @Nullable [] cellValues, int depth) {
        mCallPaths = callPaths;
        mSelfValues = selfValues;
        mTotalValues = totalValues;
        mCellValues = cellValues;
        mDepth = depth;
        mChildren = new ArrayList<>();
    }

    @Override
    public @NonNull List<@NonNull ICallPath> getChildren() {
        // Callers get a read-only view; the list changes only through addChild, and those changes
        // show through the view.
        return Collections.unmodifiableList(mChildren);
    }

    public @Nullable ICallPath getParentCallChainLink() {
        return mParent;
    }

    /**
     * @param link The nested call path.
     */
    public void addChild(@NonNull ICallPath link) {
        mChildren.add(link);
    }

    /**
     * Add parent to Call Link
     * 
     * @param parent The parent call path.
     */
    public void setParent(@NonNull ICallPath parent) {
        mParent = parent;
    }

    @Override
    public @NonNull IInstructionCounterCallPaths getCallPaths() {
        return mCallPaths;
    }

    @Override
    public @NonNull IInstructionCounterCallPathCounterSet getCounters() {
        // A new view is made on each call, and it reads the fields at lookup time; intervalIndex
        // is ignored. An eventId past the array end gives 0, e.g. with 3 self values, eventId 5
        // returns 0.
        return new IInstructionCounterCallPathCounterSet() {

            @Override
            public long getSelfCounterValue(int eventId, int intervalIndex) {
                if (eventId < mSelfValues.length) {
                    return mSelfValues[eventId];
                }
                return 0;
            }

            @Override
            public long getTotalCounterValue(int eventId, int intervalIndex) {
                if (eventId < mTotalValues.length) {
                    return mTotalValues[eventId];
                }
                return 0;
            }
        };
    }

    @Override
    public int getDepth() {
        return mDepth;
    }

    public void clear() {
        // The zero-length arrays make getValues return an empty array and every counter lookup
        // return 0.
        mCellValues = ReportsV3.ZERO_LENGTH_NUMBER_ARRAY;
        mTotalValues = ReportsV3.ZERO_LENGTH_LONG_ARRAY;
        mSelfValues = ReportsV3.ZERO_LENGTH_LONG_ARRAY;
    }

    /**
     * All three arrays are replaced together and stored as given, with no copy, so later changes
     * by the caller show through this node.
     */
    public void update(long @NonNull [] selfValues, long @NonNull [] totalValues,
            @NonNull Number @NonNull [] cellValues) {
        mSelfValues = selfValues;
        mTotalValues = totalValues;
        mCellValues = cellValues;
    }

    @Override
    public @NonNull Number @Nullable [] getValues() {
        return mCellValues;
    }

    protected long @NonNull [] getTotalValues() {
        return mTotalValues;
    }

    protected long @NonNull [] getSelfValues() {
        return mSelfValues;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The plain call path has no VM UID and always returns null.
     */
    public @Nullable Long getVmUID() {
        return null;
    }
}
