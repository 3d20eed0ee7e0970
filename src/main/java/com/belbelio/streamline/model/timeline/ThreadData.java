package com.belbelio.streamline.model.timeline;

import com.belbelio.utils.collections.Pair;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A thread of an analysed capture: its unique id, thread id and name.
 */
public final class ThreadData
{
    private final int m_depth;
    private final int m_uid;
    private final int m_tid;
    private final @NonNull String m_name;

    /**
     * @param _depth the thread's level in the process tree (0 directly under its process)
     */
    public ThreadData(final int _depth, final int _uid, final int _tid, final @NonNull String _name)
    {
        m_depth = _depth;
        m_uid = _uid;
        m_tid = _tid;
        m_name = _name;
    }

    public int getDepth()
    {
        return m_depth;
    }

    public int getUID()
    {
        return m_uid;
    }

    public @NonNull Pair<@NonNull String, @NonNull Integer> getNameAndTid()
    {
        return new Pair<>(m_name, Integer.valueOf(m_tid));
    }

    @Override
    public String toString()
    {
        return m_name + " #" + m_tid; //$NON-NLS-1$
    }
}
