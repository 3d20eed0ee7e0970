package com.belbelio.streamline.report.model.uids;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A process or thread with the uid the analysis gave it, unique across the whole capture.
 *
 * @param <T> the kind of per-VM id behind it
 */
public abstract class AbstractUniqueIdentifier<T extends AbstractPerVmId>
{
    public final int uid;
    public final @NonNull NonUniqueId<T> nonUid;

    protected AbstractUniqueIdentifier(int _uid, @NonNull NonUniqueId<T> _nonUid)
    {
        uid = _uid;
        nonUid = _nonUid;
    }

    public int getUid()
    {
        return uid;
    }

    public int getUID()
    {
        return uid;
    }

    public @NonNull NonUniqueId<T> getNonUid()
    {
        return nonUid;
    }

    public long getVmUID()
    {
        return nonUid.getId().vmUID;
    }

    /**
     * @return the pid or tid on the target
     */
    public int getOriginalID()
    {
        return nonUid.getId().id;
    }

    public @NonNull String getName()
    {
        return nonUid.getNameOrUnresolved();
    }

    @Override
    public String toString()
    {
        return nonUid.toString();
    }
}
