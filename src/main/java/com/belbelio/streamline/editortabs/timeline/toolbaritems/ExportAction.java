package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar that exports the timeline. Only enabled with a full license.
 */
public class ExportAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public ExportAction(TimelineScene scene) {
		super(ExportAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("ToolbarIconExport.png"));
		mScene = scene;
		// Enabled once, here, from the license of the scene's editor; run itself does not check
		// the license.
		setEnabled(scene.getTab().getEditor().getGatekeeper().hasFullLicense());
	}

	@Override
	public final void run() {
		// The usage count below is added only if the export returns without throwing.
		mScene.export();

		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_export", 1);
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
