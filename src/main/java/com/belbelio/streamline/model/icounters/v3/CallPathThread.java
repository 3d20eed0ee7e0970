/*
 * Thread node of the call path tree. It sits under its process node at depth 1 and holds the
 * values of the thread's root native call stack node. Its id is the thread's unique id. It keeps
 * the UniqueThread so callers can get from the tree node back to the thread.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.CallStackNode;
import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CallPathThread extends CallPathV3 {
    private final @NonNull UniqueThread thread;

	private final int mUid;
    private final int mTid;
    private final @NonNull String mName;

    @SuppressWarnings("null")
	public CallPathThread(@NonNull InstructionCounterCallPathsV3 callPaths, @NonNull UniqueThread thread, @NonNull CallStackNode node) {
        // Depth 1 places the thread just below its depth-0 process, so function nodes under it
        // start at depth 2.
        super(callPaths, node.getSelfValues(), node.getTotalValues(), node.getColumnValues(), 1);
        this.thread = thread;
        this.mUid = thread.getUID();
        this.mTid = thread.getNonUid().getId().id;
        String name = thread.getName();
        // A null thread name becomes empty, so getName yields " #" followed by the tid.
        this.mName = name == null ? "" : name;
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
        return mName + " #" + mTid;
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

    public @Nullable UniqueThread getUniqueThread() {
        return thread;
    }
}
