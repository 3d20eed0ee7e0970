package com.belbelio.streamline.jni.apcdbgen;

/**
 * What a report load computes.
 *
 * @param nestedMetricFilter the nested metric to keep, 0 for all
 */
public record ProfilingLoadOptions(boolean useInlinedSymbols, boolean loadInstructionSlotData,
        boolean loadSourceData, boolean invertCallStacks, long nestedMetricFilter)
{
    /** How the call path tree is rooted. */
    public enum GroupingMode
    {
        SYSTEM_WIDE,
        INVERTED_SYSTEM_WIDE,
        PROCESS,
        THREAD
    }

    public ProfilingLoadOptions(boolean _useInlinedSymbols, boolean _loadInstructionSlotData, boolean _loadSourceData,
            boolean _invertCallStacks)
    {
        this(_useInlinedSymbols, _loadInstructionSlotData, _loadSourceData, _invertCallStacks, 0L);
    }
}
