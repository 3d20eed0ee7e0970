package com.belbelio.streamline.editortabs.timeline.common.divider;

/**
 * Told when the timeline was scrolled horizontally.
 */
public interface ITimelinePositionListener
{
    void timelinePositionChanged();
}
