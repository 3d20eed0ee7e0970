package com.belbelio.eclipse.toolkit.plugin;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The version of a plug-in, split into the primary version (major.minor.micro) and the build (the
 * qualifier).
 */
public class PluginVersion
{
    private final String mPrimary;
    private final String mBuild;
    private final String mName;

    public PluginVersion(Plugin plugin)
    {
        final Bundle bundle = plugin != null ? plugin.getBundle() : null;
        final Version version = bundle != null ? bundle.getVersion() : Version.emptyVersion;
        mPrimary = version.getMajor() + "." + version.getMinor() + "." + version.getMicro(); //$NON-NLS-1$ //$NON-NLS-2$
        mBuild = version.getQualifier();
        final String name = bundle != null ? bundle.getHeaders().get(org.osgi.framework.Constants.BUNDLE_NAME) : null;
        mName = name != null ? name : bundle != null ? bundle.getSymbolicName() : ""; //$NON-NLS-1$
    }

    /**
     * @return the plug-in's name and full version, for a start-up or version message
     */
    public String getBanner()
    {
        final String version = toString();
        return mName.isEmpty() ? version : mName + " " + version; //$NON-NLS-1$
    }

    /**
     * @return major.minor.micro, e.g. 7.2.0
     */
    public String getPrimary()
    {
        return mPrimary;
    }

    /**
     * @return the build qualifier, "" if there is none
     */
    public String getBuild()
    {
        return mBuild;
    }

    @Override
    public String toString()
    {
        return mBuild.isEmpty() ? mPrimary : mPrimary + "." + mBuild; //$NON-NLS-1$
    }
}
