/*
 * An immutable pair of a uid and a wait process command with value equality, so two instances
 * holding the same uid and command compare equal and hash alike.
 */
package com.belbelio.streamline.ui.vm;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The user a running gatord works as and the process (package) it waits for.
 */
public final class RunAsInfo
{
    private final int m_uid;
    private final @NonNull String m_waitProcessCommand;

    public RunAsInfo(int _uid, @NonNull String _waitProcessCommand)
    {
        m_uid = _uid;
        m_waitProcessCommand = _waitProcessCommand;
    }

    public int getUid()
    {
        return m_uid;
    }

    public @NonNull String getWaitProcessCommand()
    {
        return m_waitProcessCommand;
    }

    @Override
    public boolean equals(Object _obj)
    {
        // Pattern-matching instanceof also rejects null, so equals(null) is false; the command is
        // compared by String.equals, never by reference.
        return _obj instanceof RunAsInfo other && m_uid == other.m_uid && m_waitProcessCommand.equals(other.m_waitProcessCommand);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(Integer.valueOf(m_uid), m_waitProcessCommand);
    }
}
