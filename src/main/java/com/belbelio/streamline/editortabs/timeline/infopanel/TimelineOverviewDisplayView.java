package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

/**
 * Draw timeline overview reflecting whole captured data. Highlight using
 * a lighter color the current viewport position
 * 
 */
public class TimelineOverviewDisplayView extends ViView {

	/**
	 * Assigned after init(frame) and registerForMouseEvents(); draw and the mouse handlers read
	 * it, so it must not be null by the first paint or event.
	 */
	private TimelineScene mScene;
	/**
	 * Width in pixels of the highlighted viewport window. It is recomputed on every draw and never
	 * drops below 2.
	 */
	private int mWidth = 1;

	private ViColor LOWLIGHT_COLOR = new ViColor(0.3, 0.3, 0.3);
	private ViColor HIGHLIGHT_COLOR = new ViColor(0.5, 0.5, 0.5);

	private static final String EMPTY = "";
	private static final int MAX_TOOLTIP_ITEMS = 20;

	public TimelineOverviewDisplayView(ViView parent, ViRect frame,
			TimelineScene scene) {
		super(parent);
		init(frame);
		mScene = scene;
		registerForMouseEvents();
	}

	/**
	 * Determine which part of the overview to highlight using a different color
	 * and draw appropriate color blocks (two colors only) in draw cycle
	 * 
	 */
	@Override
	public void draw(GC gc, ViRect inRect) {
		// Tracks which of the two colours is set on the GC, so the colour is only changed where
		// highlight and lowlight meet.
		boolean color = false;

		// The scroll selection is used as a fraction of the overview width. For example, width 200
		// and selection 0.25 give start 50.
		int start = (int) (getBounds().size.width * mScene.getHScrollBar()
				.getSelection());
		// With viewport ratio 0.1 and width 200 this gives 20, so columns 50..70 are highlighted.
		// The minimum of 2 keeps a tiny viewport visible.
		mWidth = (int) Math.max(mScene.getDataRange().getViewPortRatio()
				* getBounds().size.width, 2);

		setBackgroundColor(LOWLIGHT_COLOR, gc);

		// Only even columns are filled, one pixel wide, which gives the striped look. Odd columns
		// are left for bookmark markers.
		for (int i = 0; i < getBounds().size.width; i += 2) {
			if (i >= start && i <= start + mWidth) {
				if (!color) {
					setBackgroundColor(HIGHLIGHT_COLOR, gc);
					color = true;
				}
				fillRectangle(
						new ViRect(i, 0, 1, getBounds().size.height), gc);
			} else {
				if (color) {
					setBackgroundColor(LOWLIGHT_COLOR, gc);
					color = false;
				}
				fillRectangle(
						new ViRect(i, 0, 1, getBounds().size.height), gc);
			}
		}

		drawBookmarks(gc);
	}

	/**
	 * In draw cycle, draw a vertical bar indicating location of bookmarks
	 * 
	 * @param gc
	 */
	private void drawBookmarks(GC gc) {
		// Data units per pixel. For example, data length 10000 over width 200 gives 50, so time
		// index 5000 maps to x = 100.
		double tRatio = mScene.getTimelineModelController().getDataLength()
				/ getBounds().size.width;
		int lastX = -1;
		for (Bookmark b : mScene.getBookmarkController().getBookmarks()) {
			int x = (int) (b.getTimeIndex() / tRatio);
			// Moves the marker onto an odd column, between the stripes. Its darkened neighbours at
			// x-1 and x+1 then cover the even stripe columns.
			if (x % 2 == 0)
				x--;
			// Only consecutive bookmarks that fall on the same column are drawn once.
			if (x != lastX) {
				setBackgroundColor(b.getColor(), gc);
				fillRectangle(new ViRect(x, 0, 1, getBounds().size.height),
						gc);
				setBackgroundColor(ViColor.darkenColor(b.getColor(), 0.5), gc);
				fillRectangle(new ViRect(x - 1, 0, 1, getBounds().size.height),
						gc);
				fillRectangle(new ViRect(x + 1, 0, 1, getBounds().size.height),
						gc);
				lastX = x;
			}
		}
	}

