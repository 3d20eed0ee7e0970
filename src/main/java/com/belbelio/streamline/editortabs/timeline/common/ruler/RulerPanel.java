package com.belbelio.streamline.editortabs.timeline.common.ruler;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.TimelineContextMenu;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.BookmarkPopOver;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartDragScrollTracker;
import com.belbelio.streamline.editortabs.timeline.common.charts.IChartDragScrollable;
import com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener;
import com.belbelio.streamline.editortabs.timeline.common.csm.CrossSectionHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionReporter;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICalipersListener;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ZoomCentering;
import com.belbelio.streamline.utility.RGBUtils;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.text.TextDrawingState;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockRoot;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ITimeStampedData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The panel displayed at the top of charts, which contains labels, ticks, bookmarks and calipers.
 */
public class RulerPanel extends Block
		implements IBookmarkListener, ITimelinePositionReporter, ITimelinePositionListener, IHandleAreaListener,
		IScaleListener, ICalipersListener, IChartDragScrollable {
	private static final int TICK_HEIGHT = 6;
	private static final int SHORT_TICK_HEIGHT = TICK_HEIGHT / 2;
	private static final int TEXT_PADDING = 10;
	private static final int H_MARGIN = 5;
	private static final int TOP_MARGIN = 2;
	private static final int RADIUS = 2 * 8;

	private static final Color CSM_BACKGROUND = Colors.create(171, 186, 220);

	private BaseTimelineContent mContent;
	private DragTracker mTracker;
	private long mLastTextRight;
	private long mHighlightedMouseSlot = -1L;
	private boolean mSkipOdd;
	private boolean mAutoScrollPending;

	/**
	 * Constructor.
	 *
	 * @param content The timeline content.
	 */
	public RulerPanel(BaseTimelineContent content) {
		setRemovesOtherFocus(true);
		mContent = content;
		// The bookmark listener is added here. Scale and caliper listeners are added in wasAdded
		// and removed in wasRemoved.
		mContent.addBookmarkListener(this);
	}

	/**
	 * Retrieves the width used for each slot.
	 *
	 * @return The width used for each slot.
	 */
	private int getSlotWidth() {
		return mContent.getSlotWidth();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener#bookmarkChanged()
	 */
	@Override
	public final void bookmarkChanged() {
		repaint();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.belbelio.streamline.model.capture.ICalipersListener#calipersChanged(com.belbelio.streamline.model.capture.Calipers)
	 */
	@Override
	public final void calipersChanged(Calipers calipers) {
		repaint();
	}

	/**
	 * Changes the current zoom level, taking care to not lose the current timeline position readout.
	 *
	 * @param newZoomLevel The new {@link ZoomLevel} value.
	 * @param newSlotWidth
	 *            The width of each time slot, in pixels.
	 * @param zoomOnHoverSlot The optional hovered slot to be used as a centering point when zooming if a
	 *            zoom-on-hover wheel event was generated; if <code>-1</code>, the current readout position entry will be
	 *            preserved.
	 */
	public final void changeZoom(@NonNull ZoomLevel newZoomLevel, int newSlotWidth, long zoomOnHoverSlot) {
		ICaptureDataProvider dataProvider = mContent.getCaptureDataProvider();
		Scales scales = dataProvider.getScales();
		ZoomLevel currentZoomLevel = scales.getZoomLevel();
		final int currentSlotWidth = getSlotWidth();
		ZoomLevel newZoomLevel2 = newZoomLevel;
		final ZoomLevel densestZoomLevel = scales.getDensestZoomLevel();
		final long left;
		final long centerOnLeftAtNewZoomLevel;
		final long centerPixelAtNewZoomLevel;

		// The slot width is clamped to 6..100 px, so a request of 3 becomes 6 and 250 becomes 100.
		newSlotWidth = Math.max(Math.min(BaseTimelineContent.MAX_SLOT_WIDTH, newSlotWidth), BaseTimelineContent.MIN_SLOT_WIDTH);
		// A zoom-on-hover request never returns early, even at an unchanged scale and width, so
		// the readout is still moved to the hovered slot.
		if (newZoomLevel2.getBps() == currentZoomLevel.getBps()
				&& currentSlotWidth == newSlotWidth
				&& zoomOnHoverSlot < 0) {
			return;
		}


		if (zoomOnHoverSlot < 0) {
			final CrossSectionMarker csm = dataProvider.getCrossSectionMarker();
			final long leftSlotAtDensestZoomLevel = csm.getLeftAtDensestScale();
			Rectangle bounds = getBounds();
			int handleAreaWidth = mContent.getChartsPanel().getHandleAreaWidth();
			int availablePixelsWidth = bounds.width - handleAreaWidth;
			final ZoomCentering zoomCentering = csm.getZoomCentering();
			final long newLeftPx;

			if (!csm.isParked() && zoomCentering != ZoomCentering.VIEW) { /* center on the middle of the CSM */
				// The middle falls back to the left edge when the right edge is not past it. For
				// example, left 100 and right 140 give 120.
				final long middleAtDensestZoomLevel = leftSlotAtDensestZoomLevel
						+ Math.max(0, (csm.getRightAtDensestScale() - leftSlotAtDensestZoomLevel) / 2);

				centerOnLeftAtNewZoomLevel = Position.scale(middleAtDensestZoomLevel, densestZoomLevel,
						newZoomLevel2);
				// This is the centre pixel of the slot: slot * width + width / 2. For example,
				// slot 50 at width 10 gives 505. With 400 px available, the new left is 505 - 200
				// = 305. It is clamped at 0 near the start of the timeline.
				centerPixelAtNewZoomLevel = centerOnLeftAtNewZoomLevel * newSlotWidth
						+ newSlotWidth / 2;

				newLeftPx = Math.max(0, centerPixelAtNewZoomLevel - availablePixelsWidth / 2);
			} else { /* the CSM is parked or zooming centers on the view: center on the middle of the view */
				// This is the middle of the chart area to the right of the handle area. Its slot
				// is read at the current zoom, before anything is changed.
				final int x = bounds.x + handleAreaWidth + availablePixelsWidth / 2;
				final long updatedLeftSlotAtCurrentZoomLevel = translateToSlot(x);

				centerOnLeftAtNewZoomLevel = Position.scale(updatedLeftSlotAtCurrentZoomLevel, currentZoomLevel,
						newZoomLevel2);
				centerPixelAtNewZoomLevel = centerOnLeftAtNewZoomLevel * newSlotWidth
						+ newSlotWidth / 2;
				newLeftPx = Math.max(0, centerPixelAtNewZoomLevel - availablePixelsWidth / 2);
			}

			/* change zoom level */
			mContent.setSlotWidth(newSlotWidth);
			scales.setZoomLevel(newZoomLevel2);
			/* change position */
			mContent.getDividerPanel().setPosition(newLeftPx);
		} else { /* a recent hover event generated this */
			left = zoomOnHoverSlot;
			centerOnLeftAtNewZoomLevel = Position.scale(left, currentZoomLevel, newZoomLevel2);
			// The hovered slot must keep the same screen offset after zooming. Its centre pixel at
			// the current zoom, minus the divider position, is its distance from the view's left
			// edge. For example, slot 40 at width 10 has centre 405; with position 300 it sits 105
			// px in. If the new centre is 805, the new left is 700, which again leaves it 105 px
			// in.
			final long centerPixelAtCurrentZoomLevel = left * currentSlotWidth + currentSlotWidth / 2;
			centerPixelAtNewZoomLevel = centerOnLeftAtNewZoomLevel * newSlotWidth + newSlotWidth / 2;
			final long availablePixelsOnLeft = Math
					.max(0, centerPixelAtCurrentZoomLevel - mContent.getDividerPanel().getPosition());
			final long newLeftPx = Math.max(0, centerPixelAtNewZoomLevel - availablePixelsOnLeft);
			/* change zoom level */
			mContent.setSlotWidth(newSlotWidth);
			scales.setZoomLevel(newZoomLevel2);
			/* change position */
			mContent.getDividerPanel().setPosition(newLeftPx);
			/* set new position readout position */
			if (centerOnLeftAtNewZoomLevel >= 0) {
				mContent.updateCurrentPosition(centerOnLeftAtNewZoomLevel);
			}
		}
	}

	/**
	 * Retrieves the timeline base content associated with this ruler panel.
	 *
	 * @return The {@link BaseTimelineContent} value; <code>NEVER null</code>.
	 */
	@Override
	public final BaseTimelineContent getBaseTimelineContent() {
		return mContent;
	}

	/**
	 * Retrieves the currently highlighted slot.
	 *
	 * @return The slot number, or <code>-1</code> if no slot is highlighted.
	 */
	public final long getHighlightedMouseSlot() {
		return mHighlightedMouseSlot;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#getMinimumSize(int, int)
	 */
	@Override
	public final Point getMinimumSize(int wHint, int hHint) {
		FontInfo fi = FontInfo.get(Fonts.getSmall());

		// The height fits the caliper image row, one line of small text and the tick marks. The
		// width defaults to 100 when no hint is given.
		return new Point(wHint == SWT.DEFAULT ? 100 : wHint,
				StreamlinePlugin.getImage("CaliperLeft.png").getBounds().height + fi.getHeight() + TICK_HEIGHT);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#getPreferredSize(int, int)
	 */
	@Override
	public final Point getPreferredSize(int wHint, int hHint) {
		return getMinimumSize(wHint, hHint);
	}

	/**
	 * Retrieves the scale value used by this panel; it will match that used by the {@link Scales} instance from the
	 * {@link ICaptureDataProvider} of the timeline content.
	 *
	 * @return The zoom level value; <code>NEVER null</code>.
	 */
	private final @NonNull ZoomLevel getScale() {
		return mContent.getCaptureDataProvider().getScales().getZoomLevel();
	}

	/**
	 * Retrieves the time unit of the capture data.
	 *
	 * @return The time unit; <code>NEVER null</code>.
	 */
	private final @NonNull TimeUnit getTimeUnit() {
		return mContent.getCaptureDataProvider().getTimeUnit();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener#handleAreaWidthChanged()
	 */
	@Override
	public final void handleAreaWidthChanged() {
		repaint();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#handleMouseUpWithoutDrag(org.eclipse.swt.graphics.Point, int,
	 * int, int)
	 */
	@Override
	public final boolean handleMouseUpWithoutDrag(Point where, int button, int modifiers, int count) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.model.capture.IScaleListener#scaleChanged(com.belbelio.streamline.model.capture.Scales)
	 */
	@Override
	public final void scaleChanged(Scales scales) {
		repaint();
	}

	/**
	 * Sets the currently under the mouse slot.
	 *
	 * @param slot The slot number, or <code>-1</code> if no slot is highlighted.
	 */
	public final void setHighlightedMouseSlot(long slot) {
		// Repainting happens only on an actual change. The CSM handle panel is repainted too,
		// since it reads this slot.
		if (mHighlightedMouseSlot != slot) {
			mHighlightedMouseSlot = slot;
			repaint();
			getBaseTimelineContent().getCrossSectionHandlePanel().repaint();
		}
	}

	/**
	 * Sets up auto-scroll of the timeline, unless it is already set up.
	 *
	 * @param x The current mouse location.
	 */
	public final void setupAutoScroll(final int x) {
		// Only one auto-scroll step is pending at a time. Each step moves five slots' worth of
		// pixels after 150 ms.
		if (!mAutoScrollPending) {
			int autoScroll = 0;

			if (isOverAutoScrollLeft(x)) {
				autoScroll = -getSlotWidth() * 5;
			} else if (isOverAutoScrollRight(x)) {
				autoScroll = getSlotWidth() * 5;
			}
			if (autoScroll != 0) {
				mAutoScrollPending = true;
				final int scroll = autoScroll;

				Task.scheduleOnUIThread(() -> autoScroll(scroll), null, 150, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Shows any bookmarks for the specified slot.
	 *
	 * @param slot The slot.
	 */
	public final void showBookmarksForSlot(long slot) {
		final ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		final @NonNull ZoomLevel zoomLevel = cdp.getScales().getZoomLevel();
		final BookmarkPopOver bookmarkPopOver = mContent.getBookmarkPopOver();

		// A pop-over already showing this slot at this zoom level is kept rather than rebuilt on
		// every mouse move.
		if (bookmarkPopOver != null && bookmarkPopOver.getSlot() == slot
				&& bookmarkPopOver.getZoomLevel().equals(zoomLevel)) {
			return;
		}

		List<Bookmark> result = new ArrayList<>();
		List<Bookmark> bookmarks = cdp.getBookmarks();
		int count = bookmarks.size();

		if (count > 0) {
			// The bookmarks are searched by the nanosecond time of the slot's start. A negative
			// result is turned into the insertion point. The list is taken to be sorted by
			// timestamp.
			int pos = ITimeStampedData.binarySearch(bookmarks, Position.scale(slot, zoomLevel,
					Scales.ONE_NANOSECOND_ZOOM_LEVEL));
			Bookmark bookmark;

			if (pos < 0) {
				pos = -pos - 1;
			}
			// Only bookmarks that fall in this same slot are collected, stopping at the first that
			// does not, and at most 50 of them.
			while (pos < count && result.size() < 50) {
				bookmark = bookmarks.get(pos++);
				if (slot == Position.scale(bookmark.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel)) {
					result.add(bookmark);
				} else {
					break;
				}
			}
		}
		// When the slot holds no bookmarks, any existing pop-over is cleared.
		if (result.isEmpty()) {
			mContent.setBookmarkPopOver(null);
		} else {
			mContent.setBookmarkPopOver(new BookmarkPopOver(mContent, slot, zoomLevel, result));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener#timelinePositionChanged()
	 */
	@Override
	public final void timelinePositionChanged() {
		repaint();
	}

	/**
	 * Translates a slot number to the horizontal coordinate of its left edge on the panel.
	 *
	 * @param slot The slot number.
	 * @return The horizontal coordinate.
	 */
	public final long translateFromSlot(long slot) {
		Rectangle r = getLocalBounds();
		long slotNumberAtLeft = 0;
		// xAtLeft can be far negative when scrolled, so whole hidden slots are folded into
		// slotNumberAtLeft. For example, with r.x 0, handle width 100, position 1234 and slot
		// width 10: xAtLeft is -1134, slotNumberAtLeft becomes 113 and xAtLeft becomes -4. Slot
		// 113 therefore starts 4 px off the left edge.
		long xAtLeft = r.x + mContent.getHandleAreaWidth() - mContent.getDividerPanel().getPosition();

		if (xAtLeft < 0) {
			slotNumberAtLeft = -xAtLeft / getSlotWidth();
			xAtLeft += slotNumberAtLeft * getSlotWidth();
		}
		return xAtLeft + (slot - slotNumberAtLeft) * getSlotWidth();
	}

	/**
	 * Translates a horizontal coordinate on the panel to a slot number.
	 *
	 * @param x The horizontal coordinate.
	 * @return The slot number.
	 */
	@Override
	public final long translateToSlot(long x) {
		Rectangle r = getLocalBounds();
		long slotNumberAtLeft = 0;
		long xAtLeft = r.x + mContent.getHandleAreaWidth() - mContent.getDividerPanel().getPosition();

		if (xAtLeft < 0) {
			slotNumberAtLeft = -xAtLeft / getSlotWidth();
			xAtLeft += slotNumberAtLeft * getSlotWidth();
		}
		// With the numbers above, x 26 gives 113 + 30 / 10 = 116. Division truncates toward zero,
		// so an x up to one slot width left of xAtLeft still maps to slotNumberAtLeft.
		return slotNumberAtLeft + (x - xAtLeft) / getSlotWidth();
	}

	/**
	 * Zooms in (if possible).
	 */
	public final void zoomIn() {
		final Scales scales = mContent.getCaptureDataProvider().getScales();

		// A slot width of 6 is passed, so when the next scale is the current zoom level and the
		// width is already 6, changeZoom returns without change.
		changeZoom(NullChecking.neverNullOr(scales.getNextScaleUp(), scales.getZoomLevel()), BaseTimelineContent.MIN_SLOT_WIDTH, -1);
	}

	/**
	 * Zooms out (if possible).
	 */
	public final void zoomOut() {
		final Scales scales = mContent.getCaptureDataProvider().getScales();

		changeZoom(NullChecking.neverNullOr(scales.getNextScaleDown(), scales.getZoomLevel()), BaseTimelineContent.MIN_SLOT_WIDTH, -1);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#mouseDown(org.eclipse.swt.graphics.Point, int, int, int)
	 */
	@Override
	protected final void mouseDown(Point where, int button, int modifiers, int count) {
		adjustCursor(where);
		if (button == 1) {
			// Hits are tested in this order: left handle, right handle, the bar, and otherwise a
			// drag-scroll of the timeline.
			if (isOverLeftCaliper(where.x, where.y)) {
				mTracker = new CaliperEdgeTracker(this, this, true);
			} else if (isOverRightCaliper(where.x, where.y)) {
				mTracker = new CaliperEdgeTracker(this, this, false);
			} else if (isOverCaliperBar(where.x, where.y)) {
				mTracker = new CaliperTracker(this, this, where.x);
			} else {
				mTracker = new ChartDragScrollTracker(this, where.x, where.y);
			}
		} else if (button == 3) {
			TimelineContextMenu.showContextMenu(mContent, toDisplay(where.x, where.y));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#mouseDrag(org.eclipse.swt.graphics.Point, int)
	 */
	@Override
	protected final void mouseDrag(Point where, int mask) {
		// With no tracker, a drag behaves like a plain mouse move.
		if (mTracker != null) {
			setToolTip(null);
			mTracker.mouseDrag(where, mask);
			getBaseTimelineContent().updateCurrentPosition(translateToSlot(where.x));
		} else {
			mouseMove(where, mask);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#mouseExit()
	 */
	@Override
	protected final void mouseExit() {
		getBaseTimelineContent().clearPositionReadoutIfNeeded();
		setHighlightedMouseSlot(-1);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#mouseMove(org.eclipse.swt.graphics.Point, int)
	 */
	@Override
	protected final void mouseMove(Point where, int mask) {
		Rectangle r = getLocalBounds();
		long slot = translateToSlot(where.x);

		// The bookmark pop-over is offered only in the bottom TICK_HEIGHT strip, where the
		// bookmark markers are drawn.
		if (where.y >= r.y + r.height - TICK_HEIGHT) {
			showBookmarksForSlot(slot);
		} else {
			mContent.setBookmarkPopOver(null);
		}
		adjustCursor(where);
		getBaseTimelineContent().updateCurrentPosition(slot);
		setHighlightedMouseSlot(slot);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#mouseUp(org.eclipse.swt.graphics.Point, int, int, int)
	 */
	@Override
	protected final void mouseUp(Point where, int button, int mask, int count) {
		if (mTracker != null) {
			mTracker.mouseUp(where, button, mask, count);
			// The tracker lives only from mouse down to mouse up.
			mTracker = null;
		}
		adjustCursor(where);
	}

	/**
	 * Paints the ruler panel.
	 *
	 * @param gc The {@link GC} used for painting.
	 */
	@Override
	protected final void paintSelf(GC gc) {
		super.paintSelf(gc);
		drawBackground(gc);

		long slotNumberAtLeft = 0;
		long xAtLeft = getLocalBounds().x + mContent.getHandleAreaWidth() - mContent.getDividerPanel().getPosition();

		if (xAtLeft < 0) {
			slotNumberAtLeft = -xAtLeft / getSlotWidth();
			xAtLeft += slotNumberAtLeft * getSlotWidth();
		}

		// Labels must be collected before drawTimeLabels runs, because collecting them decides
		// mSkipOdd.
		List<TimeLabel> labels = collectLabels(gc, xAtLeft, slotNumberAtLeft);

		drawTimeLabels(gc, labels);
		drawCSMInfo(gc); // drawn on top of the labels
		// The drawing order sets the stacking: labels, then CSM info, then ticks, bookmarks, and
		// calipers on top.
		drawTickMarks(gc, xAtLeft, slotNumberAtLeft); // drawn over the CSM info
		drawBookmarks(gc, slotNumberAtLeft);
		drawCalipers(gc, xAtLeft, slotNumberAtLeft);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#wasAdded(com.belbelio.streamline.widget.lightweight.Block)
	 */
	@Override
	protected final void wasAdded(Block parent) {
		super.wasAdded(parent);
		final ICaptureDataProvider dataProvider = mContent.getCaptureDataProvider();
		dataProvider.getScales().addListener(this);
		dataProvider.getCalipers().addListener(this);

		final BlockRoot root = getRoot();

		root.addKeyHandler(() -> zoomOut(), '-', '_');
		root.addKeyHandler(() -> zoomIn(), '+', '=');
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.streamline.widget.lightweight.Block#wasRemoved(com.belbelio.streamline.widget.lightweight.Block)
	 */
	@Override
	protected final void wasRemoved(Block parent) {
		super.wasRemoved(parent);
		final ICaptureDataProvider dataProvider = mContent.getCaptureDataProvider();
		dataProvider.getScales().removeListener(this);
		dataProvider.getCalipers().removeListener(this);
	}

	/**
	 * Adds a time label on the ruler panel.
	 *
	 * @param gc The {@link GC} value used for drawing.
	 * @param index The index of the label within the timeline.
	 * @param x The horizontal coordinate of the label on the panel.
	 * @return The newly added {@link TimeLabel} value.
	 */
	private final TimeLabel addTimeLabel(GC gc, long index, long x) {
		TimeLabel timeLabel = new TimeLabel(gc, index, x, getScale(), getTimeUnit());

		// After the first label whose text starts within TEXT_PADDING of the previous label's
		// right edge, mSkipOdd stays set for this paint. mLastTextRight is no longer updated, and
		// drawTimeLabels then hides every label whose isOdd() is true.
		if (!mSkipOdd) {
			if (timeLabel.getTextLeft() < mLastTextRight + TEXT_PADDING) {
				mSkipOdd = true;
			} else {
				mLastTextRight = timeLabel.getTextRight();
			}
		}
		return timeLabel;
	}

	/**
	 * Displays the appropriate cursor given the specified location.
	 *
	 * @param where The current mouse location.
	 */
	private final void adjustCursor(Point where) {
		int cursorID = SWT.CURSOR_ARROW;
		Cursor cursor = null;

		if (isOverLeftCaliper(where.x, where.y)) {
			cursorID = SWT.CURSOR_SIZEWE;
		} else if (isOverRightCaliper(where.x, where.y)) {
			cursorID = SWT.CURSOR_SIZEWE;
		} else if (isOverCaliperBar(where.x, where.y)) {
			cursor = StreamlinePlugin.getOpenHandCursor();
		}
		if (cursor == null) {
			cursor = getDisplay().getSystemCursor(cursorID);
		}
		setCursor(cursor);
	}

	/**
	 * Auto-scroll the timeline for the specified amount.
	 *
	 * @param scroll The amount to scroll the timeline view by, in pixels.
	 */
	private final void autoScroll(final int scroll) {
		// The flag is cleared first, and the live cursor position is re-checked. A step is dropped
		// if the cursor has left the margin since it was scheduled.
		mAutoScrollPending = false;

		final int x = fromDisplay(getDisplay().getCursorLocation()).x;

		if ((scroll < 0 && isOverAutoScrollLeft(x)) || (scroll > 0 && isOverAutoScrollRight(x))) {
			mContent.getDividerPanel().setPosition(mContent.getDividerPanel().getPosition() + scroll);
			if (mTracker != null) {
				// Replaying the drag at the unchanged cursor x lets the active tracker follow the
				// content that scrolled under it.
				mTracker.mouseDrag(new Point(x, 0), 0);
			}
		}
	}

	/**
	 * Collects all the labels which will be displayed on the ruler panel.
	 *
	 * @param gc The {@link GC} value used for drawing.
	 * @param xAtLeft
	 *            The horizontal coordinate of the slot position at the left.
	 * @param slotNumberAtLeft The slot position at the left.
	 * @return A {@link List} of {@link TimeLabel} values; <code>NEVER null</code>.
	 */
	private final List<TimeLabel> collectLabels(GC gc, long xAtLeft, long slotNumberAtLeft) {
		Rectangle r = getLocalBounds();
		int right = r.x + r.width - 1;

		// Overlap tracking restarts on every paint. -1000 keeps the first label from ever counting
		// as an overlap.
		mSkipOdd = false;
		mLastTextRight = -1000;

		List<TimeLabel> labels = new ArrayList<>();
		long x = xAtLeft;
		int slotWidth = getSlotWidth();
		long slot = slotNumberAtLeft;

		while (x <= right) {
			if (slot % 10 == 0) {
				// An extra label one decade before the first visible one is added so its text can
				// still show partly at the left edge. slot >= 10 keeps that index from going
				// negative.
				if (slot >= 10 && labels.isEmpty()) {
					labels.add(addTimeLabel(gc, slot - 10, x - 10 * slotWidth));
				}
				labels.add(addTimeLabel(gc, slot, x));
			}
			x += slotWidth;
			++slot;
		}

		int count = labels.size();

		if (count > 0) {
			TimeLabel timeLabel = labels.get(count - 1);

			// An extra label one decade past the last one is added so text reaching in from beyond
			// the right edge is still drawn.
			labels.add(addTimeLabel(gc, timeLabel.getIndex() + 10, timeLabel.getX() + 10 * slotWidth));
		}
		return labels;
	}

	/**
	 * Draws the ruler panel background.
	 *
	 * @param gc The {@link GC} used for painting.
	 */
	private final void drawBackground(GC gc) {
		Rectangle r = getLocalBounds();
		int bottom = r.y + r.height - 1;
		int antialias = gc.getAntialias();

		gc.setAntialias(SWT.OFF);
		gc.setBackground(Colors.getWidgetBackground());
		gc.fillRectangle(r);
		if (mHighlightedMouseSlot >= 0) {
			long x = translateFromSlot(mHighlightedMouseSlot);
			// The highlight is drawn when any part of the slot is visible. It starts at x + 1 so
			// the tick line at x stays visible.
			if (x > r.x - getSlotWidth() && x < r.x + r.width) {
				gc.setBackground(Colors.darken(Colors.getWidgetBackground(), 10));
				gc.fillRectangle((int) x + 1, r.y, getSlotWidth() - 1, r.height);
			}
		}
		gc.setForeground(Colors.getWidgetNormalShadow());
		gc.drawLine(r.x, bottom, r.x + r.width - 1, bottom);
		gc.setAntialias(antialias);
	}

	/**
	 * Draws the bookmarks on the ruler panel as small colored rectangles near the bottom edge.
	 *
	 * @param gc The {@link GC} used for painting.
	 * @param slotNumberAtLeft The slot number at left of the panel.
	 */
	private final void drawBookmarks(GC gc, long slotNumberAtLeft) {
		final ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		List<Bookmark> bookmarks = cdp.getBookmarks();
		int count = bookmarks.size();

		if (count > 0) {
			int antialias = gc.getAntialias();
			gc.setAntialias(SWT.OFF);

			Rectangle r = getLocalBounds();
			int right = r.x + r.width;
			int top = r.y + r.height - TICK_HEIGHT;
			@NonNull
			ZoomLevel zoomLevel = cdp.getScales().getZoomLevel();
			int pos = ITimeStampedData.binarySearch(bookmarks, Position.scale(slotNumberAtLeft, zoomLevel,
					Scales.ONE_NANOSECOND_ZOOM_LEVEL));
			long slot;
			long lastSlot = -1;
			Bookmark bookmark;
			long x;
			int xx;
			int slotWidth;
			RGB rgb;

			if (pos < 0) {
				pos = -pos - 1;
			}
			while (pos < count) {
				bookmark = bookmarks.get(pos++);
				slot = Position.scale(bookmark.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
				slotWidth = getSlotWidth();
				// Several bookmarks in one slot share a single marker, drawn from the first of
				// them.
				if (slot == lastSlot) {
					continue;
				}
				lastSlot = slot;
				x = translateFromSlot(slot);
				// The bookmarks are sorted, so the first one past the right edge ends the loop.
				if (x >= right) {
					break;
				}
				xx = (int) (x + 1);
				gc.setBackground(Colors.getDarkGray());
				// A dark gray box spans the slot, and the bookmark colour is filled inside it,
				// inset by one pixel. A title adds a contrasting two-pixel stripe.
				gc.fillRectangle(xx++, top, slotWidth - 1, TICK_HEIGHT);
				rgb = bookmark.getRGB();
				gc.setBackground(Colors.create(rgb));
				gc.fillRectangle(xx, top + 1, slotWidth - 3, TICK_HEIGHT - 1);
				if (!bookmark.getTitle().isEmpty()) { // now draw an embossment to signal the embedded note
					gc.setBackground(RGBUtils.isDark(rgb) ? Colors.getWhite() : Colors.getBlack());
					gc.fillRectangle(xx, top + 2, slotWidth - 3, 2);
				}
			}
			gc.setAntialias(antialias);
		}
	}

	/**
	 * Draws the calipers, if they are visible on the displayed view.
	 *
	 * @param gc The {@link GC} used for painting.
	 * @param xAtLeft The horizontal coordinate of the time slot position at left of the panel.
	 * @param slotNumberAtLeft The time slot number at left of the panel.
	 */
	private final void drawCalipers(GC gc, long xAtLeft, long slotNumberAtLeft) {
		Calipers calipers = mContent.getCaptureDataProvider().getCalipers();
		Rectangle r = getLocalBounds();
		int top = r.y;
		int antialias = gc.getAntialias();

		gc.setAntialias(SWT.OFF);

		Image image = StreamlinePlugin.getImage("CaliperLeft.png"); /*$NON-NLS-1$ */
		Rectangle leftImgBounds = image.getBounds();
		// Each caliper image is centred on the left edge of its slot.
		long left = xAtLeft + (calipers.getLeft() - slotNumberAtLeft) * getSlotWidth() - leftImgBounds.width / 2;

		if (left + leftImgBounds.width >= r.x && left < r.x + r.width) {
			gc.drawImage(image, (int) left, top);
		}
		image = StreamlinePlugin.getImage("CaliperRight.png"); /*$NON-NLS-1$ */
		Rectangle rightImgBounds = image.getBounds();
		long right = xAtLeft + (calipers.getRight() - slotNumberAtLeft) * getSlotWidth() - rightImgBounds.width / 2;

		if (right + rightImgBounds.width >= r.x && right < r.x + r.width) {
			gc.drawImage(image, (int) right, top);
		}
		// The middle bar runs from the right edge of the left image to the left edge of the right
		// image. It is clamped to the panel and stretched from the image.
		left += leftImgBounds.width;
		if (left < right) {
			image = StreamlinePlugin.getImage("CaliperMiddle.png"); /*$NON-NLS-1$ */
			Rectangle imgBounds = image.getBounds();
			if (left < r.x) {
				left = r.x;
			}
			if (right > r.x + r.width) {
				right = r.x + r.width;
			}
			Rectangle fillArea = new Rectangle((int) left, top, (int) (right - left), imgBounds.height);
			fillArea.intersect(r);
			if (!fillArea.isEmpty()) {
				gc.drawImage(image, 0, 0, imgBounds.width, imgBounds.height, fillArea.x, fillArea.y, fillArea.width,
						fillArea.height);
			}
		}
		gc.setAntialias(antialias);
	}

	/**
	 * Draws rounded rectangle information for the Cross-Section Marker used by the corresponding display view.
	 *
	 * @param gc The {@link GC} used for painting.
	 */
	private final void drawCSMInfo(GC gc) {
		CrossSectionHandlePanel csmPanel = mContent.getCrossSectionHandlePanel();

		if (csmPanel.needsExternalText()) {
			gc.setFont(Fonts.getSmall());
			String text = csmPanel.getCSMText();

			TextDrawingState drawingState = new TextDrawingState(gc);
			Point textSize = gc.stringExtent(text);

			drawingState.restore();
			int width = textSize.x + H_MARGIN * 2;
			// The box is centred under the middle of the CSM, then pushed inside the panel. When
			// the box is wider than the panel, the right-edge shift wins and the box starts left
			// of r.x.
			long xx = csmPanel.getMiddleLeft() + (csmPanel.getMiddleWidth() - width) / 2;
			Rectangle r = getLocalBounds();

			if (xx < r.x) {
				xx = r.x;
			}
			if (xx + width > r.x + r.width) {
				xx -= (xx + width) - (r.x + r.width);
			}

			int x = (int) xx;
			int caliperHeight = StreamlinePlugin.getImage("CaliperLeft.png").getBounds().height; //$NON-NLS-1$
			int height = r.height - (caliperHeight - TOP_MARGIN);
			int y = r.y + r.height - height;
			int antialias = gc.getAntialias();

			gc.setAntialias(SWT.ON);
			gc.setBackground(CSM_BACKGROUND);
			// Adding RADIUS to the height pushes the bottom corners below the panel, so only the
			// top corners show rounded.
			gc.fillRoundRectangle(x, y, width, height + RADIUS, RADIUS, RADIUS);
			gc.setForeground(Colors.getBlack());
			// The outline is drawn at alpha 64, and alpha is reset to 255 before the text so the
			// text is opaque.
			gc.setAlpha(64);
			gc.drawRoundRectangle(x, y, width - 1, height + RADIUS, RADIUS, RADIUS);
			gc.setAntialias(antialias);
			gc.setAlpha(255);
			TextDrawing.drawString(gc, text, x + H_MARGIN, y + TOP_MARGIN);
		}
	}

	/**
	 * Draws the slot tick marks on the ruler panel.
	 *
	 * @param gc The {@link GC} used for painting.
	 * @param xAtLeft The horizontal coordinate of the time slot position at left of the panel.
	 * @param slotNumberAtLeft The time slot number at left of the panel.
	 */
	private final void drawTickMarks(GC gc, long xAtLeft, long slotNumberAtLeft) {
		Rectangle r = getLocalBounds();
		int right = r.x + r.width - 1;
		int bottom = r.y + r.height - 1;
		int antialias = gc.getAntialias();

		gc.setAntialias(SWT.OFF);
		gc.setForeground(Colors.getWidgetForeground());
		mSkipOdd = false;
		mLastTextRight = -1000;

		int x = (int) xAtLeft;
		int slotWidth = getSlotWidth();
		long slot = slotNumberAtLeft;

		while (x <= right) {
			// Every tenth slot gets a full-height tick, lining up with the labels that
			// collectLabels places every ten slots.
			gc.drawLine(x, bottom - (slot % 10 == 0 ? TICK_HEIGHT : SHORT_TICK_HEIGHT), x, bottom);
			x += slotWidth;
			++slot;
		}
		gc.setAntialias(antialias);
	}

	/**
	 * Paints the labels on the panel.
	 *
	 * @param gc The {@link GC} used for painting.
	 * @param labels The labels to draw
	 */
	private final void drawTimeLabels(GC gc, List<TimeLabel> labels) {
		int top = getLocalBounds().y + StreamlinePlugin.getImage("CaliperLeft.png").getBounds().height; //$NON-NLS-1$

		for (TimeLabel lbl : labels) {
			if (mSkipOdd && lbl.isOdd()) {
				continue;
			}
			lbl.draw(gc, top);
		}
	}

	/**
	 * Checks whether the specified position is over the "auto-scroll left" margin.
	 *
	 * @param x The current mouse position.
	 * @return <code>true</code> if the specified position is over the "auto-scroll left" margin, <code>false</code>
	 *         otherwise.
	 */
	private final boolean isOverAutoScrollLeft(final int x) {
		Rectangle r = getLocalBounds();

		// The left auto-scroll margin covers the handle area plus one slot width.
		if (x < r.x + mContent.getHandleAreaWidth() + getSlotWidth()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the specified position is over the "auto-scroll right" margin.
	 *
	 * @param x The current mouse position.
	 * @return <code>true</code> if the specified position is over the "auto-scroll right" margin, <code>false</code>
	 *         otherwise.
	 */
	private final boolean isOverAutoScrollRight(final int x) {
		Rectangle r = getLocalBounds();

		// The right auto-scroll margin is as wide as the right caliper image.
		if (x > r.x + r.width - StreamlinePlugin.getImage("CaliperRight.png").getBounds().width) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the specified mouse position is over the middle caliper bar between the outer edges of the two
	 * caliper handles.
	 *
	 * @param x The current mouse position.
	 * @param y The current mouse position.
	 * @return <code>true</code> if the specified mouse position is over the middle caliper bar, <code>false</code>
	 *         otherwise.
	 */
	private final boolean isOverCaliperBar(int x, int y) {
		Rectangle r = getLocalBounds();
		Rectangle leftImgBounds = StreamlinePlugin.getImage("CaliperLeft.png").getBounds();

		// Caliper hits count only in the top row, where the caliper images are drawn.
		if (y < r.y + leftImgBounds.height) {
			long slotNumberAtLeft = 0;
			long xAtLeft = r.x + mContent.getHandleAreaWidth() - mContent.getDividerPanel().getPosition();

			if (xAtLeft < 0) {
				slotNumberAtLeft = -xAtLeft / getSlotWidth();
				xAtLeft += slotNumberAtLeft * getSlotWidth();
			}

			Calipers calipers = mContent.getCaptureDataProvider().getCalipers();
			long left = xAtLeft + (calipers.getLeft() - slotNumberAtLeft) * getSlotWidth() - leftImgBounds.width / 2;

			// The bar hit area lies between the right edge of the left image and the left edge of
			// the right image, matching what drawCalipers paints.
			if (x >= left + leftImgBounds.width) {
				leftImgBounds = StreamlinePlugin.getImage("CaliperRight.png").getBounds();
				if (x < xAtLeft + (calipers.getRight() - slotNumberAtLeft) * getSlotWidth() - leftImgBounds.width / 2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the specified position is over the left caliper.
	 *
	 * @param x The current mouse position.
	 * @param y The current mouse position.
	 * @return <code>true</code> if the specified position is over the left caliper, <code>false</code> otherwise.
	 */
	private final boolean isOverLeftCaliper(int x, int y) {
		Rectangle r = getLocalBounds();
		Rectangle leftImgBounds = StreamlinePlugin.getImage("CaliperLeft.png").getBounds();

		if (y < r.y + leftImgBounds.height) {
			long slotNumberAtLeft = 0;
			long xAtLeft = r.x + mContent.getHandleAreaWidth() - mContent.getDividerPanel().getPosition();

			if (xAtLeft < 0) {
				slotNumberAtLeft = -xAtLeft / getSlotWidth();
				xAtLeft += slotNumberAtLeft * getSlotWidth();
			}

			Calipers calipers = mContent.getCaptureDataProvider().getCalipers();
			long left = xAtLeft + (calipers.getLeft() - slotNumberAtLeft) * getSlotWidth() - leftImgBounds.width / 2;

			if (x >= left && x < left + leftImgBounds.width) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the specified mouse position is over the right caliper.
	 *
	 * @param x The current mouse position.
	 * @param y The current mouse position.
	 * @return <code>true</code> if the specified mouse position is over the right caliper, <code>false</code> otherwise.
	 */
	private final boolean isOverRightCaliper(int x, int y) {
		Rectangle r = getLocalBounds();
		Rectangle leftImgBounds = StreamlinePlugin.getImage("CaliperRight.png").getBounds();

		if (y < r.y + leftImgBounds.height) {
			long slotNumberAtLeft = 0;
			long xAtLeft = r.x + mContent.getHandleAreaWidth() - mContent.getDividerPanel().getPosition();

			if (xAtLeft < 0) {
				slotNumberAtLeft = -xAtLeft / getSlotWidth();
				xAtLeft += slotNumberAtLeft * getSlotWidth();
			}

			Calipers calipers = mContent.getCaptureDataProvider().getCalipers();
			long left = xAtLeft + (calipers.getRight() - slotNumberAtLeft) * getSlotWidth() - leftImgBounds.width / 2;

			if (x >= left && x < left + leftImgBounds.width) {
				return true;
			}
		}
		return false;
	}
}
