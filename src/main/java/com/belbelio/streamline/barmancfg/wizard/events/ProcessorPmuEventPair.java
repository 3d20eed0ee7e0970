/*
 * Pairs a processor with one of its event descriptions, and gives the pair a value equality that
 * the selected-event model uses to find duplicates.
 */
package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One PMU event of one processor.
 */
public final class ProcessorPmuEventPair {
    private final @NonNull ProcessorPmu pmu;
    private final @NonNull ProcessorPmuEventDescription event;

    public ProcessorPmuEventPair(@NonNull ProcessorPmu pmu, @NonNull ProcessorPmuEventDescription event) {
        this.pmu = pmu;
        this.event = event;
    }

    public @NonNull ProcessorPmu getPmu() {
        return pmu;
    }

    public @NonNull ProcessorPmuEventDescription getEvent() {
        return event;
    }

    /**
     * Whether the event is the processor's cycle counter rather than an event type.
     */
    public boolean isCycleCounter() {
        // An identity check against the entry stored under the cycle counter key, so an equal but
        // separate description does not count.
        return event == pmu.getEvents().get(ProcessorPmuEventDescription.CYCLE_COUNTER_KEY);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ProcessorPmuEventPair)) {
            return false;
        }
        final ProcessorPmuEventPair that = (ProcessorPmuEventPair) other;
        // Equal when the processors are equal, the event IDs match and both are or both are not
        // the cycle counter. A cycle counter and an ordinary event with the same ID therefore stay
        // distinct. Other fields of the descriptions are not compared.
        return pmu.equals(that.pmu) && event.getEventID() == that.event.getEventID()
                && isCycleCounter() == that.isCycleCounter();
    }

    @Override
    public int hashCode() {
        // Built from the same three parts as equals, so equal pairs hash alike in sets and maps.
        return Objects.hash(pmu, Integer.valueOf(event.getEventID()), Boolean.valueOf(isCycleCounter()));
    }

    @Override
    public String toString() {
        return event.getComment();
    }
}
