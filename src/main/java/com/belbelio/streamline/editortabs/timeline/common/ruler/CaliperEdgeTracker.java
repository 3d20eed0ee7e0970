/*
 * On each drag event, moves one end of the calipers to the slot edge nearest the pointer, within 0
 * to the bin count. At least one slot always stays between the ends. The ends lie on slot edges,
 * so the right end may equal the bin count.
 */
package com.belbelio.streamline.editortabs.timeline.common.ruler;

import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.widget.lightweight.Block;

import org.eclipse.swt.graphics.Point;

/**
 * Drags one end of the calipers along the ruler, to the slot edge nearest the pointer. The ends
 * never cross.
 */
public class CaliperEdgeTracker extends TimelineDragTracker
{
    private final RulerPanel mRuler;
    private final boolean mLeft;

    public CaliperEdgeTracker(final Block _block, final RulerPanel _ruler, final boolean _left)
    {
        super(_block);
        mRuler = _ruler;
        mLeft = _left;
    }

    @Override
    public void mouseDrag(final Point _where, final int _stateMask)
    {
        final ICaptureDataProvider cdp = mRuler.getBaseTimelineContent().getCaptureDataProvider();
        final Calipers calipers = cdp.getCalipers();
        final long max = cdp.getLastBinCount();
        // Half a slot width is added so the pointer snaps to the nearest edge: with slots 10
        // pixels wide starting at 0, x 14 becomes 19 and slot 1, while x 16 becomes 26 and slot 2.
        long slot = mRuler.translateToSlot(_where.x + (mRuler.getBaseTimelineContent().getSlotWidth() / 2));
        slot = Math.max(0, Math.min(max, slot));
        if (mLeft)
        {
            // Left stays at least one below right, and in the other branch right stays one above
            // left, so the calipers span at least one slot.
            calipers.setLeft(Math.min(slot, calipers.getRight() - 1));
        }
        else
        {
            calipers.setRight(Math.max(slot, calipers.getLeft() + 1));
        }
    }
}
