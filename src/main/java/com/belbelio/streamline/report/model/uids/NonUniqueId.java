package com.belbelio.streamline.report.model.uids;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A process or thread as the target named it: its per-VM id, its name and when it lived.
 *
 * @param <T> the kind of id
 */
public class NonUniqueId<T extends AbstractPerVmId>
{
    private final @NonNull T m_id;
    private final @Nullable String m_name;
    private final long m_startTime;
    private final long m_endTime;

    public NonUniqueId(@NonNull T _id, @Nullable String _name, long _startTime, long _endTime)
    {
        m_id = _id;
        m_name = _name;
        m_startTime = _startTime;
        m_endTime = _endTime;
    }

    public @NonNull T getId()
    {
        return m_id;
    }

    public @Nullable String getName()
    {
        return m_name;
    }

    /**
     * @return the name, or a placeholder text when the target gave none
     */
    public @NonNull String getNameOrUnresolved()
    {
        String name = m_name;
        return name == null || name.isEmpty() ? Messages.NonUniqueId_UNRESOLVED : name;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    @Override
    public String toString()
    {
        return getNameOrUnresolved() + " #" + m_id.id; //$NON-NLS-1$
    }
}
