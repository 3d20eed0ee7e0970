/*
 * Builds a configuration with one processor whose PMU describes both the cycle counter and event
 * 0x11, enables both, and checks the C source the generator emits. The expected array has a single
 * element, 17 (0x11 in decimal), so the cycle counter is dropped from the array and from the count
 * passed to the family initialisation.
 */
package com.belbelio.streamline.barmancfg.gen.header;

import static org.junit.Assert.assertTrue;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DataStorageBackend;
import com.belbelio.streamline.barmancfg.configuration.DefaultConfigSettings;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The generated initialisation lists a processor's event types without the cycle counter, which
 * the agent adds by itself.
 */
public class ApiFunctionsGeneratorTest
{
    @Test
    public void cycleCounterIsNotCountedAmongTheEventTypes()
    {
        final Map<Integer, ProcessorPmuEventDescription> events = new HashMap<>();
        // The cycle counter is stored under CYCLE_COUNTER_KEY and carries -1 as its event number,
        // not a real event code.
        events.put(ProcessorPmuEventDescription.CYCLE_COUNTER_KEY, new ProcessorPmuEventDescription(-1, "CYCLES", "Cycles"));
        events.put(Integer.valueOf(0x11), new ProcessorPmuEventDescription(0x11, "CPU_CYCLES", "CPU cycles"));
        final ProcessorPmu pmu = new ProcessorPmu("ARMv7_Cortex_A9", "Cortex-A9", "ARMv7_Cortex_A9_cnt", new int[] { 0x41c09 },
                "Arm", ProcessorPmu.ArchitectureProfile.A, events);
        // Both keys are enabled, so a count of one shows that the generator itself drops the cycle
        // counter rather than finding it unselected.
        final BarmanProcessorConfiguration processor = new BarmanProcessorConfiguration(pmu, Boolean.TRUE,
                Set.of(ProcessorPmuEventDescription.CYCLE_COUNTER_KEY, Integer.valueOf(0x11)));
        // Only the storage backend, the default settings and the processor list are given; every
        // other constructor argument is null.
        final BarmanConfiguration configuration = new BarmanConfiguration(null, null, DataStorageBackend.LINEAR_RAM_BUFFER,
                new DefaultConfigSettings(), Collections.singletonList(processor), null, null, null, null, null, null, null);

        final String code = new ApiFunctionsGenerator().generate(ApiFunctionsGenerator.TOKEN, configuration);

        // The whole generated code is the assertion message, so a failure shows what was emitted
        // instead.
        assertTrue(code, code.contains("const bm_uint32 pmu_event_types[1] = {17};"));
        assertTrue(code, code.contains("barman_initialize_pmu_family(0x4100c090, 1, pmu_event_types, BM_NULL)"));
    }
}
