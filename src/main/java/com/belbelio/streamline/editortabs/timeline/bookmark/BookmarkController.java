/*
 * Owns the timeline's bookmark list, kept sorted by time index, and keeps the analysis's bookmarks
 * file, the timeline view, the toolbar item and the undo stack in step with it. loadBookmarks
 * appends entries from the file and then sorts them, while saveBookmarkData rewrites the file from
 * the list. Adding and removing push shallow before and after copies of the list as BOOKMARKS undo
 * items. updateBookmarksForDrawing fills a separate list with the bookmarks to draw in the visible
 * slot range at the current zoom, and does so only while visibility is on.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.infopanel.ToolbarDisplayItem;
import com.belbelio.streamline.editortabs.timeline.tabmain.TimelineTab;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.BookmarksFile;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkController {
	private TimelineScene mScene;
	private ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	private ArrayList<Bookmark> mBookmarksForDrawing = new ArrayList<Bookmark>();
	/**
	 * Starts off, so nothing is drawn until setBookmarkVisibility(true) is called.
	 */
	private boolean mBookmarkVisibility = false;

	public BookmarkController(TimelineScene scene) {
		mScene = scene;
	}

	/**
	 * Each bookmark's marker views are detached and the scene reference is dropped, so the
	 * controller cannot be used afterwards.
	 */
	public void dispose() {
		for (Bookmark b : mBookmarks) {
			b.dispose();
		}
		mBookmarks.clear();
		mBookmarksForDrawing.clear();
		mScene = null;
	}

	public void loadBookmarks() {
		Analysis analysis = mScene.getTimelineModelController().getAnalysis();
		BookmarksFile file = analysis.getBookmarksFile();
		// Entries are appended to whatever the list already holds; each timestamp is cast to int
		// and each model color is wrapped in a ViColor.
		for (com.belbelio.streamline.model.Bookmark sBookmark : file.getBookmarks()) {
			Bookmark bookmark = new Bookmark(BookmarkType.USER_DEFINED,
					(int) sBookmark.getTimestamp(), sBookmark.getTitle(),
					new ViColor(sBookmark.getColor()));

			mBookmarks.add(bookmark);
		}
		sortBookmarks();
	}

    public void saveBookmarkData() {
		Analysis analysis = mScene.getTimelineModelController().getAnalysis();
		BookmarksFile file = analysis.getBookmarksFile();
		// The file's list is cleared and rebuilt in this list's sorted order before saving.
		file.getBookmarks().clear();
		for (Bookmark bookmark : mBookmarks) {
			com.belbelio.streamline.model.Bookmark sBookmark = new com.belbelio.streamline.model.Bookmark(bookmark.getTimeIndex(), bookmark.getColor().toSWTRGB(), bookmark.getCaption());
			file.getBookmarks().add(sBookmark);
		}
		file.save();
	}

	public void removeBookmark(Bookmark bookmark, boolean addToUndoStack) {
		// Only USER_DEFINED bookmarks are removed; any other type is ignored without effect.
		if (bookmark.getType() == BookmarkType.USER_DEFINED) {
			bookmark.removeBookmarkAnnotationView(mScene);
			@SuppressWarnings("unchecked")
			ArrayList<Bookmark> oldBookmarkData = (ArrayList<Bookmark>) mBookmarks.clone();
			mBookmarks.remove(bookmark);
			mScene.getTimelineView().setBookmarks(mBookmarks);
			ToolbarDisplayItem toolbarDisplayItem = ((TimelineTab) mScene
					.getCanvas().getOwner()).getToolbarDisplayItem();
			if (toolbarDisplayItem != null)
				toolbarDisplayItem.update();
			if (addToUndoStack) {
				mScene.getUndoController().addToUndo(
						new UndoItem(UndoType.BOOKMARKS, oldBookmarkData
								.clone()),
						new UndoItem(UndoType.BOOKMARKS, mBookmarks.clone()));
			}
			mScene.updateUIForBookmarks(bookmark);
			AnalyticsCollector.addToCount("streamline",
					"timeline_bookmark_remove", 1);
		}
	}

	public void addBookmark(int time_index, String caption) {
		// Any open annotation editors are closed first, so only the new bookmark's editor stays
		// open.
		mScene.removeBookmarkAnnotationViews();
		@SuppressWarnings("unchecked")
		ArrayList<Bookmark> oldBookmarkData = (ArrayList<Bookmark>) mBookmarks
				.clone();
		Bookmark bookmark = new Bookmark(BookmarkType.USER_DEFINED,
				time_index, caption, ViColor.redColor());
		mBookmarks.add(bookmark);
		sortBookmarks();
		mScene.getTimelineView().setBookmarks(mBookmarks);
		ToolbarDisplayItem toolbarDisplayItem = ((TimelineTab) mScene
				.getCanvas().getOwner()).getToolbarDisplayItem();
		if (toolbarDisplayItem != null)
			toolbarDisplayItem.update();
		mScene.updateScrollPosition();
		// x = (time_index / scale factor) × slot width + handle width, using integer division. For
		// example, index 250, factor 10, slot 4 and handle 20 give 25 × 4 + 20 = 120. The editor
		// is then placed at y 30 with size 100×27.
		new BookmarkAnnotationView(mScene.getTimelineView(), new ViRect(
				(time_index / mScene.getZoomController().getScaleFactor()) * mScene
						.getSlotWidth()
						+ mScene.getHandleWidth(), 30, 100, 27), bookmark, true);
		mScene.getUndoController().addToUndo(
				new UndoItem(UndoType.BOOKMARKS, oldBookmarkData.clone()),
				new UndoItem(UndoType.BOOKMARKS, mBookmarks.clone()));
		mScene.updateUIForBookmarks(bookmark);
		AnalyticsCollector.addToCount("streamline",
				"timeline_bookmark_add", 1);
	}

	/**
	 * Collections.sort is stable, so bookmarks with equal time indexes keep their insertion order.
	 */
	public void sortBookmarks() {
		if (mBookmarks != null && mBookmarks.size() > 0) {
			Collections.sort(mBookmarks, new Comparator<Bookmark>() {
				public int compare(Bookmark left, Bookmark right) {
					Bookmark l = left;
					Bookmark r = right;
					Integer l_time_index = Integer.valueOf(l.getTimeIndex());
					Integer r_time_index = Integer.valueOf(r.getTimeIndex());
					return l_time_index.compareTo(r_time_index);
				}
			});
		}
	}

	public void updateBookmarksForDrawing(int startIndex, int endIndex) {
		int lastIndex = -1;
		int factor = mScene.getZoomController().getScaleFactor();
		mBookmarksForDrawing.clear();
		if (mBookmarkVisibility) {
			for (Bookmark b : mBookmarks) {
				// Each time index is divided by the zoom factor and rounded to a slot. Only the
				// first bookmark in each slot within [startIndex, endIndex] is kept, which relies
				// on the list being sorted. With factor 10, indexes 41 and 44 both fall in slot 4,
				// so only 41 is drawn, while 46 falls in slot 5.
				int timeIndex = Math.round((float) b.getTimeIndex() / factor);
				if (timeIndex != lastIndex && timeIndex >= startIndex
						&& timeIndex <= endIndex) {
					mBookmarksForDrawing.add(b);
					lastIndex = timeIndex;
				}
			}
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Bookmark> getBookmarks() {
		return mBookmarks;
	}

	public void setBookmarks(ArrayList<Bookmark> bookmarks) {
		// The old list object is emptied before the reference is swapped, so any holder of it sees
		// it empty; the new list is used as given, neither copied nor re-sorted.
		mBookmarks.clear();
		mBookmarks = bookmarks;
	}

	public ArrayList<Bookmark> getBookmarksForDrawing() {
		return mBookmarksForDrawing;
	}

	public boolean getBookmarkVisibility() {
		return mBookmarkVisibility;
	}

	public void setBookmarkVisibility(boolean value) {
		mBookmarkVisibility = value;
	}
}