	/**
	 * Handle mouse click event, and allow to set the viewport near the location
	 * of bookmark, or just on the corresponding time
	 */
	@Override
	public void mouseClick(ViMouseEvent event) {
		if (event.button1()) {

			// Pixels per data unit, the inverse of the ratio in drawBookmarks.
			double tRatio = getBounds().size.width
					/ mScene.getTimelineModelController().getDataLength();
			// Hit window of ±2.5 pixels around the cursor. With width 200 and length 10000 (ratio
			// 0.02), x = 100 covers time indices 4875 up to, but not including, 5125.
			int tIndexLeft = (int) ((event.localPoint().x - 2.5) / tRatio);
			int tIndexRight = (int) ((event.localPoint().x + 2.5) / tRatio);

			for (Bookmark b : mScene.getBookmarkController().getBookmarks()) {
				if (b.getTimeIndex() >= tIndexLeft
						&& b.getTimeIndex() < tIndexRight) {

					// Centres the viewport on the first bookmark in the window. Subtracting half
					// the viewport ratio puts the bookmark in the middle.
					mScene.setHScrollerValue((double) b.getTimeIndex()
							/ (mScene.getTimelineModelController()
									.getSlotCount() * mScene
									.getZoomController().getScaleFactor())
							- mScene.getDataRange().getViewPortRatio() / 2);
					// A bookmark click returns here, so it is not counted by the analytics call
					// below.
					return;
				}

			}
			// No bookmark was hit, so the viewport is centred on the clicked fraction of the
			// overview.
			mScene.setHScrollerValue(event.localPoint().x
					/ getBounds().size.width
					- mScene.getDataRange().getViewPortRatio() / 2);

			AnalyticsCollector.addToCount("streamline",
					"timeline_overview_click", 1L);

		}
	}

	/**
	 * Handle mouse temporary location event, and display tooltip text
	 * containing the bookmarks near the cursor, and indicate current timeline
	 * position as well
	 */
	@Override
	public void mouseMove(ViMouseEvent event) {
		String tooltip = EMPTY;
		double tRatio = getBounds().size.width
				/ mScene.getTimelineModelController().getDataLength();
		int tIndexLeft = (int) ((event.localPoint().x - 2.5) / tRatio);
		int tIndexRight = (int) ((event.localPoint().x + 2.5) / tRatio);
		int count = 0;
		int showMore = 0;
		for (Bookmark b : mScene.getBookmarkController().getBookmarks()) {
			if (b.getTimeIndex() >= tIndexLeft
					&& b.getTimeIndex() < tIndexRight) {
				// Once more than MAX_TOOLTIP_ITEMS separators have been added, further captioned
				// bookmarks are only counted for the "more" suffix.
				if (count > MAX_TOOLTIP_ITEMS){
					if((tooltip.length() > 0 && b.getCaption().length() > 0))
						++showMore;
					continue;
				}
				// Empty captions add no separator and do not advance the count.
				if((tooltip.length() > 0 && b.getCaption().length() > 0)){
					tooltip += "\n";
					++count;
				}
				
				tooltip += b.getCaption();
			}
		}
		if(showMore>0){
			tooltip += String.format(TimelineOverviewDisplayView_LS.TOOLTIP_MORE, showMore);
		}
		// With no captions near the cursor, the tooltip shows the time at the cursor instead.
		if (tooltip.length() == 0) {
			tooltip += "[" //$NON-NLS-1$ 
					+ Common.getPositionTime(
							(int) (mScene.getTimelineModelController()
									.getSlotCount() * (event.localPoint().x / getBounds().size.width)),
							mScene.getZoomController().getScale())
					+ "s] " //$NON-NLS-1$
					+ TimelineOverviewDisplayView_LS.TOOLTIP;

		}

		// Tooltips longer than 256 characters are cut to 255 and end with a marker.
		if (tooltip.length() > 256)
		{
			tooltip = tooltip.substring(0, Math.max(0, Math.min(255, tooltip.length())));
			tooltip = tooltip.concat("[ ...]"); //$NON-NLS-1$
		}

		getScene().setToolTip(tooltip);
		// Slot index under the cursor times microseconds per slot.
		mScene.updateTimeIndexDisplay((long) (mScene
				.getTimelineModelController().getSlotCount() * (event.localPoint().x / getBounds().size.width)) * mScene
				.getZoomController().getScaleFactorMicroseconds());

	}

	/**
	 * Remove tooltip text when mouse leaves the area
	 */
	@Override
	public void mouseLeave(ViMouseEvent event) {
		getScene().setToolTip(EMPTY);
	}

	/**
	 * Set timeline scene
	 * 
	 * @param scene
	 *            {@link TimelineScene}
	 */
	public void setScene(TimelineScene scene) {
		mScene = scene;
	}

}
