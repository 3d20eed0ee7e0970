package com.belbelio.streamline.editortabs.timeline.common.divider;

import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.widget.lightweight.Block;

import org.eclipse.swt.graphics.Point;

/**
 * Drags the divider up or down: the charts above it get the height the pointer gives them.
 */
public class RepositionTracker extends TimelineDragTracker
{
    private final DividerPanel mDivider;
    private final int mStartY;
    private final int mStartHeight;

    public RepositionTracker(final Block _block, final DividerPanel _divider, final int _startY)
    {
        super(_block);
        mDivider = _divider;
        // Display coordinates, since the divider itself moves while it is dragged.
        mStartY = _divider.toDisplay(0, _startY).y;
        mStartHeight = _divider.getTimelineContent().getChartsScroller().getHeight();
    }

    @Override
    public void mouseDrag(final Point _where, final int _stateMask)
    {
        final BaseTimelineContent content = mDivider.getTimelineContent();
        content.setDividerPosition(Math.max(0, mStartHeight + (mDivider.toDisplay(_where).y - mStartY)));
    }
}
