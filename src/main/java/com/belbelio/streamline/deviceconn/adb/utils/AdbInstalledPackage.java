package com.belbelio.streamline.deviceconn.adb.utils;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A package installed on a device, with the activities that start it.
 */
public final class AdbInstalledPackage
{
    private final @NonNull String m_name;
    private final boolean m_debuggable;
    private final @NonNull Set<@NonNull String> m_mainActivities;

    public AdbInstalledPackage(@NonNull String _name, boolean _debuggable, @NonNull Set<@NonNull String> _mainActivities)
    {
        m_name = _name;
        m_debuggable = _debuggable;
        m_mainActivities = Collections.unmodifiableSet(_mainActivities);
    }

    public @NonNull String getName()
    {
        return m_name;
    }

    public boolean isDebuggable()
    {
        return m_debuggable;
    }

    /**
     * @return the activities that answer the launcher's MAIN intent
     */
    public @NonNull Set<@NonNull String> getMainActivities()
    {
        return m_mainActivities;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
