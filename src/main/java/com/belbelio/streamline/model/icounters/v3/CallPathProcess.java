/*
 * Top-level process node of the call path tree, grouping the thread nodes of one process. It
 * carries no sampled values: the base class gets empty arrays and depth 0, and its counters always
 * read 0. Its id is the process's unique id, which the tree builder also uses as the node's key in
 * the id map.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;
import com.belbelio.streamline.report.model.uids.UniqueProcess;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CallPathProcess extends CallPathV3 {
    private final int mUid;
    private final int mPid;
    private final String mName;

    private static final long @NonNull [] EMPTY_LONG_ARRAY = new long[0];
    private static final @NonNull Number @NonNull [] EMPTY_NUMBER_ARRAY = new Number[0];

    public CallPathProcess(@NonNull InstructionCounterCallPathsV3 callPaths, @NonNull UniqueProcess process) {
        super(callPaths, EMPTY_LONG_ARRAY, EMPTY_LONG_ARRAY, EMPTY_NUMBER_ARRAY, 0);
        this.mUid = process.getUID();
        // The pid is kept apart from the unique id and is used only to label the node in getName.
        this.mPid = process.getNonUid().getId().id;
        String name = process.getName();
		// A missing process name becomes empty, so getName then yields only " #" and the pid, for
		// example " #1234".
		this.mName = name == null ? "" : name;
    }

    @Override
	public @NonNull IInstructionCounterCallPathCounterSet getCounters() {
    	// A new counter set is created on each call. Every counter and feature index reads 0 for a
    	// process node.
    	return new IInstructionCounterCallPathCounterSet() {
			@Override
			public long getTotalCounterValue(int counter, int feature) {
				return 0;
			}
			@Override
			public long getSelfCounterValue(int counter, int feature) {
				return 0;
			}
		};
	}

    public @Nullable String getExtraNameForLink() {
        return getName();
    }

    public @NonNull String getFullName() {
        return getName();
    }

    @Override
    public @Nullable IFunction getFunction() {
        return null;
    }

    @Override
    public int getID() {
        return mUid;
    }

    @Override
    public @NonNull String getName() {
        return mName + " #" + mPid;
    }

    @Override
    public int getStackSize() {
        return 0;
    }

    @Override
    public @NonNull CallPathNodeType getType() {
        return CallPathNodeType.UID;
    }

    public @Nullable Integer getUID() {
        return getID();
    }
}
