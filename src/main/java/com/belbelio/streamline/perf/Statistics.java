package com.belbelio.streamline.perf;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What a first pass over the perf records found: the time range, the sample rate and the number of
 * records per attribute id.
 */
public class Statistics {
    private final long m_earliestTimestamp;
    private final long m_latestTimestamp;
    private final long m_sampleRate;
    private final @NonNull Map<Long, Long> m_eventCounters;

    public Statistics(long _earliestTimestamp, long _latestTimestamp, long _sampleRate,
            @NonNull Map<Long, Long> _eventCounters) {
        m_earliestTimestamp = _earliestTimestamp;
        m_latestTimestamp = _latestTimestamp;
        m_sampleRate = _sampleRate;
        m_eventCounters = _eventCounters;
    }

    public long getEarliestTimestamp() {
        return m_earliestTimestamp;
    }

    public long getSampleRate() {
        return m_sampleRate;
    }

    @Override
    public String toString() {
        return String.format("Statistics [earliest=%d, latest=%d, sampleRate=%d, events=%s]", //$NON-NLS-1$
                m_earliestTimestamp, m_latestTimestamp, m_sampleRate, m_eventCounters);
    }
}
