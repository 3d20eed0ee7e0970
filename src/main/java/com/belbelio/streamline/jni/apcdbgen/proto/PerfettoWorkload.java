package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What the GPU trace says about a workload: its stage (an ordinal of {@link StageType}, or -1) and
 * the command buffer it came from, when known.
 */
public record PerfettoWorkload(int stageType, @Nullable Long commandBufferHandle)
{
    public @Nullable StageType getStageTypeAsEnum()
    {
        return StageType.fromOrdinal(stageType);
    }
}
