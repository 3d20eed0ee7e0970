package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar that toggles the sample displays in the timeline.
 */
public class SampleDisplayAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public SampleDisplayAction(TimelineScene scene) {
		super(SampleDisplayAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarIconSamples.png"));
		// Starts unchecked whatever the scene's current state is.
		setChecked(false);
		mScene = scene;
	}

	@Override
	public final void run() {
		// The checked state follows the toggle's return value, so the button mirrors whether the
		// samples display is shown.
		setChecked(mScene.toggleSamplesHUD());

		// Counted only if the toggle returns without throwing.
		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_samples_hud", 1);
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
