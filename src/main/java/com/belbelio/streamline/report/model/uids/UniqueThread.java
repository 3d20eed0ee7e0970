/*
 * Represents one capture thread by its uid and ties it to its owning process, from which it takes
 * its idle and kernel flags. Threads order by uid.
 */
package com.belbelio.streamline.report.model.uids;

import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A thread of the capture, with the process it belongs to.
 */
public final class UniqueThread extends AbstractUniqueIdentifier<AbstractPerVmId.PerVmNonUniqueTid>
        implements IUniqueThreadID, com.belbelio.streamline.report.model.uids.IUniqueThreadID, Comparable<UniqueThread>
{
    /**
     * UniqueIdMap files the thread under this process's uid.
     */
    public final @NonNull UniqueProcess process;

    public UniqueThread(int _uid, @NonNull NonUniqueId<AbstractPerVmId.PerVmNonUniqueTid> _nonUid,
            @NonNull UniqueProcess _process)
    {
        super(_uid, _nonUid);
        process = _process;
    }

    public @NonNull UniqueProcess getProcess()
    {
        return process;
    }

    /**
     * A thread of the pid-0 process counts as idle, whatever its own tid.
     */
    @Override
    public boolean isIdle()
    {
        return process.isIdle();
    }

    /**
     * Kernel when the owning process pid is negative, whatever the tid.
     */
    @Override
    public boolean isKernel()
    {
        return process.isKernel();
    }

    /**
     * Uid order; UniqueIdMap sorts its thread list with this.
     */
    @Override
    public int compareTo(UniqueThread _other)
    {
        return Integer.compare(uid, _other.uid);
    }
}
