package com.belbelio.streamline.perf.transform;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Told how a perf.data conversion advances: each stage as it starts with its number of steps, then
 * one call per step. Either may throw InterruptedException to cancel.
 */
public interface IPerfTransformMonitor {

    /**
     * The stages of a conversion, in order.
     */
    enum ProgressStage {
        VALIDATING_INPUT,
        MAPPING_ATTRIBUTES_TO_IDS,
        COUNT_EVENT_RECORDS,
        EXAMINE_RECORDS,
        PARSING_TRACING_DATA,
        WRITING_APC,
    }

    void incProgress() throws InterruptedException;

    void setProgress(@NonNull ProgressStage _stage, long _maxSize) throws InterruptedException;
}
