package com.belbelio.streamline.common.xml.gatorConfig;

import java.util.Optional;

/**
 * The configuration a running target daemon reports: the user it runs as and, when it waits for
 * an application to start, the command it waits for.
 */
public final class GatorCurrentConfig
{
    private final int m_uid;
    private final String m_waitForProcessCommand;

    /** @param _waitForProcessCommand null when the daemon waits for no process */
    public GatorCurrentConfig(int _uid, String _waitForProcessCommand)
    {
        m_uid = _uid;
        m_waitForProcessCommand = _waitForProcessCommand;
    }

    /** The user id the daemon runs as. */
    public int getUid()
    {
        return m_uid;
    }

    /** The command of the process the daemon waits for, if any. */
    public Optional<String> getWaitForProcessCommand()
    {
        return Optional.ofNullable(m_waitForProcessCommand);
    }
}
