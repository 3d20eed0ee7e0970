package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Encapsulates a zoom-in action in the timeline that increases the zoom scale.
 */
public class ZoomInAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public ZoomInAction(TimelineScene scene) {
		super(ZoomInAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarIconZoomIn.png"));
		mScene = scene;

		// Disabled only when already at maximum zoom at construction. Nothing in this class
		// enables it again.
		if (mScene.getZoomController().isAtMaxZoom()) {
			setEnabled(false);
		}
	}

	@Override
	public final void run() {
		// Steps to the controller's next scale up. The usage count below is only added if this
		// returns normally.
		mScene.getZoomController().setScale(mScene.getZoomController().getNextScaleUp());

		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_zoom_in", 1);
	}

	/**
	 * Sets the {@link TimelineScene} that this action targets.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public void setScene(TimelineScene scene) {
		mScene = scene;
	}
}
