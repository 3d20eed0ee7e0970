package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Result of {@link ApcDbGenerator#generateDb()}.
 */
public final class AnalysisResult
{
    private final @NonNull AnalysisResultCode m_resultCode;
    private final boolean m_newlyGenerated;

    /** Made by the native library from a result code. */
    AnalysisResult(int _resultCode, boolean _newlyGenerated)
    {
        this(AnalysisResultCode.fromInt(_resultCode), _newlyGenerated);
    }

    AnalysisResult(@NonNull AnalysisResultCode _resultCode, boolean _newlyGenerated)
    {
        m_resultCode = _resultCode;
        m_newlyGenerated = _newlyGenerated;
    }

    public @NonNull AnalysisResultCode getResultCode()
    {
        return m_resultCode;
    }

    public boolean isSuccessful()
    {
        return m_resultCode == AnalysisResultCode.success;
    }

    /** True when this run built the database rather than finding it already built. */
    public boolean isNewlyGenerated()
    {
        return m_newlyGenerated;
    }

    @Override
    public String toString()
    {
        return "AnalysisResult [resultCode=" + m_resultCode + ", newlyGenerated=" + m_newlyGenerated + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
