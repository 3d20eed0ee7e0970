package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The channels a counter's values come in on.
 */
public final class ChannelDescriptorUtils {

    private ChannelDescriptorUtils() {
    }

    /**
     * One channel per core the record has: the CPUs for a per-CPU counter, else the system. A
     * record with no cores has the one system channel.
     */
    public static @NonNull ProcessingElementReference @NonNull [] makeChannelDescriptors(
            @NonNull ProcessingElementReferenceSet _references, @NonNull CounterRecord _record) {
        int cores = Math.max(_record.getCores(), 1);
        DeviceType deviceType = _record.isPerCPU() ? DeviceType.CPU : DeviceType.SYSTEM_WIDE;
        @NonNull ProcessingElementReference[] result = new @NonNull ProcessingElementReference[cores];
        for (int i = 0; i < cores; i++) {
            result[i] = _references.get(deviceType, 0L, i);
        }
        return result;
    }
}
