/*
 * A horizontal strip beside the timeline's handle area that holds the timeline's horizontal scroll
 * bar and keeps its maximum, thumb and value in step with the capture data received and, while
 * capturing, the time elapsed. Panning, scale changes, the autoscroll sentinel and the Alt-arrow
 * key handlers all go through setPosition. Both setPosition and user scrolling end in
 * notifyOfTimelinePositionChange, which records mLastPosition and calls the listeners from a
 * snapshot. Listeners are added and removed under the object lock. A grip at the left edge
 * repositions the divider by dragging or double-clicking.
 */
package com.belbelio.streamline.editortabs.timeline.common.divider;

import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.charts.IHandleAreaListener;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.ZoomCentering;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockRoot;
import com.belbelio.streamline.widget.lightweight.BlockScrollBar;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DividerPanel extends Block
		implements BlockScrollBar.IBlockScrollListener, IHandleAreaListener, IScaleListener, IBlockLayout {

	/**
	 * Sentinel position that requests a scroll to the end only when the view is already near the end.
	 */
	private static final int AUTOSCROLL_TO_END = Integer.MAX_VALUE - 1;
	/**
	 * Number of slots kept ahead of the last received bin when computing the scroll range, and
	 * also the number of slots one scroll bar increment covers.
	 */
	private static final int MAX_AHEAD = 5;

	/**
	 * Grip geometry in pixels: GRIP_MARGIN insets the grip from the left edge and also sets how
	 * far the white lines are drawn back up from the black ones.
	 */
	private static final int GRIP_MARGIN = 5;
	private static final int GRIP_WIDTH = 16;
	private static final int GRIP_SIZE = 8;

	private BaseTimelineContent mTimelineContent;

	private List<ITimelinePositionListener> mListeners = new ArrayList<>();

	private BlockScrollBar mScrollBar;
	private DragTracker mTracker;
	/**
	 * Wall-clock start time in milliseconds; setPosition moves it forward so that elapsed time
	 * does not run ahead of the received data.
	 */
	private long mCaptureStarted;
	private long mLastPosition;
	/**
	 * Once set, the scroll range comes from the bin count alone instead of elapsed time.
	 */
	private boolean mCaptureEnded;

	public DividerPanel(BaseTimelineContent content) {
		setBackgroundColor(Colors.darken(Colors.getWidgetBackground(), 5));
		mTimelineContent = content;
		mScrollBar = new BlockScrollBar(true /* horizontal */, getBackgroundColor());
		mScrollBar.setIncrement(mTimelineContent.getSlotWidth() * MAX_AHEAD);
		mScrollBar.addScrollListener(this);
		add(mScrollBar);
		mCaptureStarted = System.currentTimeMillis();
		setLayout(this);
	}

	/**
	 * <p>
	 * Returns the amount of slop the timeline should use when {@link #autoScrollToEndIfNeeded() automatically scrolling
	 * to the end} of the data.
	 * 
	 * @return the amount of slop the timeline should use when automatically scrolling to the end of the data
	 */
	public int getAutoscrollSlop() {
		// For example, a slot width of 8 gives a slop of 80 pixels.
		return 10 * mTimelineContent.getSlotWidth();
	}

	public final synchronized void addPositionListener(ITimelinePositionListener listener) {
		mListeners.add(listener);
	}

	/**
	 * If it is necessary to do so because we are within a particular distance of the end of the data, then
	 * automatically scrolls to the end.
	 * 
	 * @return {@code true} if the position changed, {@code false} otherwise
	 * @see #getAutoscrollSlop()
	 */
	public final boolean autoScrollToEndIfNeeded() {
		return setPosition(AUTOSCROLL_TO_END);
	}

	public final void drawBackground(GC gc) {
		Rectangle bounds = getLocalBounds();
		int savedAA = gc.getAntialias();
		gc.setAntialias(SWT.OFF);

		int left = bounds.x;
		int right = left + bounds.width - 1;

		int bottom = bounds.y + bounds.height - 1;

		gc.setForeground(Colors.getWidgetNormalShadow());
		gc.drawLine(left, bounds.y, right, bounds.y);
		gc.drawLine(left, bottom, right, bottom);

		gc.setAntialias(savedAA);
	}

	public long getLastPosition() {
		return mLastPosition;
	}

	@Override
	public final Point getMinimumSize(Block target, int widthHint, int heightHint) {
		return getPreferredSize(target, widthHint, heightHint);
	}

	public final long getPosition() {
		return mScrollBar.getValue();
	}

	@Override
	public final Point getPreferredSize(Block target, int widthHint, int heightHint) {
		Point size = mScrollBar.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT);
		size.x += getTimelineContent().getHandleAreaWidth();
		return size;
	}

	public final BlockScrollBar getScrollBar() {
		return mScrollBar;
	}

	public final BaseTimelineContent getTimelineContent() {
		return mTimelineContent;
	}

	@Override
	public final void handleAreaWidthChanged() {
		layout();
	}

	/**
	 * Returns {@code true} if the current position is within the {@link #getAutoscrollSlop() range that allows for
	 * auto-scrolling to fit at the end of data}, {@code false} otherwise.
	 * 
	 * @return {@code true} if the current position is within the allowable range for auto-scrolling to fit at the end of
	 *         data, {@code false} otherwise
	 */
	public final boolean isWithinAutoScrollAtEndRange() {
		// For example, with maximum 1000, thumb 300 and slop 80, this is true once the position
		// reaches 620.
		return getPosition() >= (mScrollBar.getMaximum() - mScrollBar.getThumb() - getAutoscrollSlop()) ? true : false;
	}

	@Override
	public final void layout(Block target) {
		Rectangle bounds = getLocalBounds();
		int handleWidth = getTimelineContent().getHandleAreaWidth() - 1;
		// The scroll bar starts one pixel inside the handle area's right edge and fills the rest
		// of the width.
		mScrollBar.setBounds(bounds.x + handleWidth, bounds.y, bounds.width - handleWidth, bounds.height);
	}

	public final void pan(boolean left, boolean fast) {
		// Moves one slot per step and ten when fast; for example, with a slot width of 8, fast
		// left gives -80.
		int amount = mTimelineContent.getSlotWidth();
		if (left)
			amount = -amount;
		if (fast)
			amount *= 10;
		setPosition(getPosition() + amount);
	}

	public final synchronized void removePositionListener(ITimelinePositionListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public final void scaleChanged(Scales scales) {
		// Reapplying the current position recomputes the maximum and thumb for the new zoom level.
		setPosition(getPosition());
	}

	@Override
	public final void scrollBarWasAdjusted(BlockScrollBar scrollBar, boolean adjustedByUser) {
		notifyOfTimelinePositionChange();
		// Only user drags switch zoom centering to VIEW, so programmatic scrolls leave the
		// centering mode alone.
		if (adjustedByUser)
			mTimelineContent.getCaptureDataProvider().getCrossSectionMarker().setZoomCentering(ZoomCentering.VIEW);
	}

	public final void setCaptureEnded() {
		mCaptureEnded = true;
	}

	/**
	 * Recomputes the range from the data, then applies the position. It returns true, after
	 * notifying listeners, only if the scroll bar value changed. Without a capture data provider
	 * it does nothing and returns false.
	 */
	public final boolean setPosition(long position) {

		final ICaptureDataProvider cdp = mTimelineContent.getCaptureDataProvider();
		if (cdp != null) {
			long current = getPosition();

			// The thumb is the visible chart width minus the handle area, never below 1.
			long thumb = Math.max(
					mTimelineContent.getChartsPanel().getViewPortBounds().width - mTimelineContent.getHandleAreaWidth(),
					1);

			Scales scales = cdp.getScales();
			@NonNull
			ZoomLevel zoomLevel = scales.getZoomLevel();

			int numberOfBins = cdp.getLastBinCount();

			long timeRange;
			if (mCaptureEnded)
				timeRange = numberOfBins + MAX_AHEAD;
			else {
				// While live, the elapsed milliseconds are converted into bins at the current zoom
				// level, and the result is never less than the bins already received.
				timeRange = Position.scale(System.currentTimeMillis() - mCaptureStarted,
						Scales.ONE_MILLISECOND_ZOOM_LEVEL, zoomLevel);
				if (timeRange < numberOfBins)
					timeRange = numberOfBins;

				// After capture has started, we maintain the MAX_AHEAD
				// blocked range ahead. Some additional fudge here. The arbitrary
				// +2 here is so that we stay ahead of the received data so that
				// we don't oscillate on/off the end of scrollbar, causing it to
				// jiggle.
				long delta = timeRange - (numberOfBins + MAX_AHEAD);
				// For example, with 100 bins and MAX_AHEAD 5, a time range of 110 gives delta 5,
				// then 7. The range becomes 103, and the start time moves forward by 7 bins' worth
				// of milliseconds, so later calls measure correspondingly less elapsed time.
				if (delta > 0) {
					delta += 2;
					timeRange -= delta;
					mCaptureStarted += Position.scale(delta, zoomLevel, Scales.ONE_MILLISECOND_ZOOM_LEVEL);
				}
			}

			// While the user drags the thumb, the maximum stays frozen; otherwise it is, for
			// example, (103 + 5) * 8 = 864.
			long max = mScrollBar.isTracking() ? mScrollBar.getMaximum()
					: (timeRange + MAX_AHEAD) * mTimelineContent.getSlotWidth();
			// Integer.MAX_VALUE always jumps to the end. The sentinel jumps there only when the
			// old maximum and thumb place the view near the end; otherwise the current position is
			// kept. If everything fits within the thumb, the position is 0.
			if (max > thumb) {
				long range = max - thumb;
				if (position == AUTOSCROLL_TO_END)
					position = (isWithinAutoScrollAtEndRange() ? range : current);
				else if (position == Integer.MAX_VALUE)
					position = range;
			}
			else
				position = 0;

			// The 300 extra is added after the end position is chosen, so the chosen end value
			// does not include it.
			if (!mTimelineContent.getCaptureDataProvider().isLive())
				max += 300;

			mScrollBar.setMaximum(max);
			mScrollBar.setThumb(thumb);
			mScrollBar.setValue(position);

			// Compares against the value the scroll bar actually holds after setValue, not the
			// requested position.
			if (current != mScrollBar.getValue()) {
				notifyOfTimelinePositionChange();
				return true;
			}
		}

		return false;
	}

	@Override
	protected final void mouseDown(Point where, int button, int stateMask, int count) {
		adjustCursor(where);
		// A left press on the grip resets the divider on a double click, or otherwise starts a
		// tracker that receives the following drag and release events.
		if (button == 1 && isOverRepositionGrip(where.x, where.y)) {
			if (count == 2)
				mTimelineContent.setDividerPosition(-1);
			else
				mTracker = new RepositionTracker(this, this, where.y);
		}
	}

	@Override
	protected final void mouseDrag(Point where, int button, int stateMask) {
		if (mTracker != null)
			mTracker.mouseDrag(where, stateMask);
		else {
			mTimelineContent.setBookmarkPopOver(null);
			adjustCursor(where);
		}
	}

	@Override
	protected final void mouseMove(Point where, int stateMask) {
		mTimelineContent.setBookmarkPopOver(null);
		adjustCursor(where);
	}

	@Override
	protected void mouseUp(Point where, int button, int stateMask, int count) {
		if (mTracker != null) {
			mTracker.mouseUp(where, button, stateMask, count);
			// The tracker is dropped on release so later drags fall back to cursor handling.
			mTracker = null;
		}

		adjustCursor(where);
	}

	@Override
	protected final void paintSelf(GC gc) {
		super.paintSelf(gc);
		drawBackground(gc);
		drawRepositionGrip(gc);
	}

	@Override
	protected final void wasAdded(Block parent) {
		super.wasAdded(parent);
		mTimelineContent.getCaptureDataProvider().getScales().addListener(this);
		BlockRoot root = getRoot();
		// Alt+arrow pans one slot; adding Shift pans ten.
		root.addKeyCodeHandler(() -> pan(true, false), SWT.ARROW_LEFT, SWT.ALT);
		root.addKeyCodeHandler(() -> pan(true, true), SWT.ARROW_LEFT, SWT.ALT | SWT.SHIFT);
		root.addKeyCodeHandler(() -> pan(false, false), SWT.ARROW_RIGHT, SWT.ALT);
		root.addKeyCodeHandler(() -> pan(false, true), SWT.ARROW_RIGHT, SWT.ALT | SWT.SHIFT);
	}

	@Override
	protected final void wasRemoved(Block parent) {
		super.wasRemoved(parent);
		mTimelineContent.getCaptureDataProvider().getScales().removeListener(this);
	}

	private final void adjustCursor(Point where) {
		setCursor(getDisplay().getSystemCursor(isOverRepositionGrip(where.x, where.y) ? SWT.CURSOR_SIZENS : SWT.NONE));
	}

	/**
	 * Draws three black lines at 64/255 alpha, 3 px apart at y, y+3 and y+6. Stepping back by
	 * GRIP_MARGIN then places the three white lines at y+1, y+4 and y+7, one pixel below each
	 * black line.
	 */
	private final void drawRepositionGrip(GC gc) {
		Rectangle bounds = getRepositionGripHitArea();
		int savedAA = gc.getAntialias();
		gc.setAntialias(SWT.OFF);

		int x = bounds.x;
		int y = bounds.y;
		int width = bounds.width;
		int right = x + width;

		gc.setForeground(Colors.getBlack());
		gc.setAlpha(64);
		gc.drawLine(x, y, right, y);
		y += 3;
		gc.drawLine(x, y, right, y);
		y += 3;
		gc.drawLine(x, y, right, y);

		gc.setForeground(Colors.getWhite());
		y -= GRIP_MARGIN;
		gc.drawLine(x, y, right, y);
		y += 3;
		gc.drawLine(x, y, right, y);
		y += 3;
		gc.drawLine(x, y, right, y);

		gc.setAlpha(255);
		gc.setAntialias(savedAA);
	}

	private final Rectangle getRepositionGripHitArea() {
		Rectangle bounds = getLocalBounds();
		bounds.width = GRIP_WIDTH;
		bounds.x += GRIP_MARGIN;
		// Centres the grip vertically; for example, a height of 20 gives an offset of (20 - 8 + 1)
		// / 2 = 6.
		bounds.y += (bounds.height - GRIP_SIZE + 1) / 2;
		bounds.height = GRIP_SIZE;
		return bounds;
	}

	private final boolean isOverRepositionGrip(int x, int y) {
		return getRepositionGripHitArea().contains(x, y);
	}

	private void notifyOfTimelinePositionChange() {
		mTimelineContent.setBookmarkPopOver(null);
		mLastPosition = getPosition();
		// Copies the list under the lock, then calls listeners outside it, so a listener can add
		// or remove listeners without disturbing this loop.
		ITimelinePositionListener[] snapshot;
		synchronized (this) {
			snapshot = mListeners.toArray(new ITimelinePositionListener[mListeners.size()]);
		}
		for (ITimelinePositionListener listener : snapshot)
			listener.timelinePositionChanged();
	}
}
