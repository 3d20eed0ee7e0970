package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Where a job of an activity map row is drawn, in pixels of the row. Jobs do not overlap when
 * drawn: a job starts where the one before ends, and a job covered whole by the ones before is
 * hidden and listed with the job that covers it.
 */
public final class RenderedJob
{
    public final @NonNull ICAMJob job;
    /** Where the job really starts. */
    public final int realStartPix;
    /** Where the job is drawn from (not before the end of the job before). */
    public final int renderStartPix;
    /** Where the job's drawing ends. */
    public final int renderStopPix;
    /** True when nothing of the job is left to draw. */
    public final boolean hidden;
    /** The hidden jobs under this one, or null. */
    public @Nullable List<ICAMJob> hiddenJobs;

    public RenderedJob(final @NonNull ICAMJob _job, final int _realStartPix, final int _renderStartPix, final int _renderStopPix,
            final boolean _hidden)
    {
        job = _job;
        realStartPix = _realStartPix;
        renderStartPix = _renderStartPix;
        renderStopPix = _renderStopPix;
        hidden = _hidden;
    }

    void addHiddenJob(final @NonNull ICAMJob _job)
    {
        List<ICAMJob> list = hiddenJobs;
        if (list == null)
        {
            list = new ArrayList<>();
            hiddenJobs = list;
        }
        list.add(_job);
    }
}
