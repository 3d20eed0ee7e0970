package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.model.DeviceTypeCalculator;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.model.EventBasedSampleInfo;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What analysis needs to know about a capture: where it is, what made it, its cores and counters.
 */
public interface ICaptureDetails {

    @NonNull
    String getPath();

    @NonNull
    ProtocolInfo getProtocolInfo();

    @NonNull
    CaptureSubType getCaptureSubType();

    int getNumberOfCores();

    /** Null when the capture does not say */
    @Nullable
    Integer getGpuCoresCount();

    @NonNull
    List<@NonNull CounterRecord> getCounterList();

    /** The counter with that key, or null */
    @Nullable
    CounterRecord getCounter(int _key);

    /** The event-based sampling counter and its threshold, or null when the capture samples by time */
    @Nullable
    EventBasedSampleInfo getEBSInfo();

    @NonNull
    TimeUnit getTimeUnit();

    boolean supportsSelectableCPUActivityPerCluster();

    /** Tells the device kind of this capture's counters */
    default @NonNull DeviceTypeCalculator createDeviceTypeCalculator() {
        return new DeviceTypeCalculator();
    }
}
