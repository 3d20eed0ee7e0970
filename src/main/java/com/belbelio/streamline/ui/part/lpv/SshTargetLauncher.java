/*
 * Holds the settings of an SSH target: its SSH config, the command with its user and working
 * directory, the gatord path and port, and two flags. Fields are final. Equality and hashing use
 * only the SSH config, gator port and gator path, so two launchers that differ only in command
 * settings or flags are equal. Static helpers supply the defaults and check port numbers or port
 * text.
 */
package com.belbelio.streamline.ui.part.lpv;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;

/**
 * An SSH target: its connection settings, where gatord goes on it and the port gatord listens on.
 */
public final class SshTargetLauncher implements ISshTargetLauncher
{
    /**
     * Returned by getDefaultGatorPort and getDefaultGatorPath.
     */
    private static final int DEFAULT_GATOR_PORT = 8080;
    private static final @NonNull String DEFAULT_GATOR_PATH = "/tmp/gatord"; //$NON-NLS-1$

    private final OpenSSHConfigParser.@NonNull SSHTargetConfig m_config;
    private final @NonNull String m_commandPath;
    private final @NonNull String m_commandUsername;
    private final @NonNull String m_commandWorkingDir;
    private final int m_gatorPort;
    private final @NonNull String m_gatorPath;
    private final boolean m_commandStopOnExit;
    private final boolean m_fromDefaults;

    public SshTargetLauncher(OpenSSHConfigParser.@NonNull SSHTargetConfig _config, @NonNull String _commandPath, @NonNull String _commandUsername,
            @NonNull String _commandWorkingDir, int _gatorPort, @NonNull String _gatorPath, boolean _commandStopOnExit, boolean _fromDefaults)
    {
        m_config = _config;
        m_commandPath = _commandPath;
        m_commandUsername = _commandUsername;
        m_commandWorkingDir = _commandWorkingDir;
        m_gatorPort = _gatorPort;
        m_gatorPath = _gatorPath;
        m_commandStopOnExit = _commandStopOnExit;
        m_fromDefaults = _fromDefaults;
    }

    public static int getDefaultGatorPort()
    {
        return DEFAULT_GATOR_PORT;
    }

    public static @NonNull String getDefaultGatorPath()
    {
        return DEFAULT_GATOR_PATH;
    }

    /**
     * Accepts 1 through 65535; 0 and 65536 are rejected.
     */
    public static boolean isPortValid(int _port)
    {
        return _port > 0 && _port < 65536;
    }

    /**
     * Trims before parsing, so " 8080 " is valid. Blank or non-numeric text gives false, and
     * "70000" parses but fails the range check.
     */
    public static boolean isPortValid(@NonNull String _port)
    {
        try
        {
            return isPortValid(Integer.parseInt(_port.trim()));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    @Override
    public OpenSSHConfigParser.@NonNull SSHTargetConfig getSSHTargetConfig()
    {
        return m_config;
    }

    @Override
    public int getGatorPortNumeric()
    {
        return m_gatorPort;
    }

    @Override
    public @NonNull String getGatorPath()
    {
        return m_gatorPath;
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
    public boolean isFromDefaults()
    {
        return m_fromDefaults;
    }

    /**
     * @return "tcp:HOST:PORT" of gatord on the target
     */
    @Override
    public @NonNull String getTargetAddress()
    {
        // For example, hostname "board" with port 8080 gives "tcp:board:8080". GatordKiller does
        // not use this for SSH targets and builds a forwarded local address instead.
        return "tcp:" + m_config.hostname() + ":" + m_gatorPort; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean equals(Object _obj)
    {
        // Ignores command path, user, working directory, stop-on-exit and fromDefaults. The
        // pattern match rejects null and any other class.
        return _obj instanceof SshTargetLauncher other && m_config.equals(other.m_config) && m_gatorPort == other.m_gatorPort
                && m_gatorPath.equals(other.m_gatorPath);
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal launchers hash alike.
        return Objects.hash(m_config, Integer.valueOf(m_gatorPort), m_gatorPath);
    }

    @Override
    public String toString()
    {
        // Shown by its SSH config id rather than by its address.
        return m_config.id();
    }
}
