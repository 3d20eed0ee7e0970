package com.belbelio.streamline.barmancfg.configuration;

import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One processor type the agent supports, the PMU event types it counts and whether it samples
 * the cycle counter.
 */
public class BarmanProcessorConfiguration {
    private final @NonNull ProcessorPmu processorPmu;
    private final boolean sampleCycleCounter;
    private final @NonNull Set<@NonNull Integer> events;

    /**
     * A null sampleCycleCounter means the default, which is to sample it.
     */
    public BarmanProcessorConfiguration(@NonNull ProcessorPmu processorPmu, @Nullable Boolean sampleCycleCounter,
            @NonNull Set<@NonNull Integer> events) {
        this.processorPmu = processorPmu;
        this.sampleCycleCounter = sampleCycleCounter == null || sampleCycleCounter.booleanValue();
        this.events = Collections.unmodifiableSet(new TreeSet<>(events));
    }

    public @NonNull ProcessorPmu getProcessorPmu() {
        return processorPmu;
    }

    public boolean isSampleCycleCounter() {
        return sampleCycleCounter;
    }

    /**
     * The event types in ascending order.
     */
    public @NonNull Set<@NonNull Integer> getEvents() {
        return events;
    }
}
