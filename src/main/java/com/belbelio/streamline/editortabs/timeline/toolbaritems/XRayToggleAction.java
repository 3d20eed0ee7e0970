package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar that toggles the x-ray view in the timeline.
 */
public class XRayToggleAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public XRayToggleAction(TimelineScene scene) {
		super(XRayToggleAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarIconXray2.png"));
		mScene = scene;
		// Starts unchecked whatever the scene's x-ray status is.
		setChecked(false);
	}

	@Override
	public final void run() {
		mScene.cycleXray(false);

		// Ensure the icon toggles properly when there are 0 or 1 clusters
		if (mScene.getTimelineModelController().getAnalysis().getNumClusters() <= 1) {
			// With more than one cluster, the checked state is left as it is here. With zero or
			// one, it is on exactly when xrayStatus is non-zero.
			setChecked(mScene.xrayStatus() != 0);
		}

		// Counted only if cycling returns without throwing.
		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_xray", 1);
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
