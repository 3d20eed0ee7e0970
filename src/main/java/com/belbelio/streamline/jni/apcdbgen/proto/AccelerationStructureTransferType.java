package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Kinds of acceleration structure transfer. The native library reports the kind by its ordinal.
 */
public enum AccelerationStructureTransferType
{
    UNKNOWN("Unknown"), //$NON-NLS-1$
    COPY("Copy"), //$NON-NLS-1$
    COMPACT("Compact"), //$NON-NLS-1$
    SERIALIZE("Serialize"), //$NON-NLS-1$
    DESERIALIZE("Deserialize"); //$NON-NLS-1$

    private final @NonNull String m_displayName;

    AccelerationStructureTransferType(@NonNull String _displayName)
    {
        m_displayName = _displayName;
    }

    public @NonNull String displayName()
    {
        return m_displayName;
    }
}
