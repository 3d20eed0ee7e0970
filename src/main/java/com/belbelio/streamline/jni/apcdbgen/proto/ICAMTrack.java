package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A track of a custom activity map, in a tree of tracks.
 */
public interface ICAMTrack
{
    @NonNull
    String getTitle();

    @Nullable
    ICAMTrack getParent();

    @NonNull
    List<@NonNull ICAMTrack> getChildren();

    /** The jobs on this track alone that overlap the time range from start to end. */
    @NonNull
    List<@NonNull ICAMJob> getJobs(long _startTime, long _endTime);

    /** The jobs on this track and all its descendants. */
    @NonNull
    List<@NonNull ICAMJob> getAllJobs();

    boolean hasGPUWorkloadJobs();
}
