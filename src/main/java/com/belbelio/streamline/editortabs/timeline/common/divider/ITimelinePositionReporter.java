package com.belbelio.streamline.editortabs.timeline.common.divider;

import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A panel over the timeline that tells the time under the pointer.
 */
public interface ITimelinePositionReporter
{
    @NonNull
    BaseTimelineContent getBaseTimelineContent();

    /** The slot (timeline bin) at the panel's x coordinate. */
    long translateToSlot(long _x);
}
