package com.belbelio.streamline.report.model.uids;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An id as the target gave it (pid or tid), which is only unique within one virtual machine.
 */
public abstract class AbstractPerVmId
{
    /**
     * A process id within one virtual machine.
     */
    public static final class PerVmNonUniquePid extends AbstractPerVmId
    {
        public PerVmNonUniquePid(long _vmUID, int _id)
        {
            super(_vmUID, _id);
        }
    }

    /**
     * A thread id within one virtual machine.
     */
    public static final class PerVmNonUniqueTid extends AbstractPerVmId
    {
        public PerVmNonUniqueTid(long _vmUID, int _id)
        {
            super(_vmUID, _id);
        }
    }

    /**
     * A process or thread id within one virtual machine, where it does not matter which.
     */
    public static final class PerVmNonUniquePidOrTid extends AbstractPerVmId
    {
        public PerVmNonUniquePidOrTid(long _vmUID, int _id)
        {
            super(_vmUID, _id);
        }
    }

    public final long vmUID;
    public final int id;

    protected AbstractPerVmId(long _vmUID, int _id)
    {
        vmUID = _vmUID;
        id = _id;
    }

    @Override
    public boolean equals(@Nullable Object _obj)
    {
        if (_obj == this)
        {
            return true;
        }
        if (_obj == null || _obj.getClass() != getClass())
        {
            return false;
        }
        AbstractPerVmId other = (AbstractPerVmId) _obj;
        return vmUID == other.vmUID && id == other.id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(vmUID) * 31 + id;
    }

    @Override
    public String toString()
    {
        return vmUID + ":" + id; //$NON-NLS-1$
    }
}
