package com.belbelio.streamline.model.annotation;

import com.belbelio.utils.collections.ITimeStampedData;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One image a process sent as an annotation, at a time (nanoseconds), with an optional
 * text.
 */
public final class VisualAnnotation implements ITimeStampedData
{
    private final long m_timestamp;
    private final @NonNull String m_filename;
    private final @Nullable String m_text;

    public VisualAnnotation(final long _timestamp, final @NonNull String _filename, final @Nullable String _text)
    {
        m_timestamp = _timestamp;
        m_filename = _filename;
        m_text = _text;
    }

    @Override
    public long getTimestamp()
    {
        return m_timestamp;
    }

    /**
     * The same as getTimestamp: the time index the annotation was stored with.
     */
    public long getTimeIndex()
    {
        return m_timestamp;
    }

    public @NonNull String getFilename()
    {
        return m_filename;
    }

    public @Nullable String getText()
    {
        return m_text;
    }
}
