/*
 * Represents one capture process by its uid, classifies it by the pid the target gave it, and
 * orders processes by uid.
 */
package com.belbelio.streamline.report.model.uids;

import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A process of the capture. A negative pid marks the kernel, pid 0 the idle process.
 */
public final class UniqueProcess extends AbstractUniqueIdentifier<AbstractPerVmId.PerVmNonUniquePid>
        implements IUniqueProcessID, Comparable<UniqueProcess>
{
    public UniqueProcess(int _uid, @NonNull NonUniqueId<AbstractPerVmId.PerVmNonUniquePid> _nonUid)
    {
        super(_uid, _nonUid);
    }

    /**
     * Kernel when the target pid is negative; for example, pid -1 gives true.
     */
    public boolean isKernel()
    {
        return getOriginalID() < 0;
    }

    public boolean isIdle()
    {
        return getOriginalID() == 0;
    }

    /**
     * Orders by uid alone; UniqueIdMap.getKernelProcess sorts with this.
     */
    @Override
    public int compareTo(UniqueProcess _other)
    {
        return Integer.compare(uid, _other.uid);
    }
}
