/*
 * Holds one whole barman configuration: the PMU and events file paths, the data storage backend,
 * the default settings, the processor and chart lists, the optional backend settings, the target
 * name and the clock info. Every field is final and is set once by the constructor. Code
 * generators such as PmuConstantsGenerator then read them through the getters. The lists are never
 * null but are stored as passed, so a caller that changes its list after construction changes this
 * configuration too.
 */
package com.belbelio.streamline.barmancfg.configuration;

import com.belbelio.streamline.barman.v1.BarmanHeaderDataV1;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Everything the bare-metal agent is generated from, as read from or written to the barman
 * configuration XML.
 */
public class BarmanConfiguration {
    /**
     * The two XML paths are kept as the configuration gives them; null means the configuration
     * names no file.
     */
    private final @Nullable String pmusXmlPath;
    private final @Nullable String eventsXmlPath;
    /**
     * This selects which of the nullable backend settings below matter to the generated agent.
     */
    private final @NonNull DataStorageBackend dataStorageBackend;
    private final @NonNull DefaultConfigSettings configSettings;
    /**
     * These lists are never null after construction. The processor list's size becomes
     * BM_NUM_PROCESSOR_TYPES in the generated constants.
     */
    private final @NonNull List<@NonNull BarmanProcessorConfiguration> processors;
    private final @NonNull List<@NonNull CustomChart> customCharts;
    /**
     * Each of these four backend settings is null when the configuration gives none, so readers
     * must check before use.
     */
    private final @Nullable STMBackendConfiguration stmConfiguration;
    private final @Nullable StreamingConfiguration streamingConfiguration;
    private final @Nullable DWTConfiguration dwtConfiguration;
    private final @Nullable ITMBackendConfiguration itmConfiguration;
    private final @Nullable String targetName;
    /**
     * When present, this converts target timestamps to time as nanoseconds = (timestamp - base) *
     * multiplier / divisor.
     */
    private final BarmanHeaderDataV1.@Nullable ClockInfo clockInfo;

    /**
     * Null processor or chart lists are taken as empty.
     */
    public BarmanConfiguration(@Nullable String pmusXmlPath, @Nullable String eventsXmlPath,
            @NonNull DataStorageBackend dataStorageBackend, @NonNull DefaultConfigSettings configSettings,
            @Nullable List<@NonNull BarmanProcessorConfiguration> processors,
            @Nullable List<@NonNull CustomChart> customCharts, @Nullable STMBackendConfiguration stmConfiguration,
            @Nullable StreamingConfiguration streamingConfiguration, @Nullable DWTConfiguration dwtConfiguration,
            @Nullable ITMBackendConfiguration itmConfiguration, @Nullable String targetName,
            BarmanHeaderDataV1.@Nullable ClockInfo clockInfo) {
        this.pmusXmlPath = pmusXmlPath;
        this.eventsXmlPath = eventsXmlPath;
        this.dataStorageBackend = dataStorageBackend;
        this.configSettings = configSettings;
        // A null list becomes Collections.emptyList(), which is immutable. A non-null list is
        // stored without copying, so getProcessors returns the caller's own list.
        this.processors = processors != null ? processors : Collections.emptyList();
        // Charts follow the same rule: null gives an immutable empty list, and anything else is
        // kept by reference.
        this.customCharts = customCharts != null ? customCharts : Collections.emptyList();
        this.stmConfiguration = stmConfiguration;
        this.streamingConfiguration = streamingConfiguration;
        this.dwtConfiguration = dwtConfiguration;
        this.itmConfiguration = itmConfiguration;
        this.targetName = targetName;
        this.clockInfo = clockInfo;
    }

    public @Nullable String getPmusXmlPath() {
        return pmusXmlPath;
    }

    public @Nullable String getEventsXmlPath() {
        return eventsXmlPath;
    }

    public @NonNull DataStorageBackend getDataStorageBackend() {
        return dataStorageBackend;
    }

    public @NonNull DefaultConfigSettings getConfigSettings() {
        return configSettings;
    }

    /**
     * This returns the stored list itself, not a copy.
     */
    public @NonNull List<@NonNull BarmanProcessorConfiguration> getProcessors() {
        return processors;
    }

    public @NonNull List<@NonNull CustomChart> getCustomCharts() {
        return customCharts;
    }

    public @Nullable STMBackendConfiguration getStmConfiguration() {
        return stmConfiguration;
    }

    public @Nullable StreamingConfiguration getStreamingConfiguration() {
        return streamingConfiguration;
    }

    public @Nullable DWTConfiguration getDWTConfiguration() {
        return dwtConfiguration;
    }

    public @Nullable ITMBackendConfiguration getITMConfiguration() {
        return itmConfiguration;
    }

    public @Nullable String getTargetName() {
        return targetName;
    }

    /**
     * Returns null when no clock info was given, so timestamp conversion must handle that case.
     */
    public BarmanHeaderDataV1.@Nullable ClockInfo getClockInfo() {
        return clockInfo;
    }
}
