package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.model.cam.CAMJobListMerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Point;

/**
 * The jobs of an activity map row for the visible slots, and where they are drawn for a slot width
 * and scroll position; the positions are kept until either changes.
 */
public final class CachedRender
{
    public final long firstVisibleSlot;
    public final long lastVisibleSlot;
    public final @NonNull ZoomLevel zoomLevel;
    /** True when the row is closed and shows the jobs of all its tracks. */
    public final boolean collapsed;

    private final @NonNull CAMJobListMerger mJobs;
    private final long mNanoSecondsPerSlot;
    private int mSlotWidth = -1;
    private long mSlotOffset;
    private @NonNull List<@NonNull RenderedJob> mRendered = Collections.emptyList();

    public CachedRender(final @NonNull CAMJobListMerger _jobs, final @NonNull ZoomLevel _zoomLevel, final long _firstVisibleSlot,
            final long _lastVisibleSlot, final boolean _collapsed)
    {
        mJobs = _jobs;
        zoomLevel = _zoomLevel;
        firstVisibleSlot = _firstVisibleSlot;
        lastVisibleSlot = _lastVisibleSlot;
        collapsed = _collapsed;
        mNanoSecondsPerSlot = Math.max(1, CustomActivityMapUtils.getDurationInNanoSeconds(_zoomLevel, 0, 0));
    }

    private int toPixel(final long _nanoSeconds, final int _slotWidth, final long _slotOffset)
    {
        final double pixels = ((double) _nanoSeconds * _slotWidth / mNanoSecondsPerSlot) - _slotOffset;
        return (int) Math.max(Integer.MIN_VALUE / 2, Math.min(Integer.MAX_VALUE / 2, Math.floor(pixels)));
    }

    /**
     * The jobs in start order with where they are drawn; none overlap. A job covered by the jobs
     * before it is hidden and listed under the job that covers it.
     */
    public synchronized @NonNull List<@NonNull RenderedJob> getRenderedJobs(final int _slotWidth, final long _slotOffset)
    {
        if ((_slotWidth == mSlotWidth) && (_slotOffset == mSlotOffset))
        {
            return mRendered;
        }
        final List<@NonNull RenderedJob> rendered = new ArrayList<>();
        final RenderedJob[] covering = new RenderedJob[1];
        final int[] lastStop = { Integer.MIN_VALUE };
        mJobs.forEach(_job -> {
            final int start = toPixel(_job.getStartTime(), _slotWidth, _slotOffset);
            final int stop = Math.max(start + 1, toPixel(_job.getStopTime(), _slotWidth, _slotOffset));
            final int renderStart = Math.max(start, lastStop[0]);
            if (renderStart >= stop)
            {
                rendered.add(new RenderedJob(_job, start, lastStop[0], lastStop[0], true));
                if (covering[0] != null)
                {
                    covering[0].addHiddenJob(_job);
                }
            }
            else
            {
                final RenderedJob job = new RenderedJob(_job, start, renderStart, stop, false);
                rendered.add(job);
                covering[0] = job;
                lastStop[0] = stop;
            }
            return true;
        });
        mSlotWidth = _slotWidth;
        mSlotOffset = _slotOffset;
        mRendered = rendered;
        return rendered;
    }

    /** The x of two times (nanoseconds) in the row, as the x and y of a point. */
    public @NonNull Point getRenderedPosition(final long _startTime, final long _stopTime, final int _slotWidth, final long _slotOffset)
    {
        return new Point(toPixel(_startTime, _slotWidth, _slotOffset), toPixel(_stopTime, _slotWidth, _slotOffset));
    }
}
