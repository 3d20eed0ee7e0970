package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Kinds of image transfer. The native library reports the kind by its ordinal.
 */
public enum ImageTransferType
{
    UNKNOWN("Unknown"), //$NON-NLS-1$
    COPY("Copy"), //$NON-NLS-1$
    BLIT("Blit"), //$NON-NLS-1$
    CLEAR("Clear"), //$NON-NLS-1$
    RESOLVE("Resolve"), //$NON-NLS-1$
    BUFFER_TO_IMAGE("Buffer to image"), //$NON-NLS-1$
    IMAGE_TO_BUFFER("Image to buffer"); //$NON-NLS-1$

    private final @NonNull String m_displayName;

    ImageTransferType(@NonNull String _displayName)
    {
        m_displayName = _displayName;
    }

    public @NonNull String displayName()
    {
        return m_displayName;
    }
}
