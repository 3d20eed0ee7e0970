/*
 * Draws and drives the strip that holds the cross-section marker handle above the timeline: a
 * background with the hovered slot shaded, one tick per slot, bookmark flags, and the handle
 * itself. The handle is built from a left cap image, a stretched middle image and a right cap
 * image, with the marker's start and duration as text. Slot indices and pixel x positions are
 * converted through the content's handle area width, divider position and slot width. Every hit
 * test and drawing step is recomputed from the marker's current left and right slots on each call.
 * A mouse press picks a drag tracker that lives until mouse up; dragging near either end schedules
 * delayed auto-scrolls, and arrow keys registered once the panel is added move or resize the
 * marker by one slot.
 */
package com.belbelio.streamline.editortabs.timeline.common.csm;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.TimelineContextMenu;
import com.belbelio.streamline.editortabs.timeline.common.bookmarks.IBookmarkListener;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartDragScrollTracker;
import com.belbelio.streamline.editortabs.timeline.common.charts.IChartDragScrollable;
import com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionListener;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionReporter;
import com.belbelio.streamline.editortabs.timeline.common.ruler.RulerPanel;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.text.TextDrawingState;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockRoot;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.utils.collections.ITimeStampedData;

import java.text.DecimalFormat;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class CrossSectionHandlePanel extends Block
implements IBookmarkListener, ITimelinePositionReporter, ITimelinePositionListener, IHandleAreaListener, IScaleListener,
	ICrossSectionMarkerListener, IChartDragScrollable {

	private static final double NANOS_PER_MICROSECOND = 1_000;
	private static final double NANOS_PER_MILLISECOND = 1_000_000;

	private static final double NANOS_PER_SECOND = 1_000_000_000D;

	private static final String MICROSECONDS_SUFFIX = "\u00b5s";

	private static final String MILLISECONDS_SUFFIX = "ms";

	private static final String SECONDS_SUFFIX = "s";

	/**
	 * Shows up to three fraction digits and drops trailing zeros, so 2.500 prints as "2.5".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.###"); //$NON-NLS-1$

	private BaseTimelineContent mContent;

	/**
	 * Drag handler chosen in mouseDown and cleared in mouseUp; null when no drag is in progress.
	 * autoScroll also feeds it synthetic drags.
	 */
	private DragTracker mTracker;

	/**
	 * True while an autoScroll call is scheduled, so at most one is pending at a time.
	 */
	private boolean mAutoScrollPending;

	public CrossSectionHandlePanel(BaseTimelineContent content) {
		setRemovesOtherFocus(true);

		mContent = content;
		// Bookmark updates are subscribed here for the panel's whole life; scale and marker
		// listeners are added and removed with the panel in wasAdded and wasRemoved.
		mContent.addBookmarkListener(this);
	}

	/**
	 * This and the other change callbacks only repaint, because every drawn position is recomputed
	 * from the content during paint.
	 */
	@Override
	public final void bookmarkChanged() {
		repaint();
	}

	@Override
	public final void crossSectionMarkerChanged(CrossSectionMarker csm) {
		repaint();
	}

	@Override
	public final BaseTimelineContent getBaseTimelineContent() {
		return mContent;
	}

	/*
	 * If CSM is not parked, return the left boundary in the densest scale with
	 * duration in brackets, e.g. "1,000,000 [15.343s]"
	 */
	public final @NonNull String getCSMText() {
		ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		CrossSectionMarker csm = cdp.getCrossSectionMarker();
		// A parked marker yields an empty string, which needsExternalText treats as nothing to
		// show and drawHandle draws as blank.
		if (csm.isParked()) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder buffer = new StringBuilder();
		long leftAtDensestScale = csm.getRangeLeftAtDensestScale();
		@NonNull
		ZoomLevel densestZoomLevel = csm.getDensestZoomLevel();
		buffer.append(getTimeUnit().formatBin(leftAtDensestScale, densestZoomLevel, TimeUnit.Style.SYMBOL_UNIT, false));
		buffer.append(" ["); //$NON-NLS-1$
		// The duration is right minus left in densest-scale bins, converted to nanoseconds through
		// that zoom level before scaleDuration picks a unit.
		long duration = csm.getRangeRightAtDensestScale() - leftAtDensestScale;
		long durationTime = densestZoomLevel.convertBinToNanoseconds(duration);
		String scaledDuration = scaleDuration(durationTime);
		buffer.append(scaledDuration);
		buffer.append("]"); //$NON-NLS-1$
		return buffer.toString();
	}

	public final long getMiddleLeft() {
		CrossSectionMarker csm = mContent.getCaptureDataProvider().getCrossSectionMarker();
		// Both values are the x of the centre of the marker's first and last slots.
		long left = translateFromSlot(csm.getLeft()) + getSlotWidth() / 2;
		long right = translateFromSlot(csm.getRight()) + getSlotWidth() / 2;
		// The bar is centred between the centres of the first and last slots. Math.max keeps the
		// span from going negative. Example with left = right = 10 and slot width 8: the width is 8, so the bar
		// starts at x(10) and covers exactly slot 10.
		return left + (Math.max(right - left, 0) - getMiddleWidth()) / 2;
	}

	public final long getMiddleWidth() {
		CrossSectionMarker csm = mContent.getCaptureDataProvider().getCrossSectionMarker();
		// Slots are inclusive at both ends: left 3, right 5 and slot width 8 give (1 + 5 - 3) * 8
		// = 24 pixels.
		return (1 + csm.getRight() - csm.getLeft()) * getSlotWidth();
	}

	@Override
	public final Point getMinimumSize(int widthHint, int heightHint) {
		// Width falls back to 100 when no hint is given; height is that of the middle image, so
		// the strip fits the handle exactly.
		return new Point(widthHint == SWT.DEFAULT ? 100 : widthHint,
				StreamlinePlugin.getImage("CrossSectionHandleMiddle.png").getBounds().height); //$NON-NLS-1$
	}

	@Override
	public final Point getPreferredSize(int widthHint, int heightHint) {
		return getMinimumSize(widthHint, heightHint);
	}

	private int getSlotWidth() {
		return mContent.getSlotWidth();
	}

	private @NonNull TimeUnit getTimeUnit() {
		return mContent.getCaptureDataProvider().getTimeUnit();
	}

	@Override
	public final void handleAreaWidthChanged() {
		repaint();
	}

	@Override
	public final boolean handleMouseUpWithoutDrag(Point where, int buttons, int modifiers, int scrollLines) {
		return false;
	}

	/*
	 * Whether the visible handle is too narrow to hold the CSM text, so that it
	 * has to be shown elsewhere.
	 */
	public final boolean needsExternalText() {
		Rectangle bounds = getLocalBounds();
		int right = bounds.x + bounds.width - 1;
		// A handle lying wholly outside the strip has no text to place, so no external text is
		// needed.
		if (getLeftEdge() > right || getRightEdge() < bounds.x) {
			return false;
		}
		String csmText = getCSMText();
		if (csmText.isEmpty()) {
			return false;
		}
		long middleLeft = getMiddleLeft();
		// These clamps match those in drawHandle, so the width measured here is the width the text
		// would be drawn into.
		if (middleLeft < bounds.x) {
			middleLeft = bounds.x;
		}
		long rightCapStart = getRightCapStart();
		if (rightCapStart >= right) {
			rightCapStart = right;
		}
		GC gc = FontInfo.get(Fonts.getSmall()).getMeasurementGC();
		TextDrawingState state = new TextDrawingState(gc);
		// Four extra digits of width act as a margin. Example: middleLeft 100 and rightCapStart
		// 180 leave 81 pixels, so the text moves outside once the padded extent exceeds 81.
		boolean needed = gc.stringExtent(csmText + "0000").x > rightCapStart + 1 - middleLeft; //$NON-NLS-1$
		state.restore();
		return needed;
	}

	/**
	 * Without range, the whole marker shifts one slot (plain arrows); with range, one end moves
	 * while the initial position stays fixed (Shift+arrows). The right end may reach getMax() + 1.
	 */
	public final void nudgeCrossSectionMarker(boolean leftSide, boolean range) {
		CrossSectionMarker csm = mContent.getCaptureDataProvider().getCrossSectionMarker();
		long left = csm.getLeft();
		long right = csm.getRight();
		if (range) { // range modification
			// The first ranged nudge anchors the end opposite the direction of travel: right when
			// moving left, left when moving right.
			if (csm.getSelectionStart() == null) {
				if (leftSide) {
					csm.setInitialPosition(right);
				} else {
					csm.setInitialPosition(left);
				}
			}
			Long selectionStart = csm.getSelectionStart();
			// After the optional swap, left holds the anchor and right the moving end. Example:
			// marker 5..8 anchored at 8, Shift+Left swaps to (8, 5) and calls
			// setWithInitialPosition(8, 4).
			if (selectionStart != null && selectionStart > left) {
				long tmp = left;
				left = right;
				right = tmp;
			}
			if (leftSide) {
				if (right > 0) {
					csm.setWithInitialPosition(left, right - 1);
				}
			} else if (right < csm.getMax() + 1) {
				csm.setWithInitialPosition(left, right + 1);
			}
		} // single marker modification
		else if (leftSide) {
			// Shifting left stops at slot 0; a single-slot marker already at 0 is reset instead.
			if (left > 0) {
				csm.set(left - 1, right - 1);
			} else if (left == right) {
				csm.reset();
			}
		} else if (right < csm.getMax() + 1) {
			csm.set(left + 1, right + 1);
		}
	}

	@Override
	public void repaint(int x, int y, int width, int height) {
		// Each repaint also repaints the same horizontal span of the ruler panel over its full
		// height, keeping both in step.
		super.repaint(x, y, width, height);
		RulerPanel rulerPanel = mContent.getRulerPanel();
		rulerPanel.repaint(x, 0, width, rulerPanel.getHeight());
	}

	@Override
	public final void scaleChanged(Scales scales) {
		repaint();
	}

	@Override
	public final void timelinePositionChanged() {
		repaint();
	}

	public final long translateFromSlot(long index) {
		Rectangle bounds = getLocalBounds();
		long startIndex = 0;
		// startX is the x of slot 0; when it lies left of zero it is advanced by whole slots. The
		// result always equals the original startX + index * slotWidth.
		long startX = (bounds.x + mContent.getHandleAreaWidth()) - mContent.getDividerPanel().getPosition();
		if (startX < 0) {
			startIndex = -startX / getSlotWidth();
			startX += startIndex * getSlotWidth();
		}
		return startX + (index - startIndex) * getSlotWidth();
	}

	@Override
	public final long translateToSlot(long x) {
		Rectangle bounds = getLocalBounds();
		long startIndex = 0;
		long startX = (bounds.x + mContent.getHandleAreaWidth()) - mContent.getDividerPanel().getPosition();
		if (startX < 0) {
			startIndex = -startX / getSlotWidth();
			startX += startIndex * getSlotWidth();
		}
		// Normalising startX into (-slotWidth, 0] keeps the division exact for x at or right of
		// it. Example: slot width 8, startX -20 gives startIndex 2 and startX -4; x = 3 maps to 2
		// + 7 / 8 = 2.
		return startIndex + (x - startX) / getSlotWidth();
	}

	@Override
	protected final void mouseDown(Point where, int button, int modifiers, int scrollLines) {
		adjustCursor(where.x);
		// Hit tests run left cap, right cap, then bar; a press outside the handle starts a chart
		// drag-scroll.
		if (button == 1) {
			if (isOverHandleLeft(where.x)) {
				mTracker = new HandleEdgeTracker(this, this, where.x, true);
			} else if (isOverHandleRight(where.x)) {
				mTracker = new HandleEdgeTracker(this, this, where.x, false);
			} else if (isOverHandleBar(where.x)) {
				mTracker = new HandleTracker(this, this, where.x);
			} else {
				mTracker = new ChartDragScrollTracker(this, where.x, where.y);
			}
		} else if (button == 3) {
			// Right-click opens the timeline context menu at the press point converted to display
			// coordinates.
			TimelineContextMenu.showContextMenu(mContent, toDisplay(where.x, where.y));
		}
	}

	@Override
	protected final void mouseDrag(Point where, int button, int stateMask) {
		if (mTracker != null) {
			mTracker.mouseDrag(where, stateMask);
			// While dragging, the position readout follows the cursor's slot.
			getBaseTimelineContent().updateCurrentPosition(translateToSlot(where.x));
		} else {
			// Without a tracker, such as after a right-button press, a drag is handled as a plain
			// move.
			mouseMove(where, stateMask);
		}
	}

	@Override
	protected final void mouseExit() {
		BaseTimelineContent content = getBaseTimelineContent();
		content.clearPositionReadoutIfNeeded();
		// -1 clears the ruler highlight; drawBackground only shades slots at 0 or above.
		content.getRulerPanel().setHighlightedMouseSlot(-1);
	}

	@Override
	protected final void mouseMove(Point where, int stateMask) {
		long slot = translateToSlot(where.x);
		BaseTimelineContent content = getBaseTimelineContent();
		// Bookmark details for the slot are shown only when the cursor is off every part of the
		// handle.
		if (!isOverHandleLeft(where.x) && !isOverHandleRight(where.x) && !isOverHandleBar(where.x)) {
			content.getRulerPanel().showBookmarksForSlot(slot);
		}
		adjustCursor(where.x);
		content.updateCurrentPosition(slot);
		content.getRulerPanel().setHighlightedMouseSlot(slot);
	}

	@Override
	protected final void mouseUp(Point where, int button, int modifiers, int scrollLines) {
		if (mTracker != null) {
			mTracker.mouseUp(where, button, modifiers, scrollLines);
			// Clearing the tracker makes later drags fall back to mouseMove.
			mTracker = null;
		}
		adjustCursor(where.x);
	}

	@Override
	protected final void paintSelf(GC gc) {
		// Layers paint in order, so bookmarks sit over ticks and the handle over bookmarks.
		super.paintSelf(gc);
		drawBackground(gc);
		drawTickMarks(gc);
		drawBookmarks(gc);
		drawHandle(gc);
	}

	@Override
	protected final void wasAdded(Block parent) {
		super.wasAdded(parent);
		ICaptureDataProvider dataProvider = mContent.getCaptureDataProvider();
		dataProvider.getScales().addListener(this);
		dataProvider.getCrossSectionMarker().addListener(this);
		BlockRoot root = getRoot();
		// Plain arrows shift the marker; Shift+arrows resize it through the ranged path of
		// nudgeCrossSectionMarker.
		root.addKeyCodeHandler(() -> nudgeCrossSectionMarker(true, false), SWT.ARROW_LEFT, 0);
		root.addKeyCodeHandler(() -> nudgeCrossSectionMarker(true, true), SWT.ARROW_LEFT, SWT.SHIFT);
		root.addKeyCodeHandler(() -> nudgeCrossSectionMarker(false, false), SWT.ARROW_RIGHT, 0);
		root.addKeyCodeHandler(() -> nudgeCrossSectionMarker(false, true), SWT.ARROW_RIGHT, SWT.SHIFT);
	}

	@Override
	protected final void wasRemoved(Block parent) {
		super.wasRemoved(parent);
		ICaptureDataProvider dataProvider = mContent.getCaptureDataProvider();
		dataProvider.getScales().removeListener(this);
		dataProvider.getCrossSectionMarker().removeListener(this);
	}

	private final void adjustCursor(int x) {
		// With no handle part under x, the cursor falls back to the system cursor for ID 0,
		// SWT.CURSOR_ARROW.
		int cursorID = 0;
		Cursor cursor = null;
		if (isOverHandleLeft(x)) {
			cursorID = SWT.CURSOR_SIZEWE;
		} else if (isOverHandleRight(x)) {
			cursorID = SWT.CURSOR_SIZEWE;
		} else if (isOverHandleBar(x)) {
			cursor = StreamlinePlugin.getOpenHandCursor();
		}

		if (cursor == null) {
			cursor = getDisplay().getSystemCursor(cursorID);
		}
		setCursor(cursor);
	}

	private final void autoScroll(int amount) {
		// The flag is cleared first so the next setupAutoScroll call can schedule another step;
		// this method never reschedules itself.
		mAutoScrollPending = false;

		// The cursor is read again because it may have moved during the 150 ms delay; scrolling
		// happens only if it is still in the zone for the same direction.
		int x = fromDisplay(getDisplay().getCursorLocation()).x;
		if ((amount < 0 && isOverAutoScrollLeft(x)) || (amount > 0 && isOverAutoScrollRight(x))) {
			mContent.getDividerPanel().setPosition(mContent.getDividerPanel().getPosition() + amount);
			if (mTracker != null) {
				// A synthetic drag at the current x lets the tracker move the handle along with
				// the scrolled content.
				mTracker.mouseDrag(new Point(x, 0), 0);
			}
		}
	}

	private final void drawBackground(GC gc) {
		Rectangle bounds = getLocalBounds();
		int savedAA = gc.getAntialias();
		// Antialiasing is off so fills and lines land on whole pixels; the saved mode is restored
		// at the end.
		gc.setAntialias(SWT.OFF);
		Color bg = Colors.darken(Colors.getWidgetBackground(), 10);
		gc.setBackground(bg);
		gc.fillRectangle(bounds);
		long slot = getBaseTimelineContent().getRulerPanel().getHighlightedMouseSlot();
		if (slot >= 0) {
			long x = translateFromSlot(slot);
			// The hovered slot is shaded only if its column overlaps the strip; starting at x + 1
			// with width slotWidth - 1 leaves the slot's tick line visible.
			if (x > bounds.x - getSlotWidth() && x < bounds.x + bounds.width) {
				gc.setBackground(Colors.darken(Colors.getWidgetBackground(), 20));
				gc.fillRectangle((int)x + 1, bounds.y, getSlotWidth() - 1, bounds.height);
			}
		}
		int bottom = bounds.y + bounds.height - 1;
		gc.setForeground(Colors.getWidgetNormalShadow());
		// One shadow line along the bottom row; ticks stop above it.
		gc.drawLine(bounds.x, bottom, bounds.x + bounds.width - 1, bottom);
		gc.setAntialias(savedAA);
	}

	private final void drawBookmarks(GC gc) {
		ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
		List<Bookmark> bookmarks = cdp.getBookmarks();
		int count = bookmarks.size();
		if (count > 0) {
			int savedAA = gc.getAntialias();
			gc.setAntialias(SWT.OFF);
			Rectangle bounds = getLocalBounds();
			int right = bounds.x + bounds.width;
			int top = bounds.y - 1;
			int bottom = bounds.y + bounds.height - 3;
			@NonNull
			ZoomLevel zoomLevel = cdp.getScales().getZoomLevel();
			// The binary search finds the first bookmark at or after the slot at x 0, converted to
			// nanoseconds, and relies on the list being in timestamp order.
			int pos = ITimeStampedData.binarySearch(bookmarks,
					Position.scale(translateToSlot(0), zoomLevel, Scales.ONE_NANOSECOND_ZOOM_LEVEL));
			if (pos < 0) {
				// A negative result encodes the insertion point as -(point) - 1.
				pos = -pos - 1;
			}
			long last = -1;
			while (pos < count) {
				Bookmark bookmark = bookmarks.get(pos++);
				long bi = Position.scale(bookmark.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
				// Several bookmarks in one slot draw a single flag in the colour of the first.
				if (bi == last) {
					continue;
				}
				last = bi;
				long x = translateFromSlot(bi);
				// Bookmarks are ordered, so the first one past the right edge ends the loop.
				if (x >= right) {
					break;
				}
				gc.setBackground(Colors.create(bookmark.getRGB()));
				int bLeft = (int)x + 1;
				int bRight = (int)x + getSlotWidth() - 1;
				// A flag inset one pixel within the slot, with a notch two pixels up at the middle
				// of its bottom edge.
				int[] polygon = { bLeft, top, bRight, top, bRight, bottom, bLeft + (bRight - bLeft) / 2, bottom - 2,
						bLeft, bottom };
				gc.fillPolygon(polygon);
				gc.setForeground(Colors.getDarkGray());
				gc.drawPolygon(polygon);
			}
			gc.setAntialias(savedAA);
		}
	}

	private final void drawHandle(GC gc) {
		Rectangle bounds = getLocalBounds();
		int right = bounds.x + bounds.width - 1;
		long leftEdge = getLeftEdge();
		// Nothing is drawn when the handle lies wholly outside the strip.
		if (leftEdge > right || getRightEdge() < bounds.x) {
			return;
		}
		int top = bounds.y;
		int savedAA = gc.getAntialias();
		gc.setAntialias(SWT.OFF);
		Image image = StreamlinePlugin.getImage("CrossSectionHandleLeft.png"); //$NON-NLS-1$
		Rectangle imgBounds = image.getBounds();
		// Each cap image is drawn only if any part of it overlaps the strip.
		if (leftEdge + imgBounds.width >= bounds.x && leftEdge < bounds.x + bounds.width) {
			gc.drawImage(image, (int)leftEdge, top);
		}
		long rightCapStart = getRightCapStart();
		image = StreamlinePlugin.getImage("CrossSectionHandleRight.png"); //$NON-NLS-1$
		imgBounds = image.getBounds();
		if (rightCapStart + imgBounds.width >= bounds.x && rightCapStart < bounds.x + bounds.width) {
			gc.drawImage(image, (int)rightCapStart, top);
		}
		image = StreamlinePlugin.getImage("CrossSectionHandleMiddle.png"); //$NON-NLS-1$
		imgBounds = image.getBounds();
		long middleLeft = getMiddleLeft();
		if (middleLeft < bounds.x) {
			middleLeft = bounds.x;
		}
		if (rightCapStart >= right) {
			rightCapStart = right;
		}
		// The middle image is stretched across the clamped span between the bar start and the
		// right cap, cut to the strip bounds.
		Rectangle fillArea = new Rectangle((int)middleLeft, top, (int)(rightCapStart - middleLeft), imgBounds.height);
		fillArea.intersect(bounds);
		if (!fillArea.isEmpty()) {
			gc.drawImage(image, 0, 0, imgBounds.width, imgBounds.height, fillArea.x, fillArea.y, fillArea.width,
					fillArea.height);
		}
		gc.setAntialias(savedAA);
		// Text is drawn centred inside the handle only when needsExternalText says it fits.
		if (!needsExternalText()) {
			if (rightCapStart >= right) {
				rightCapStart = right;
			}
			gc.setFont(Fonts.getSmall());
			gc.setForeground(Colors.getBlack());
			TextDrawing.drawString(gc, getCSMText(), (int)middleLeft, top, (int)(rightCapStart + 1 - middleLeft),
					imgBounds.height, SWT.CENTER, SWT.CENTER);
		}
	}

	private final void drawTickMarks(GC gc) {
		int slotWidth = getSlotWidth();

		Rectangle bounds = getLocalBounds();
		int top = bounds.y;
		int right = bounds.x + bounds.width - 1;

		int savedAA = gc.getAntialias();
		gc.setAntialias(SWT.OFF);

		long index = 0;
		// As in translateFromSlot, the start jumps past off-screen slots in one step while index
		// keeps counting true slot numbers. Example: slot width 8 and x -20 start at index 2, x
		// -4.
		long x = (bounds.x + mContent.getHandleAreaWidth()) - mContent.getDividerPanel().getPosition();
		if (x < 0) {
			index = -x / slotWidth;
			x += index * slotWidth;
		}

		// Ticks end two rows above the bottom, clear of the shadow line.
		int bottom = bounds.y + bounds.height - 2;

		Color bg = Colors.darken(Colors.getWidgetBackground(), 10);
		Color fg1 = Colors.darken(bg, 20);
		Color fg2 = Colors.darken(bg, 5);

		for (int xx = (int)x; xx <= right; xx += slotWidth, ++index) {
			// Every tenth slot, counted from slot 0, gets the darker tick.
			gc.setForeground(index % 10 != 0 ? fg2 : fg1);
			gc.drawLine(xx, top, xx, bottom);
		}

		gc.setAntialias(savedAA);
	}

	private final long getLeftEdge() {
		// The left cap sits immediately left of the bar; the right cap starts where the bar ends.
		return getMiddleLeft() - StreamlinePlugin.getImage("CrossSectionHandleLeft.png").getBounds().width; //$NON-NLS-1$
	}

	private final long getRightCapStart() {
		return getMiddleLeft() + getMiddleWidth();
	}

	private final long getRightEdge() {
		return getRightCapStart() + StreamlinePlugin.getImage("CrossSectionHandleRight.png").getBounds().width; //$NON-NLS-1$
	}

	private final boolean isOverAutoScrollLeft(int x) {
		Rectangle bounds = getLocalBounds();
		// The left zone covers the handle area plus one slot.
		if (x < bounds.x + mContent.getHandleAreaWidth() + getSlotWidth()) {
			return true;
		}
		return false;
	}

	private final boolean isOverAutoScrollRight(int x) {
		Rectangle bounds = getLocalBounds();
		// The right zone is as wide as the right cap image.
		if (x > bounds.x + bounds.width - StreamlinePlugin.getImage("CrossSectionHandleRight.png").getBounds().width) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private final boolean isOverHandleBar(int x) {
		long left = getMiddleLeft();
		// Bar, left cap and right cap use half-open ranges, so adjacent parts never both match one
		// x.
		if (x >= left && x < left + getMiddleWidth()) {
			return true;
		}
		return false;
	}

	private final boolean isOverHandleLeft(int x) {
		if (x >= getLeftEdge() && x < getMiddleLeft()) {
			return true;
		}
		return false;
	}

	private final boolean isOverHandleRight(int x) {
		if (x >= getRightCapStart() && x < getRightEdge()) {
			return true;
		}
		return false;
	}

	final void setupAutoScroll(int x) {
		if (!mAutoScrollPending) {
			int amount = 0;
			if (isOverAutoScrollLeft(x)) {
				// Each step scrolls five slots, e.g. 40 pixels at slot width 8; the sign gives the
				// direction.
				amount = -getSlotWidth() * 5;
			} else if (isOverAutoScrollRight(x)) {
				amount = getSlotWidth() * 5;
			}
			if (amount != 0) {
				mAutoScrollPending = true;
				int scroll = amount;
				// autoScroll runs on the UI thread after 150 ms.
				Task.scheduleOnUIThread(() -> autoScroll(scroll), null, 150L,
						java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Picks the largest unit the value reaches: 15,343,000,000 ns gives "15.343s", 2,500,000 ns
	 * gives "2.5ms", and 999 ns gives "0.999µs".
	 */
	private static final String scaleDuration(long duration) {
		if (duration >= NANOS_PER_SECOND) {
			return decimalFormat.format(duration / NANOS_PER_SECOND) + SECONDS_SUFFIX;
		} else if (duration >= NANOS_PER_MILLISECOND) {
			return decimalFormat.format(duration / NANOS_PER_MILLISECOND) + MILLISECONDS_SUFFIX;
		} else {
			return decimalFormat.format(duration / NANOS_PER_MICROSECOND) + MICROSECONDS_SUFFIX;
		}
	}

}
