/*
 * Generates the C body of barman_generated_initialize from the configuration. For each configured
 * processor it emits a block declaring that processor's events as a pmu_event_types array, then
 * one barman_initialize_pmu_family call per cpuid of its PMU. The generated function returns true
 * if any of those calls succeeds.
 */
package com.belbelio.streamline.barmancfg.gen.header;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;
import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;

public class ApiFunctionsGenerator implements IBarmanHeaderGenerator {
    public static final String TOKEN = "API_FUNCTIONS_IMPL";

    private static final String HEADER = "bm_bool barman_generated_initialize(void)\n"
            + "{\n    bm_bool initialize_success = BM_FALSE;\n\n";
    private static final String FOOTER = "    return initialize_success;\n" + "}\n\n";

    @Override
    public @NonNull String generate(final @NonNull String token,
            final @NonNull BarmanConfiguration configuration) {
        StringBuilder result = new StringBuilder();
        result.append(HEADER);

        for (BarmanProcessorConfiguration processor : configuration.getProcessors()) {
            final ProcessorPmu pmu = processor.getProcessorPmu();
            StringBuilder events = new StringBuilder();
            int eventCount = 0;
            for (Integer event : processor.getEvents()) {
                // The cycle counter entry is left out of both the array and the count passed to
                // barman_initialize_pmu_family, so events {CYCLE_COUNTER_KEY, 8, 17} give
                // pmu_event_types[2] = {8, 17}.
                if (ProcessorPmuEventDescription.CYCLE_COUNTER_KEY.equals(event)) {
                    continue;
                }
                // Separators go only between entries, giving "8, 17" with no trailing comma.
                if (events.length() > 0) {
                    events.append(", ");
                }
                events.append(event);
                eventCount++;
            }

            result.append(String.format("    /* %s */\n", pmu.getCoreName())).append("    {\n")
                    .append("        const bm_uint32 pmu_event_types[")
                    .append(eventCount).append("] = {").append(events)
                    .append("};\n\n");

            int[] cpuids = pmu.getCpuids();
            // A PMU without cpuids still gets a block with its array but no initialization call.
            if (cpuids.length > 0) {
                for (final int mpidr : cpuids) {
                    // Shift the id's fields into their register positions
                    final int cpuid = ((mpidr & 0xFF000) << 12) | ((mpidr & 0xFFF) << 4);
                    final String cpuidHexString = String.format("0x%x", cpuid);
                    result.append("        if (barman_initialize_pmu_family(").append(cpuidHexString)
                            .append(", ").append(eventCount)
                            .append(", pmu_event_types, BM_NULL)) {\n")
                            .append("            initialize_success = BM_TRUE;\n")
                            .append("        }\n");
                }
            }
            result.append("    }\n\n");
        }
        result.append(FOOTER);
        return NullChecking.neverNull(result.toString());
    }
}
