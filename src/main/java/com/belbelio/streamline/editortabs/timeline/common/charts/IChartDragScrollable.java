package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionReporter;

/**
 * A panel that scrolls the timeline when dragged.
 */
public interface IChartDragScrollable extends ITimelinePositionReporter
{
}
