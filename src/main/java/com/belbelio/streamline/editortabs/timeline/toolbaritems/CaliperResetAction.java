package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar that resets the two calipers in the timeline.
 */
public class CaliperResetAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public CaliperResetAction(TimelineScene scene) {
		// No checked state is set here, so this action works as a plain press.
		super(CaliperResetAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarIconCalipers.png"));
		mScene = scene;
	}

	@Override
	public final void run() {
		// Resets both calipers through the scene's controller. The usage count below is added only
		// if this returns normally.
		mScene.getCaliperController().resetCalipers();

		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_reset_calipers", 1);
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
