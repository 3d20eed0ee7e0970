/*
 * Builds the C #define block that replaces the PMU_CONSTANTS token of a source template. It reads
 * the default settings and processor list from one BarmanConfiguration and writes each constant
 * with a doc comment above it. The largest per-processor event count is found first, because it is
 * written out after the plain settings.
 */
package com.belbelio.streamline.barmancfg.gen.header;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DefaultConfigSettings;
import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Generates the configuration constants of the agent: the run-time defaults and the sizes the
 * configured processors need.
 */
public class PmuConstantsGenerator implements IBarmanHeaderGenerator {

    /**
     * This is the template token this generator is registered for; generate does not check the
     * token it is given.
     */
    public static final String TOKEN = "PMU_CONSTANTS";

    @Override
    public @NonNull String generate(@NonNull String token, @NonNull BarmanConfiguration configuration) {
        final DefaultConfigSettings settings = configuration.getConfigSettings();
        // The loop finds the largest event-set size over all processors. For example, processors
        // with 3 and 6 event types give 6, and no processors give 0.
        int maxEvents = 0;
        for (BarmanProcessorConfiguration processor : configuration.getProcessors()) {
            maxEvents = Math.max(maxEvents, processor.getEvents().size());
        }
        final StringBuilder out = new StringBuilder();
        out.append("/** Enables logging */\n");
        out.append("#define BM_CONFIG_ENABLE_LOGGING ").append(settings.isEnableLogging() ? 1 : 0).append("\n");
        out.append("/** Enables debug logging */\n");
        out.append("#define BM_CONFIG_ENABLE_DEBUG_LOGGING ").append(settings.isEnableDebugLogging() ? 1 : 0)
                .append("\n");
        out.append("/** Uses the compiler's builtin memory functions */\n");
        out.append("#define BM_CONFIG_USE_BUILTIN_MEM_FUNCS ").append(settings.isEnableBuiltinMemFuncs() ? 1 : 0)
                .append("\n");
        out.append("/** The number of processors the agent supports */\n");
        out.append("#define BM_CONFIG_MAX_CORES ").append(settings.getMaxCores()).append("\n");
        out.append("/** The number of task entries the agent records */\n");
        out.append("#define BM_CONFIG_MAX_TASK_INFOS ").append(settings.getMaxTaskEntries()).append("\n");
        out.append("/** The number of memory map entries the agent records */\n");
        out.append("#define BM_CONFIG_MAX_MMAP_LAYOUTS ").append(settings.getMaxMmapLayoutEntries()).append("\n");
        out.append("/** The minimum period between samples */\n");
        // The 'u' suffix makes the C literal unsigned, so a period of 1000 is written as 1000u.
        out.append("#define BM_CONFIG_MIN_SAMPLE_PERIOD ").append(settings.getMinimumSamplePeriod()).append("u\n");
        out.append("/** The number of configured processor types */\n");
        out.append("#define BM_NUM_PROCESSOR_TYPES ").append(configuration.getProcessors().size()).append("\n");
        out.append("/** The largest number of event types configured for one processor type */\n");
        // Math.max keeps this at least 1, so a configuration with no processors, or only empty
        // event sets, still writes 1 rather than 0.
        out.append("#define BM_MAX_PMU_EVENT_TYPES ").append(Math.max(maxEvents, 1)).append("\n");
        // Returns the block, wrapped through NullChecking.neverNull to match the @NonNull return
        // type.
        return NullChecking.neverNull(out.toString());
    }
}
