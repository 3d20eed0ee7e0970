package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar that brings up a log editor at the current cross section index.
 */
public class LogAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public LogAction(TimelineScene scene) {
		// No checked state is set, so this acts as a plain press button.
		super(LogAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarLogIcon.png"));
		mScene = scene;
	}

	@Override
	public final void run() {
		// Opens the log at the scene's current cross section index. The usage count below is only
		// added if this returns normally.
		mScene.showLogEditorAtCrossSectionIndex();

		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_log", 1);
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
