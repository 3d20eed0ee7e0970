package com.belbelio.streamline.editortabs.timeline.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Represents an action in the cursor timeline toolbar that toggles the bookmark overlay.
 */
public class BookmarkToggleAction extends Action {
	private TimelineScene mScene;

	/**
	 * Creates an action that is connected to the given {@link TimelineScene}.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public BookmarkToggleAction(TimelineScene scene) {
		super(BookmarkToggleAction_LS.TOOLTIP, StreamlinePlugin.getImageDescriptor("TimelineToolbarIconBookmark.png"));
		mScene = scene;
		// Start checked only if the scene already shows bookmarks, so the button matches the
		// overlay from the first draw.
		setChecked(mScene.bookmarkVisibility());
	}

	@Override
	public final void run() {
		// The checked state is taken from the scene's toggle result, so the button always mirrors
		// the overlay after a press.
		setChecked(mScene.toggleBookmarks());

		AnalyticsCollector.addToCount("streamline", "timeline_toolbar_button_bookmark_markers", 1);
	}

	/**
	 * Sets the {@link TimelineScene} that this action targets.
	 * 
	 * @param scene The {@link TimelineScene} that the action will target.
	 */
	public void setScene(TimelineScene scene) {
		mScene = scene;
		setChecked(mScene.bookmarkVisibility());
	}
}
