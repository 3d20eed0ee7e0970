/*
 * A custom activity map job that carries a GPU workload.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A job that is a GPU workload.
 */
public interface IGPUWorkloadJob extends ICAMJob
{
    @NonNull
    TimelineWorkload getTimelineWorkload();

    @NonNull
    PerfettoWorkload getPerfettoWorkload();

    @Override
    default <R> R accept(@NonNull ICAMJobVisitor<R> _visitor)
    {
        // The static type of this selects visit(IGPUWorkloadJob), so GPUWorkloadJobResolver
        // returns the job rather than null.
        return _visitor.visit(this);
    }
}
