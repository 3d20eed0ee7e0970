/*
 * Holds a target address together with the command to start on the target, its user, its working
 * directory and whether to stop it on exit. All fields are final, and the address doubles as the
 * display text. Without equals or hashCode overrides, two launchers compare by identity even when
 * their addresses match.
 */
package com.belbelio.streamline.ui.part.lpv;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.ui.vm.ITcpTargetLauncher;

/**
 * A target whose gatord already runs, reached at its address (tcp, or adb through a forward), with
 * the command to start on it.
 */
public final class TcpTargetLauncher implements ITcpTargetLauncher
{
    /**
     * Kept as given and not checked here.
     */
    private final @NonNull String m_targetAddress;
    private final @NonNull String m_commandPath;
    private final @NonNull String m_commandUsername;
    private final @NonNull String m_commandWorkingDir;
    private final boolean m_commandStopOnExit;

    public TcpTargetLauncher(@NonNull String _targetAddress, @NonNull String _commandPath, @NonNull String _commandUsername,
            @NonNull String _commandWorkingDir, boolean _commandStopOnExit)
    {
        m_targetAddress = _targetAddress;
        m_commandPath = _commandPath;
        m_commandUsername = _commandUsername;
        m_commandWorkingDir = _commandWorkingDir;
        m_commandStopOnExit = _commandStopOnExit;
    }

    @Override
    public @NonNull String getTargetAddress()
    {
        return m_targetAddress;
    }

    @Override
    public @NonNull String getCommandPath()
    {
        return m_commandPath;
    }

    @Override
    public @NonNull String getCommandUsername()
    {
        return m_commandUsername;
    }

    @Override
    public @NonNull String getCommandWorkingDir()
    {
        return m_commandWorkingDir;
    }

    @Override
    public boolean isCommandStopOnExit()
    {
        return m_commandStopOnExit;
    }

    @Override
    public String toString()
    {
        // Shown as the bare address string.
        return m_targetAddress;
    }
}
