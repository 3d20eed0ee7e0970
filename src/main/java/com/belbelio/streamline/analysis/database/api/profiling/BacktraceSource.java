/*
 * Identifies a sampling source by the counter that triggers it. ebs is the only way to build one,
 * and the constructor builds the SAMPLES metadata with the counter name as its title. Equality and
 * hash use only the counter name, so two ebs calls with the same name give interchangeable map
 * keys.
 */
package com.belbelio.streamline.analysis.database.api.profiling;

import com.belbelio.streamline.common.model.icounters.InstructionCounterSourceMetadata;
import com.belbelio.streamline.common.model.icounters.InstructionCounterSourceMetadata.Type;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Samples triggered by an event counter (event-based sampling), named by that counter; two are the
 * same source when they name the same counter.
 */
public final class BacktraceSource implements IBacktraceSource {

    public static @NonNull IBacktraceSource ebs(@NonNull String _counterName) {
        return new BacktraceSource(_counterName);
    }

    private final @NonNull String m_counterName;
    private final @NonNull InstructionCounterSourceMetadata m_metadata;

    private BacktraceSource(@NonNull String _counterName) {
        m_counterName = _counterName;
        m_metadata = new InstructionCounterSourceMetadata(Type.SAMPLES, _counterName);
    }

    @Override
    public @NonNull InstructionCounterSourceMetadata getProfileSourceMetadata() {
        return m_metadata;
    }

    @Override
    public boolean equals(Object _obj) {
        // instanceof is false for null and for FixedProfileSource, so a BacktraceSource never
        // equals PERIODIC_SAMPLES.
        return _obj instanceof BacktraceSource && ((BacktraceSource) _obj).m_counterName.equals(m_counterName);
    }

    @Override
    public int hashCode() {
        return m_counterName.hashCode();
    }

    @Override
    public String toString() {
        return "EBS " + m_counterName; //$NON-NLS-1$
    }
}
