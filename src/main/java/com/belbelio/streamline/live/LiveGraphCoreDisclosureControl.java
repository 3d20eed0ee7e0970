/*
 * Click control on a graph handle that toggles its container between per-core and aggregate
 * graphs. The direction comes from the container's isShowingMultipleCores flag. Each click turns
 * the control's own animation to 1 or 0, swaps the tooltip to describe the next action, starts the
 * container's disclosure, adds one to an analytics counter and runs a 300-step scene animation.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.genericviews.AnimatedDisclosureControl;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;

import org.eclipse.swt.SWT;

public class LiveGraphCoreDisclosureControl extends AnimatedDisclosureControl
{
        private LiveGraphHandleView mHandleView;

    public LiveGraphCoreDisclosureControl(LiveGraphHandleView handleView, ViRect frame, int y)
    {
        super(handleView, frame, y, LiveGraphCoreDisclosureControl_LS.TOOLTIP_SHOW_MULTICORE);
        this.mHandleView = handleView;
    }

    protected void mouseMove(ViMouseEvent e)
    {
        setMouseCursor(SWT.CURSOR_HAND);
    }

    protected void mouseClick(ViMouseEvent event)
    {
        // The flag only changes when a disclosure animation completes, so it reflects the last
        // finished state.
        if (!this.mHandleView.getContainerView().isShowingMultipleCores())
        {
            animate(1.0D);
            setToolTip(LiveGraphCoreDisclosureControl_LS.TOOLTIP_SHOW_AGGREGATE);
            this.mHandleView.getContainerView().discloseCores();
            AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_cores", 1L);
            getScene().animate(300);
        }
        else
        {
            animate(0.0D);
            setToolTip(LiveGraphCoreDisclosureControl_LS.TOOLTIP_SHOW_MULTICORE);
            this.mHandleView.getContainerView().discloseAggregate();
            AnalyticsCollector.addToCount("streamline", "timeline_chart_toggle_aggregate", 1L);
            getScene().animate(300);
        }
    }
}
