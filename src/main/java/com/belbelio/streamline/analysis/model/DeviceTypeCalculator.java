package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Says which kind of device a counter's values belong to.
 */
public class DeviceTypeCalculator {

    /**
     * Per-CPU counters belong to the cores; every other counter to the whole system.
     */
    public @NonNull DeviceType calcDeviceType(@NonNull CounterRecord _record) {
        return _record.isPerCPU() ? DeviceType.CPU : DeviceType.SYSTEM_WIDE;
    }

    /**
     * As calcDeviceType(_record); the core counts do not change a counter's kind.
     */
    public @NonNull DeviceType calcDeviceType(@NonNull CounterRecord _record, int _numCores,
            @Nullable Integer _gpuCoreCount) {
        return calcDeviceType(_record);
    }
}
