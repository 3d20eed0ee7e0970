/*
 * Toolbar action that steps the timeline zoom one scale down, records the click for analytics, and
 * takes its label and icon from the localized bundle.
 */
package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

public class ZoomOutAction extends Action {
    private TimelineScene mScene;

    public ZoomOutAction(TimelineScene scene) {
        super(ZoomOutAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarIconZoomOut.png"));
        mScene = scene;

        // The enabled state is only checked here, against the zoom level of the scene given at
        // construction.
        if (mScene.getZoomController().isAtMinZoom()) {
            setEnabled(false);
        }
    }

    @Override
    public final void run() {
        // The zoom controller supplies the next lower scale and then applies it to the scene.
        mScene.getZoomController().setScale(mScene.getZoomController().getNextScaleDown());
        AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_zoom_out", 1L);
    }

    /**
     * This changes only which scene run() acts on; the enabled state is not rechecked.
     */
    public void setScene(TimelineScene scene) {
        mScene = scene;
    }

}
