package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Kinds of buffer transfer. The native library reports the kind by its ordinal.
 */
public enum BufferTransferType
{
    UNKNOWN("Unknown"), //$NON-NLS-1$
    COPY("Copy"), //$NON-NLS-1$
    FILL("Fill"), //$NON-NLS-1$
    UPDATE("Update"); //$NON-NLS-1$

    private final @NonNull String m_displayName;

    BufferTransferType(@NonNull String _displayName)
    {
        m_displayName = _displayName;
    }

    public @NonNull String displayName()
    {
        return m_displayName;
    }
}
