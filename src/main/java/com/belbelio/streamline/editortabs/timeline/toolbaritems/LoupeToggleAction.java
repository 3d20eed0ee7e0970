package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar for the loupe in the timeline.
 */
public class LoupeToggleAction extends Action {
	TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public LoupeToggleAction(TimelineScene scene) {
		// Built with a tooltip but no icon.
		super(LoupeToggleAction_LS.TOOLTIP);
		mScene = scene;
		// Starts unchecked, and run never changes the checked state.
		setChecked(false);
	}

	@Override
	public final void run() {
		// Intentionally does nothing.
	}
}
