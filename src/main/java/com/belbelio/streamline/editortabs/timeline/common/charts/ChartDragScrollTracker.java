/*
 * Scrolls the timeline by a horizontal pointer drag, moving the divider panel's position. The
 * constructor records the pointer's start x and the divider position at that moment. Each drag
 * event works out the new position from those fixed start values, not from the previous event.
 */
package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.editortabs.timeline.common.divider.DividerPanel;
import com.belbelio.streamline.widget.lightweight.Block;

import org.eclipse.swt.graphics.Point;

/**
 * Scrolls the timeline while the pointer drags it: the timeline follows the pointer
 * horizontally.
 */
public class ChartDragScrollTracker extends TimelineDragTracker
{
    private final IChartDragScrollable mScrollable;
    private final int mStartX;
    private final long mStartPosition;

    public ChartDragScrollTracker(final IChartDragScrollable _scrollable, final int _startX, final int _startY)
    {
        // The scrollable is cast to Block, so any implementation passed here must also be a Block,
        // or construction fails with a ClassCastException.
        super((Block) _scrollable);
        mScrollable = _scrollable;
        mStartX = _startX;
        mStartPosition = _scrollable.getBaseTimelineContent().getDividerPanel().getPosition();
    }

    @Override
    public void mouseDrag(final Point _where, final int _stateMask)
    {
        final DividerPanel divider = mScrollable.getBaseTimelineContent().getDividerPanel();
        // Dragging right lowers the position: start 500, start x 100, pointer at 160 gives 440; at
        // 700 it would give -100, clamped to 0.
        divider.setPosition(Math.max(0, mStartPosition - (_where.x - mStartX)));
    }
}
