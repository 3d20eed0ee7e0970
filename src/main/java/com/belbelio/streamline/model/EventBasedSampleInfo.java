package com.belbelio.streamline.model;

import org.eclipse.jdt.annotation.NonNull;

/**
 * How the capture was sampled when it was event based: the counter whose overflow
 * took a sample and the count between samples.
 */
public final class EventBasedSampleInfo
{
    private final @NonNull String m_counter;
    private final long m_threshold;

    public EventBasedSampleInfo(final @NonNull String _counter, final long _threshold)
    {
        m_counter = _counter;
        m_threshold = _threshold;
    }

    public @NonNull String getCounter()
    {
        return m_counter;
    }

    /**
     * The number of events between two samples.
     */
    public long getThreashold()
    {
        return m_threshold;
    }

    @Override
    public String toString()
    {
        return m_counter + " / " + m_threshold; //$NON-NLS-1$
    }
}
