package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The GPU pipeline stage a workload ran in.
 */
public enum StageType
{
    VERTEX("Vertex"), //$NON-NLS-1$
    FRAGMENT("Fragment"), //$NON-NLS-1$
    COMPUTE("Compute"), //$NON-NLS-1$
    TRANSFER("Transfer"), //$NON-NLS-1$
    RAY_TRACING("Ray tracing"); //$NON-NLS-1$

    private final @NonNull String m_stageName;

    StageType(@NonNull String _stageName)
    {
        m_stageName = _stageName;
    }

    public @NonNull String stageName()
    {
        return m_stageName;
    }

    /** The stage with this ordinal, or null when there is none. */
    public static @Nullable StageType fromOrdinal(int _ordinal)
    {
        final StageType[] values = values();
        return _ordinal >= 0 && _ordinal < values.length ? values[_ordinal] : null;
    }
}
