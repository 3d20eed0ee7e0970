package com.belbelio.streamline.report.model;

import com.belbelio.streamline.model.icounters.v3.IStreamlineNativeRowValues;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPathCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.util.Collection;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One node of a call path tree: a process, a thread or a function called along the path.
 */
public interface ICallPath extends IStreamlineNativeRowValues
{
    @NonNull
    String getName();

    int getID();

    int getDepth();

    int getStackSize();

    @Nullable
    IFunction getFunction();

    @NonNull
    CallPathNodeType getType();

    @NonNull
    List<@NonNull ICallPath> getChildren();

    @Nullable
    ICallPath getParentCallChainLink();

    @NonNull
    IInstructionCounterCallPaths getCallPaths();

    @NonNull
    IInstructionCounterCallPathCounterSet getCounters();

    /**
     * @return true for the root node of a process
     */
    boolean isProcessUID();

    /**
     * @return the process node at the root of this path, or null if the root is not a process
     */
    @Nullable
    ICallPath getRootUniqueProcess();

    /**
     * @return the thread of a thread node, null for any other node
     */
    @Nullable
    UniqueThread getUniqueThread();

    /**
     * Hands over the threads the path ran on: the thread it is under, or every thread of a process.
     */
    void extractUniqueThreadIds(Collection<IUniqueThreadID> _collection);
}
