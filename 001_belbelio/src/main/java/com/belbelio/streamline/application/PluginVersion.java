package com.belbelio.streamline.application;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Version;

/**
 * The plug-in's bundle version, split into the release ("5.20.0") and the build qualifier.
 */
public class PluginVersion
{
    private final @NonNull String m_primary;
    private final @NonNull String m_build;

    public PluginVersion(@NonNull AbstractUIPlugin _plugin)
    {
        Version version = _plugin.getBundle().getVersion();
        m_primary = version.getMajor() + "." + version.getMinor() + "." + version.getMicro(); //$NON-NLS-1$ //$NON-NLS-2$
        m_build = version.getQualifier();
    }

    public @NonNull String getPrimary()
    {
        return m_primary;
    }

    public @NonNull String getBuild()
    {
        return m_build;
    }
}
