package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One job of a custom activity map: a named span of time on a track, with the jobs it depends on
 * and the jobs that depend on it.
 */
public interface ICAMJob
{
    int getId();

    @NonNull
    String getName();

    long getStartTime();

    long getStopTime();

    /** The colour the job is drawn in, as 0xRRGGBB. */
    int getColor();

    @NonNull
    ICAMTrack getTrack();

    @Nullable
    ICAMJob getPrimaryDependency();

    @Nullable
    ICAMJob getPrimaryDependent();

    @NonNull
    List<@NonNull ICAMJob> getDependencies();

    @NonNull
    List<@NonNull ICAMJob> getDependents();

    <R> R accept(@NonNull ICAMJobVisitor<R> _visitor);
}
