/*
 * Holds the run-time defaults of the generated agent, set once through either constructor and read
 * by PmuConstantsGenerator, which writes each one as a BM_CONFIG_ #define.
 */
package com.belbelio.streamline.barmancfg.configuration;

/**
 * The run-time defaults compiled into the agent's configuration header.
 */
public class DefaultConfigSettings {
    private final boolean enableLogging;
    private final boolean enableDebugLogging;
    private final boolean enableBuiltinMemFuncs;
    /**
     * This is written as BM_CONFIG_MAX_CORES.
     */
    private final int maxCores;
    private final int maxTaskEntries;
    private final int maxMmapLayoutEntries;
    /**
     * This is written with a 'u' suffix, as BM_CONFIG_MIN_SAMPLE_PERIOD.
     */
    private final long minimumSamplePeriod;

    public DefaultConfigSettings() {
        // The defaults are: logging and debug logging off, builtin memory functions on, one core,
        // and zero task entries, zero memory map entries and zero minimum sample period.
        this(false, false, true, 1, 0, 0, 0);
    }

    /**
     * The values are stored unchecked, so a negative count passes straight through into the
     * generated #define.
     */
    public DefaultConfigSettings(boolean enableLogging, boolean enableDebugLogging, boolean enableBuiltinMemFuncs,
            int maxCores, int maxTaskEntries, int maxMmapLayoutEntries, long minimumSamplePeriod) {
        this.enableLogging = enableLogging;
        this.enableDebugLogging = enableDebugLogging;
        this.enableBuiltinMemFuncs = enableBuiltinMemFuncs;
        this.maxCores = maxCores;
        this.maxTaskEntries = maxTaskEntries;
        this.maxMmapLayoutEntries = maxMmapLayoutEntries;
        this.minimumSamplePeriod = minimumSamplePeriod;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public boolean isEnableDebugLogging() {
        return enableDebugLogging;
    }

    public boolean isEnableBuiltinMemFuncs() {
        return enableBuiltinMemFuncs;
    }

    public int getMaxCores() {
        return maxCores;
    }

    public int getMaxTaskEntries() {
        return maxTaskEntries;
    }

    public int getMaxMmapLayoutEntries() {
        return maxMmapLayoutEntries;
    }

    public long getMinimumSamplePeriod() {
        return minimumSamplePeriod;
    }
}
