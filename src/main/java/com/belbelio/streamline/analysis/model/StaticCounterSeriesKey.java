package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.counters.CounterRecord;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Identifies the series a captured counter draws.
 */
public final class StaticCounterSeriesKey {
    private final @NonNull CounterRecord m_record;

    public StaticCounterSeriesKey(@NonNull CounterRecord _record) {
        m_record = _record;
    }

    /**
     * The name under which samples this counter triggers are shown, or null when the counter does
     * not trigger samples.
     */
    public @Nullable String getBacktraceSourceNameIfEbsCounter() {
        if (m_record.getEventCount() <= 0) {
            return null;
        }
        String name = m_record.getName();
        return (name != null && !name.isEmpty()) ? name : m_record.getCounter();
    }
}
