/*
 * Title handle of one process row: a disclosure control exists only when the row has children, and
 * a primary-button click hands selection to the scene's thread selection manager and counts a
 * focus event.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.HandleView;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;

public class ProcessHandleView extends HandleView {

    private static final int LABEL_MARGIN = 14;
    private static final double MAXIMIZE_WIDTH = 20;

    private ViMouseEvent mLastMouseEvent = null;

    private ProcessAnimatedDisclosureControl mDisclosureControl = null;

    public ProcessHandleView(ProcessContainerView processContainerView, ViRect frame, TimelineScene scene, String title) {
        super(processContainerView, frame, scene, title);

        mUseSmallTitleFont = true;

        if (processContainerView.hasChildren()) {
            mDisclosureControl =
                new ProcessAnimatedDisclosureControl(this, new ViRect(4, 2, 16, 16), 0);
        }

        // Reports the width this handle needs: title x plus 20 plus twice the 14 margin, so a
        // title at x = 24 gives 72.
        mScene.setHandleWidth(mTitleRect.point.x + MAXIMIZE_WIDTH + LABEL_MARGIN * 2);
    }

    @Override
    public void mouseClick(ViMouseEvent event) {
        if (event.button1()) {
            // Stored before selection runs, so getLastMouseEvent already returns this click during
            // selectWithProcessHandle.
            mLastMouseEvent = event;
            mScene.getProcessCollectionController().getThreadSelectionManager().selectWithProcessHandle(this);
            AnalyticsCollector.addToCount("streamline", "timeline_process_focus", 1L);
        }
    }

    public ViMouseEvent getLastMouseEvent() {
        return mLastMouseEvent;
    }

    /**
     * Null when the row had no children at construction.
     */
    public ProcessAnimatedDisclosureControl getDisclosureControl() {
        return mDisclosureControl;
    }
}
