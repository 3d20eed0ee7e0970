/*
 * Moves the whole cross-section marker by the number of slots the pointer has travelled since the
 * drag began. The constructor takes the start slot and the marker's edges once. Each drag event
 * offsets those start values rather than the marker's current ones, so the marker's width stays
 * the same however many events arrive.
 */
package com.belbelio.streamline.editortabs.timeline.common.csm;

import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.widget.lightweight.Block;

import org.eclipse.swt.graphics.Point;

/**
 * Drags the whole cross-section marker along the timeline, keeping its width, within the capture.
 */
public class HandleTracker extends TimelineDragTracker
{
    private final CrossSectionHandlePanel mPanel;
    private final long mStartSlot;
    private final long mStartLeft;
    private final long mStartRight;

    public HandleTracker(final Block _block, final CrossSectionHandlePanel _panel, final int _startX)
    {
        super(_block);
        mPanel = _panel;
        // Snapshot taken at drag start; every mouseDrag measures its delta from these three
        // values.
        mStartSlot = _panel.translateToSlot(_startX);
        final CrossSectionMarker csm = _panel.getBaseTimelineContent().getCaptureDataProvider().getCrossSectionMarker();
        mStartLeft = csm.getLeft();
        mStartRight = csm.getRight();
    }

    @Override
    public void mouseDrag(final Point _where, final int _stateMask)
    {
        final ICaptureDataProvider cdp = mPanel.getBaseTimelineContent().getCaptureDataProvider();
        final long max = cdp.getLastBinCount() - 1;
        long delta = mPanel.translateToSlot(_where.x) - mStartSlot;
        // Limits delta so left stays at or above 0 and right at or below the last bin; with left
        // 10, right 20 and 100 bins, -15 becomes -10 and 90 becomes 79.
        delta = Math.max(-mStartLeft, Math.min(max - mStartRight, delta));
        cdp.getCrossSectionMarker().set(mStartLeft + delta, mStartRight + delta);
    }
}
