package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Gives the GPU workload job of a job, or null for any other job.
 */
public final class GPUWorkloadJobResolver implements ICAMJobVisitor<@Nullable IGPUWorkloadJob>
{
    @Override
    public @Nullable IGPUWorkloadJob visit(@NonNull ICAMJob _job)
    {
        return null;
    }

    @Override
    public @Nullable IGPUWorkloadJob visit(@NonNull IGPUWorkloadJob _job)
    {
        return _job;
    }
}
