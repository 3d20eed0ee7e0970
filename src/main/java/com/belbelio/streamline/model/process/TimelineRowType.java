package com.belbelio.streamline.model.process;

/**
 * What a row of the process/thread tree stands for.
 */
public enum TimelineRowType
{
    VMUID,
    PROCESS,
    THREAD,
    GROUP,
    ANNOTATION,
    CPU
}
