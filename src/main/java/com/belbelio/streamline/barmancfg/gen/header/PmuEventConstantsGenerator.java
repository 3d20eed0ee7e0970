/*
 * Emits one C enum that lists the PMU event constants of every configured processor, each preceded
 * by its comment and set to its hexadecimal event id. Events are deduplicated by constant name
 * across processors, so a constant shared by several processors appears only under the first
 * processor that defines it. Each processor's first newly emitted event is preceded by a heading
 * with its core name and CPU ids. The token argument is not examined.
 */
package com.belbelio.streamline.barmancfg.gen.header;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;
import com.belbelio.utils.NullChecking;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Generates the PMU event constants enumeration for the configured processors
 */
public class PmuEventConstantsGenerator implements IBarmanHeaderGenerator {

    public static final String TOKEN = "PMU_EVENT_CONSTANTS";

    @Override
    public @NonNull String generate(@NonNull String token, @NonNull BarmanConfiguration configuration) {

        // Holds the constant names written so far. add returns false for a repeat, which skips
        // that event.
        final Set<String> duplicates = new HashSet<String>();
        final StringBuilder out = new StringBuilder();
        out.append("/**\n");
        out.append(" * @brief Enumerates all the event type constants for all the supported processors.\n");
        out.append(" */\n");
        out.append("enum barman_processor_pmu_events {\n");
        // firstEnum tracks the first entry across the whole enum, so commas go between entries and
        // none trails the last. first is reset per processor, so a processor whose events are all
        // duplicates gets no heading.
        boolean firstEnum = true;
        for (BarmanProcessorConfiguration processor : configuration.getProcessors()) {
            final ProcessorPmu pmu = processor.getProcessorPmu();
            boolean first = true;
            for (ProcessorPmuEventDescription event : pmu.getEvents().values()) {
                if (duplicates.add(event.getConstantName())) {
                    if (!firstEnum) {
                        out.append(",\n");
                    }
                    firstEnum = false;

                    if (first) {
                        // CPU ids are written as five-digit hex joined by "/"; for example, 0xc07
                        // and 0xc09 give "0x00c07/0x00c09".
                        out.append(
                                        String.format("\n    /* ---- Processor events for %s (%s) ---- */\n\n",
                                                        pmu.getCoreName(), Arrays
                                                                        .stream(pmu.getCpuids())
                                                                        .mapToObj(Integer::valueOf)
                                                                        .map(c -> String.format("0x%05x", c))
                                                                        .collect(Collectors.joining("/"))));
                    }
                    first = false;
                    out.append(String.format("    /** %s */\n", event.getComment()));
                    // The event id is written in lowercase hex with no padding, for example 0x11.
                    out.append(String.format("    %s = 0x%x", event.getConstantName(), event.getEventID()));
                }
            }
        }
        // With no events at all, no enum is written: C has no empty enum.
        if (firstEnum) {
            return "";
        }
        out.append("\n};\n");
        return NullChecking.neverNull(out.toString());
    }

}
