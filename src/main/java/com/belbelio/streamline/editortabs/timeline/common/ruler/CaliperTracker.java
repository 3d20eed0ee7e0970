/*
 * Moves both caliper ends by the slot distance the pointer has covered since the drag began. The
 * start slot and both ends are taken once in the constructor. The upper limit is the bin count
 * itself, since caliper ends lie on slot edges.
 */
package com.belbelio.streamline.editortabs.timeline.common.ruler;

import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.widget.lightweight.Block;

import org.eclipse.swt.graphics.Point;

/**
 * Drags both ends of the calipers together along the ruler, keeping their distance, within the
 * capture.
 */
public class CaliperTracker extends TimelineDragTracker
{
    private final RulerPanel mRuler;
    private final long mStartSlot;
    private final long mStartLeft;
    private final long mStartRight;

    public CaliperTracker(final Block _block, final RulerPanel _ruler, final int _startX)
    {
        super(_block);
        mRuler = _ruler;
        // Snapshot taken at drag start; every mouseDrag adds its delta to these.
        mStartSlot = _ruler.translateToSlot(_startX);
        final Calipers calipers = _ruler.getBaseTimelineContent().getCaptureDataProvider().getCalipers();
        mStartLeft = calipers.getLeft();
        mStartRight = calipers.getRight();
    }

    @Override
    public void mouseDrag(final Point _where, final int _stateMask)
    {
        final ICaptureDataProvider cdp = mRuler.getBaseTimelineContent().getCaptureDataProvider();
        final long max = cdp.getLastBinCount();
        long delta = mRuler.translateToSlot(_where.x) - mStartSlot;
        // With left 5, right 15 and 100 bins, a delta of -8 becomes -5 and a delta of 90 becomes
        // 85, leaving the right end at 100.
        delta = Math.max(-mStartLeft, Math.min(max - mStartRight, delta));
        cdp.getCalipers().set(mStartLeft + delta, mStartRight + delta);
    }
}
