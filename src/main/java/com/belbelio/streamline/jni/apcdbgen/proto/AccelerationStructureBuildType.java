package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Kinds of acceleration structure build. The native library reports the kind by its ordinal.
 */
public enum AccelerationStructureBuildType
{
    UNKNOWN("Unknown"), //$NON-NLS-1$
    BUILD("Build"), //$NON-NLS-1$
    UPDATE("Update"); //$NON-NLS-1$

    private final @NonNull String m_displayName;

    AccelerationStructureBuildType(@NonNull String _displayName)
    {
        m_displayName = _displayName;
    }

    public @NonNull String displayName()
    {
        return m_displayName;
    }
}
