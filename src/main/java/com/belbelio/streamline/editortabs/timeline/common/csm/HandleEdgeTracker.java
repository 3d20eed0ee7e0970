/*
 * On each drag event, maps the pointer's x to a timeline slot and moves one edge of the capture's
 * cross-section marker there, keeping left no greater than right. The marker and bin count are
 * read again from the panel's content on every event, so the tracker keeps only the panel and
 * which edge it drags.
 */
package com.belbelio.streamline.editortabs.timeline.common.csm;

import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.widget.lightweight.Block;

import org.eclipse.swt.graphics.Point;

/**
 * Drags one edge of the cross-section marker, widening or narrowing its range; the edges never
 * cross.
 */
public class HandleEdgeTracker extends TimelineDragTracker
{
    private final CrossSectionHandlePanel mPanel;
    private final boolean mLeft;

    public HandleEdgeTracker(final Block _block, final CrossSectionHandlePanel _panel, final int _startX, final boolean _left)
    {
        super(_block);
        mPanel = _panel;
        mLeft = _left;
    }

    @Override
    public void mouseDrag(final Point _where, final int _stateMask)
    {
        final ICaptureDataProvider cdp = mPanel.getBaseTimelineContent().getCaptureDataProvider();
        final CrossSectionMarker csm = cdp.getCrossSectionMarker();
        // Clamps the slot into the capture's bins, so with 100 bins a pointer slot of 120 becomes
        // 99 and -3 becomes 0; with no bins, the outer max still gives 0.
        final long slot = Math.max(0, Math.min(cdp.getLastBinCount() - 1, mPanel.translateToSlot(_where.x)));
        if (mLeft)
        {
            // Dragging the left edge past the right one stops it at the right edge, leaving a
            // one-slot marker rather than swapping the edges.
            csm.set(Math.min(slot, csm.getRight()), csm.getRight());
        }
        else
        {
            csm.set(csm.getLeft(), Math.max(slot, csm.getLeft()));
        }
    }
}
