package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One custom activity map of a report: its tracks and jobs.
 */
public interface ICAMDataProvider
{
    @NonNull
    String getName();

    long getVmUID();

    /** The thread the map was emitted from. */
    long getOriginUtid();

    boolean isMaliTimeline();

    boolean isOpenCL();

    /** The top-level tracks. */
    @NonNull
    List<@NonNull ICAMTrack> getTracks();

    /** Every track, depth first. */
    @NonNull
    List<@NonNull ICAMTrack> getTracksNonHierarchical();

    @NonNull
    List<@NonNull ICAMJob> getAllJobsAsList();

    /** The GPU workload jobs of one frame. */
    @NonNull
    List<@NonNull IGPUWorkloadJob> getGPUWorkloadJobsAsList(long _frame);

    boolean hasGPUWorkloadJobs();

    long getLastTime();

    int getMaxEventId();

    int getMaxCommandStringLength();

    int getMaxDependencies();
}
