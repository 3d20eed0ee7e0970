/*
 * Holds one timeline bookmark's type, time index, caption and color, along with the views drawn
 * for it: at most one annotation view and any number of vertical marker views. The annotation view
 * registers itself through setBookmarkAnnotationView. removeBookmarkAnnotationView queues a redraw
 * of that view's area before detaching it, while dispose detaches only the marker views. clone
 * copies just the data fields, so a copy starts with no views attached.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import java.util.ArrayList;

public class Bookmark implements Cloneable {
	private BookmarkType mType;
	private int mTimeIndex = -1;
	private String mCaption = null;
	/**
	 * The two-argument constructor keeps this red default and leaves the caption null.
	 */
	private ViColor mColor = ViColor.redColor();
	private BookmarkAnnotationView mBookmarkAnnotationView;
	private ArrayList<BookmarkVerticalMarkerView> mBookmarkVerticalMarkerViews = new ArrayList<BookmarkVerticalMarkerView>();

	public Bookmark(BookmarkType type, int time_index) {
		setBookmarkType(type);
		setTimeIndex(time_index);
	}

	public Bookmark(BookmarkType type, int time_index, String caption,
			ViColor color) {
		setBookmarkType(type);
		setTimeIndex(time_index);
		setCaption(caption);
		setColor(color);
	}

	/**
	 * Each marker view is detached from its parent before the list is cleared; the annotation view
	 * is not touched here and is handled by removeBookmarkAnnotationView.
	 */
	public void dispose() {
		for (BookmarkVerticalMarkerView i : mBookmarkVerticalMarkerViews)
			i.parent().removeSubview(i);
		mBookmarkVerticalMarkerViews.clear();
	}

	public BookmarkType getType() {
		return mType;
	}

	public void setBookmarkType(BookmarkType value) {
		mType = value;
	}

	public int getTimeIndex() {
		return mTimeIndex;
	}

	public void setTimeIndex(int value) {
		mTimeIndex = value;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String value) {
		mCaption = value;
	}

	public void setBookmarkAnnotationView(
			BookmarkAnnotationView bookmarkAnnotationView) {
		mBookmarkAnnotationView = bookmarkAnnotationView;
	}

	public ViColor getColor() {
		return mColor;
	}

	public void setColor(ViColor value) {
		mColor = value;
	}

	public void removeBookmarkAnnotationView(TimelineScene scene) {
		if (mBookmarkAnnotationView != null) {
			// The view's area is queued for redraw while it is still attached, so the scene
			// repaints where the view was.
			scene.addRedrawFrame(mBookmarkAnnotationView
					.translateRect(mBookmarkAnnotationView.getFrame()));
			mBookmarkAnnotationView.parent().removeSubview(
					mBookmarkAnnotationView);
			mBookmarkAnnotationView = null;
		}
	}

	public void updateBookmarkAnnotationViewPosition() {
		if (mBookmarkAnnotationView != null) {
			// Re-applying a copy of the current frame makes the annotation view's setFrame
			// override run again, which re-clamps it inside its parent and rebuilds its layout
			// rectangles.
			ViRect frame = mBookmarkAnnotationView.getFrame().clone();
			mBookmarkAnnotationView.setFrame(frame);
		}
	}

	public void addBookmarkVerticalMarkerView(BookmarkVerticalMarkerView view) {
		mBookmarkVerticalMarkerViews.add(view);
	}

	/**
	 * Copies only type, time index, caption and color through the four-argument constructor; view
	 * references are not carried over, and super.clone is not used.
	 */
	@Override
	public final Bookmark clone() {
		return new Bookmark(getType(), getTimeIndex(), getCaption(), getColor());
	}
};
