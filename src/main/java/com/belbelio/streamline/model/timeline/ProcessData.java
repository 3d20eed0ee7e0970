/*
 * Holds one immutable process or thread entry: its unique id, original id and name, offered
 * separately or as a name-and-id pair for matching.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.utils.collections.Pair;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A process of an analysed capture: its unique id, name and process id.
 */
public final class ProcessData
{
    private final int m_uid;
    private final int m_pid;
    private final @NonNull String m_name;

    public ProcessData(final int _uid, final int _pid, final @NonNull String _name)
    {
        m_uid = _uid;
        m_pid = _pid;
        m_name = _name;
    }

    public int getUID()
    {
        return m_uid;
    }

    public int getProcessID()
    {
        return m_pid;
    }

    public @NonNull String getProcessName()
    {
        return m_name;
    }

    /**
     * Builds a new pair on each call; the provider sorts on its second element and specifiers are
     * matched against it.
     */
    public @NonNull Pair<@NonNull String, @NonNull Integer> getNameAndPid()
    {
        return new Pair<>(m_name, Integer.valueOf(m_pid));
    }

    @Override
    public String toString()
    {
        // Gives for example "app #42", the "name #id" form that getNameAndPidPair splits back into
        // ("app", 42).
        return m_name + " #" + m_pid; //$NON-NLS-1$
    }
}
