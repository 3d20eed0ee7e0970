/*
 * Draws the header strip of a live graph container: a rounded gradient background with edge lines,
 * the title, one coloured label per named data source and, when vertical resizing is enabled, a
 * grip at the bottom. setBounds recomputes the grip width, the title rectangle, the label width
 * and the minimum height, and CTMupdated rebuilds the border paths from the bounds. A
 * primary-button press either starts a vertical resize, when it lands in the grip zone, or a drag
 * of the whole container. mouseMove then applies the resize or the drag, and mouseUp clears both
 * states and restores the scroll view. setSelected swaps the six current colour fields between a
 * grey palette and a selected palette.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * View that draws the title, series labels and resize gripper that appear on live graphs
 */
public class LiveGraphHandleView extends ViView {
	/**
	 * Unselected palette; these are the starting values of the current colour fields below.
	 */
	protected static final ViColor TOP_FILL_COLOR = new ViColor(0.62, 0.62, 0.62);
	protected static final ViColor BOTTOM_FILL_COLOR = new ViColor(0.72, 0.72, 0.72);
	protected static final ViColor LEFT_EDGE_COLOR = new ViColor(0.78, 0.78, 0.78);
	protected static final ViColor TOP_EDGE_COLOR = new ViColor(0.84, 0.84, 0.84);
	protected static final ViColor BOTTOM_INNER_EDGE_COLOR = new ViColor(0.54, 0.54, 0.54);
	protected static final ViColor BOTTOM_OUTER_EDGE_COLOR = new ViColor(0.35, 0.35, 0.35);

	/**
	 * Selected palette, copied into the current colour fields by setSelected(true).
	 */
	protected static final ViColor SELECTED_TOP_FILL_COLOR = new ViColor(0.50, 0.570, 0.620);
	protected static final ViColor SELECTED_BOTTOM_FILL_COLOR = new ViColor(0.610, 0.67, 0.780);
	protected static final ViColor SELECTED_LEFT_EDGE_COLOR = new ViColor(0.71, 0.75, 0.84);
	protected static final ViColor SELECTED_TOP_EDGE_COLOR = new ViColor(0.76, 0.80, 0.87);
	protected static final ViColor SELECTED_BOTTOM_INNER_EDGE_COLOR = new ViColor(0.4, 0.48, 0.66);
	protected static final ViColor SELECTED_BOTTOM_OUTER_EDGE_COLOR = new ViColor(0.27, 0.33, 0.48);
	private static final ViColor NON_SELECTED_SERIES_LABEL_COLOR = new ViColor(0.57, 0.57, 0.57);

	/**
	 * Used as the height of each label pill, as the arc size of its rounded ends and as padding
	 * added to the widest label text.
	 */
	private static final int LABEL_MARGIN = 14;

	/**
	 * Current colours read by draw; only setSelected reassigns them.
	 */
	protected ViColor mTopFillColor = TOP_FILL_COLOR;
	protected ViColor mBottomFillColor = BOTTOM_FILL_COLOR;
	protected ViColor mLeftEdgeColor = LEFT_EDGE_COLOR;
	protected ViColor mTopEdgeColor = TOP_EDGE_COLOR;
	protected ViColor mBottomOuterEdgeColor = BOTTOM_OUTER_EDGE_COLOR;
	protected ViColor mBottomInnerEdgeColor = BOTTOM_INNER_EDGE_COLOR;

	/**
	 * Created lazily by CTMupdated, reused through clear() afterwards and released in dispose.
	 */
	protected ViPath mBorderPath = null;
	protected ViPath mLeftPath = null;
	protected String mTitle = "";
	protected ViRect mTitleRect = new ViRect();
	protected LiveGraphCoreDisclosureControl mCoreDiclosureControl;
	protected LiveGraphContainerView mContainerView;
	protected LiveScene mScene;
	/**
	 * Press state: mMouseDownEvent is non-null only while dragging, mResizeVertically is non-null
	 * only while resizing, and mMouseDownFrame is set for either mode.
	 */
	protected ViRect mMouseDownFrame = null;
	protected ViMouseEvent mMouseDownEvent = null;
	protected ViMouseEvent mMouseEventPrevious = null;
	protected ViPoint mResizeVertically = null;
	protected boolean mSelected = false;
	protected boolean mVerticallyResizable = false;
	protected boolean mManuallyResized = false;
	protected boolean mUseSmallTitleFont = false;
	/**
	 * Set as the constructor's last step, so draw does nothing for a half-built view.
	 */
	protected boolean mReady = false;
	private double mMaxLabelWidth = 0;
	private double mMinHeight = 0.0;
	/**
	 * One third of the width; the grip is drawn and hit-tested only in the middle third.
	 */
	protected double mGripWidth = 0;

	public LiveGraphHandleView(LiveGraphContainerView liveGraphContainerView, ViRect frame, String title,
			LiveScene scene) {
		super(liveGraphContainerView);
		mScene = scene;
		// Must come before init and updateDimensions, because calculateMinHeight and
		// calculateMaxLabelWidth read mContainerView and mScene.
		setContainerView(liveGraphContainerView);
		setTitle(title);
		init(frame);
		updateDimensions();
		registerForMouseEvents();

		// The disclosure control exists only for per-core data; it sits 20 px from the right edge,
		// and setBounds keeps it there.
		if (mScene.getLiveData().isPerCore(getContainerView().getIndex())) {
			mCoreDiclosureControl = new LiveGraphCoreDisclosureControl(
					this, new ViRect(getBounds().size.width - 20, 3, 16, 16),
					0);
		}
		mReady = true;
	}

	@Override
	public void dispose() {
		if (mBorderPath != null) {
			mBorderPath.dispose();
			mBorderPath = null;
		}
		if (mLeftPath != null) {
			mLeftPath.dispose();
			mLeftPath = null;
		}
		super.dispose();
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		if (!mReady) {
			return;
		}

		double bottom = ViRect.bottom(getBounds());
		double right = ViRect.right(getBounds());
		double width = getBounds().size.width;
		double height = getBounds().size.height;

		setAntialiasing(true, gc);

		// The paths are built on first draw if no CTM update has built them yet.
		if (mBorderPath == null) {
			CTMupdated();
		}
		// Draw background
		fillPathWithGradient(mBorderPath, gc, true, mTopFillColor, mBottomFillColor);

		// Draw left side
		setForegroundColor(mLeftEdgeColor, gc);
		drawPath(mLeftPath, gc);

		// Draw top
		setBackgroundColor(mLeftEdgeColor, gc);
		// The top edge is two 1 px lines starting at x = 5, where the left arc ends, and stopping
		// 1 px short of the right edge.
		fillRectangle(new ViRect(5, 1, width - 6, 1), gc);
		setBackgroundColor(mTopEdgeColor, gc);
		fillRectangle(new ViRect(5, 0, width - 6, 1), gc);

		// Draw bottom
		setBackgroundColor(mBottomOuterEdgeColor, gc);
		fillRectangle(new ViRect(5, bottom - 1, width - 6, 1), gc);
		setBackgroundColor(mBottomInnerEdgeColor, gc);
		// This colour stays set for the right edge line, which is drawn next.
		fillRectangle(new ViRect(5, bottom - 2, width - 6, 1), gc);

		// Draw right side
		fillRectangle(new ViRect(right - 1, 1, 1, height - 1), gc);

		setAntialiasing(false, gc);

		setForegroundColor(ViColor.blackColor(), gc);

		if (!mUseSmallTitleFont) {
			setFont(Fonts.getNormal(), gc);
		} else {
			setFont(Fonts.getSmall(), gc);
		}

		drawStringInRect(gc, mTitle, mTitleRect, SWT.LEFT, true, true);

		// Draw resize handles
		if (isVerticallyResizable()) {
			// Dark grip lines
			if (!isSelected()) {
				// The grip is four 1 px lines at 6, 5, 4 and 3 px above the bottom, alternating
				// dark and light and spanning the middle third; for a width of 300 they run from x
				// = 100 to x = 200.
				setBackgroundColor(new ViColor(0.45, 0.45, 0.45), gc);
			} else {
				setBackgroundColor(mBottomInnerEdgeColor, gc);
			}
			fillRectangle(new ViRect(mGripWidth,
									ViRect.bottom(getBounds()) - 6, mGripWidth, 1), gc);
			fillRectangle(new ViRect(mGripWidth,
									ViRect.bottom(getBounds()) - 4, mGripWidth, 1), gc);

			// Light grip lines
			if (!isSelected()) {
				setBackgroundColor(new ViColor(0.75, 0.75, 0.75), gc);
			} else {
				setBackgroundColor(mTopEdgeColor, gc);
			}
			fillRectangle(new ViRect(mGripWidth,
									ViRect.bottom(getBounds()) - 5, mGripWidth, 1), gc);
			fillRectangle(new ViRect(mGripWidth,
									ViRect.bottom(getBounds()) - 3, mGripWidth, 1), gc);
		}

		// Labels are drawn last so they sit over the background and grip.
		drawLabels(gc);
	}

	/**
	 * Each named source gets a grey pill at the title's left edge, starting at y = 20 and stepping
	 * 17 px. A source with a null name is skipped without advancing y, the same layout that
	 * showTooltip hit-tests.
	 */
	private void drawLabels(GC gc) {
		int chartIndex = mContainerView.getIndex();
		int sourceCount = mScene.getLiveData().getNumberOfSources(chartIndex);

		if (sourceCount > 0) {
			setAntialiasing(true, gc);
			double x = mTitleRect.point.x;
			double y = 20;
			setFont(Fonts.getSmall(), gc);

			for (int i = 0; i < sourceCount; i++) {
				String sourceName = mScene.getLiveData().getName(mContainerView.getIndex(), i);

				if (sourceName != null) {
					// Draw label background
					setBackgroundColor(NON_SELECTED_SERIES_LABEL_COLOR, gc);
					ViPath path = new ViPath(this);
					path.moveToPoint(new ViPoint(x + 7, y));
					path.addLineToPoint(new ViPoint(x + getTotalLabelWidth(), y));
					path.addArc((float) LABEL_MARGIN, (float) LABEL_MARGIN, 90, -180, false);
					path.addLineToPoint(new ViPoint(x + 7, y + LABEL_MARGIN));
					path.addArc((float) LABEL_MARGIN, (float) LABEL_MARGIN, 270, -180, false);
					path.closePath();
					fillPath(path, gc);
					path.dispose();

					// The colour dot is drawn 3 px into the pill; the text then starts 16 px from
					// the pill's left edge.
					x += 3;

					setBackgroundColor(mScene.getLiveData().getColor(chartIndex, i), gc);
					fillOval(new ViRect(x + 1, y + 3, 8, 8), gc);
					setForegroundColor(new ViColor(0.2, 0.2, 0.2), gc);
					drawOval(new ViRect(x, y + 2, 9, 9), gc);
					x += 13;

					// Draw series name
					setForegroundColor(ViColor.whiteColor(), gc);

					// On the Mac the text is drawn 1 px higher within the pill.
					if (Platform.isMacintosh()) {
						drawStringInRect(gc, mScene.getLiveData().getName(chartIndex, i), new ViRect(x, y - 1,
								getTotalLabelWidth() - 13, 15), SWT.LEFT, true, false);
					} else {
						drawStringInRect(gc, mScene.getLiveData().getName(chartIndex, i), new ViRect(x, y,
								getTotalLabelWidth() - 13, 15), SWT.LEFT, true, false);
					}

					y += 17;
					x = mTitleRect.point.x;
				}
			}

			setAntialiasing(false, gc);
		}
	}

	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);
		setBounds(frame.clone(true, true, false, false));
	}

	@Override
	public void setBounds(ViRect bounds) {
		super.setBounds(bounds);
		// For a width of 300 this gives a grip width of 100 and a title rectangle from x = 20, 260
		// wide and 15 high.
		mGripWidth = getBounds().size.width / 3;
		mTitleRect = new ViRect(20, 2, getBounds().size.width - 40, 15);
		updateDimensions();

		if (mCoreDiclosureControl != null) {
			// The control is moved only when its computed frame differs from its current one.
			ViRect frame = new ViRect(getBounds().size.width - 20, 3, 16, 16);
			if (!mCoreDiclosureControl.getFrame().equals(frame)) {
				mCoreDiclosureControl.setFrame(frame);
			}
		}
	}

	/**
	 * Builds the outline: along the top from x = 5 to the right, down the right side, back along
	 * the bottom to x = 5, then an arc 5 wide and the full height for the left side. mLeftPath
	 * holds only that arc, so it can be stroked in the left edge colour.
	 */
	@Override
	public void CTMupdated() {
		double right = ViRect.right(getBounds());
		double bottom = ViRect.bottom(getBounds());

		if (mBorderPath == null) {
			mBorderPath = new ViPath(this);
		} else {
			mBorderPath.clear();
		}
		mBorderPath.moveToPoint(new ViPoint(5, 0));
		mBorderPath.addLineToPoint(new ViPoint(right, 0));
		mBorderPath.addLineToPoint(new ViPoint(right, bottom));
		mBorderPath.addLineToPoint(new ViPoint(5, bottom));
		mBorderPath.addArc(5, (float) getBounds().size.height, 270, -180, false);

		if (mLeftPath == null) {
			mLeftPath = new ViPath(this);
		} else {
			mLeftPath.clear();
		}
		mLeftPath.moveToPoint(new ViPoint(5, bottom));
		mLeftPath.addArc(5, (float) getBounds().size.height, 270, -180, false);
	}

	public double getTotalLabelWidth() {
		// The widest label text plus the pill padding; drawLabels uses it for pill and text
		// widths.
		return mMaxLabelWidth + LABEL_MARGIN;
	}

	private void updateDimensions() {
		setMinHeight(calculateMinHeight());
		// The label width is capped at the width minus 60; with a width of 200 and a widest label
		// of 180 this gives 140.
		mMaxLabelWidth = Math.min(calculateMaxLabelWidth(), getBounds().size.width - 60);
	}

	private double calculateMinHeight() {
		// 25 px plus 17 px per source, which matches the label layout's 20 px start and 17 px
		// step; for 3 sources this is 76.
		return 25 + 17 * mScene.getLiveData().getNumberOfSources(mContainerView.getIndex());
	}

	private double calculateMaxLabelWidth() {
		// The title, measured in the normal font, starts the maximum at its width minus 28; any
		// source name measured in the small font can raise it.
		double width = TextMeasurer.getExtent(Fonts.getNormal(), getTitle()).x - 28;

		for (int i = 0; i < mScene.getLiveData().getNumberOfSources(mContainerView.getIndex()); i++) {
			width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(),
					mScene.getLiveData().getName(mContainerView.getIndex(), i)).x);
		}

		return width;
	}

	/*
	 * ======== Event handling ========
	 */

	@Override
	public void mouseDown(ViMouseEvent event) {
		// Only the primary button starts a drag or a resize; the container is raised to the top of
		// the z-order first.
		if (event.button1()) {
			// Move to the top
			getContainerView().setZOrder(0);

			// This snapshot is the reference height for the resize and also marks a press for
			// mouseUp.
			mMouseDownFrame = getContainerView().getFrame().clone();

			// Resize container view
			if (isVerticallyResizable() && mouseCursorIntersectsVerticalResize(event.localPoint())) {
				// The scroll view is anchored on this container while it resizes; mouseUp turns
				// the stick position off again.
				mResizeVertically = event.devicePoint();
				getContainerView().getScrollView().setAnchorView(getContainerView());
				getContainerView().getScrollView().setStickPosition(true);
			} else {
				// Clipping, the dragging flag and scroll-view updates are all turned back on in
				// mouseUp.
				mContainerView.setRestrictedClipping(false);

				// Drag graph
				setMouseCursor(ToolkitPlugin.getClosedHandCursor());
				mMouseDownEvent = event;
				mMouseEventPrevious = event;
				mContainerView.setDragging(true);
				getContainerView().getScrollView().setUpdateWithSubviewChanges(false);
			}
		}
	}

	@Override
	public void mouseMove(ViMouseEvent event) {
		if (mMouseDownEvent != null) {
			// holdDistance is the grab point's offset within the header, in device units;
			// subtracting it keeps that point under the cursor while the container moves.
			double holdDistance = scaleY(mMouseDownEvent.localPoint().y);
			double y = getContainerView().getScrollView().translateScreenY(event.devicePoint().y - holdDistance);

			mMouseEventPrevious = event;
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());
			getContainerView().move(y);
		} else if (mResizeVertically != null) {
			LiveGraphContainerView container = getContainerView();
			ViRect frame = container.getFrame().clone();
			double minimumHeight = container.minimumHeight();

			// The new height is the pressed height plus the vertical movement since the press; for
			// example 120 + 30 gives 150. A result at or below the container's minimum is clamped
			// to it and clears mManuallyResized.
			frame.size.height = mMouseDownFrame.size.height + (event.devicePoint().y - mResizeVertically.y);

			if (frame.size.height > minimumHeight) {
				getContainerView().setFrame(frame);
				mManuallyResized = true;
			} else if (frame.size.height <= minimumHeight) {
				frame.size.height = minimumHeight;
				getContainerView().setFrame(frame);
				mManuallyResized = false;
			}

			// Other containers are repositioned on every resize step, with false here and true in
			// mouseUp.
			getContainerView().getCollectionController().setContainerPositions(-1, false);
			getScene().redraw();
		} else if (isVerticallyResizable() && mouseCursorIntersectsVerticalResize(event.localPoint())) {
			setMouseCursor(SWT.CURSOR_SIZENS);
		} else {
			setMouseCursor(ToolkitPlugin.getOpenHandCursor());
		}

		// Over a label that has a tooltip, the arrow cursor overrides the cursor chosen above.
		if (showTooltip(event.localPoint()))
			setMouseCursor(SWT.CURSOR_ARROW);
	}

	@Override
	public void mouseLeave(ViMouseEvent event) {
		mScene.setToolTip("");
	}

	/**
	 * Hit boxes are 80 by 14 px at the title's left edge plus 1, starting at y = 21 and stepping
	 * 17 px, and null names are skipped as in drawLabels. The scene tooltip is always set, so it
	 * is cleared when no box is hit; the method returns true only for non-empty text.
	 */
	private boolean showTooltip(ViPoint point) {
		double y = 20;
		String tooltipText = "";

		// Handle tooltip for source series
		for (int i = 0; i < mScene.getLiveData().getNumberOfSources(mContainerView.getIndex()); i++) {
			if (mScene.getLiveData().getName(mContainerView.getIndex(), i) == null) {
				continue;
			}
			if (ViRect.isPointInRect(point, new ViRect(mTitleRect.point.x + 1, y + 1, 80, 14))) {
				tooltipText = mScene.getLiveData().getTooltip(mContainerView.getIndex(), i);
				break;
			}

			y += 17;
		}

		mScene.setToolTip(tooltipText);
		if (tooltipText != null && tooltipText.length() > 0)
			return true;

		return false;
	}

	@Override
	public void mouseUp(ViMouseEvent event) {
		if (mResizeVertically != null) {
			getContainerView().getScrollView().setStickPosition(false);
			mResizeVertically = null;
		}

		// mMouseDownFrame is set for both modes, so this cleanup also runs after a resize.
		if ((mMouseDownEvent != null) || (mMouseDownFrame != null)) {
			mMouseDownEvent = null;
			mMouseDownFrame = null;
			mMouseEventPrevious = null;
			mContainerView.setDragging(false);
			getContainerView().getCollectionController().setContainerPositions(-1, true);
			getContainerView().getScrollView().setAnchorView(null);
			getContainerView().getScrollView().completeMove();
		}
		// Scroll updates and restricted clipping are restored on every release, even when no press
		// was recorded.
		getContainerView().getScrollView().setUpdateWithSubviewChanges(true);
		getContainerView().setRestrictedClipping(true);
	}

	/**
	 * The grip zone is the bottom 5 px, between mGripWidth and the width minus mGripWidth,
	 * inclusive; at width 300 this is x from 100 to 200.
	 */
	protected boolean mouseCursorIntersectsVerticalResize(ViPoint cursorLocation) {
		if ((cursorLocation.y >= ViRect.bottom(getBounds()) - 5)
				&& (cursorLocation.x >= mGripWidth)
				&& (cursorLocation.x <= getBounds().size.width - mGripWidth)) {
			return true;
		}

		return false;
	}

	public LiveGraphContainerView getContainerView() {
		return mContainerView;
	}

	public void setContainerView(LiveGraphContainerView containerView) {
		mContainerView = containerView;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String value) {
		// A null title is stored as an empty string, so getTitle and the text measurement never
		// see null.
		if (value != null) {
			mTitle = value;
		} else {
			mTitle = "";
		}
	}

	public double getMinHeight() {
		return mMinHeight;
	}

	public void setMinHeight(double minHeight) {
		mMinHeight = minHeight;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean value) {
		// The palette changes and a redraw is requested only when the value actually changes.
		if (mSelected != value) {
			mSelected = value;

			if (mSelected) {
				mTopFillColor = SELECTED_TOP_FILL_COLOR;
				mBottomFillColor = SELECTED_BOTTOM_FILL_COLOR;
				mLeftEdgeColor = SELECTED_LEFT_EDGE_COLOR;
				mTopEdgeColor = SELECTED_TOP_EDGE_COLOR;
				mBottomOuterEdgeColor = SELECTED_BOTTOM_OUTER_EDGE_COLOR;
				mBottomInnerEdgeColor = SELECTED_BOTTOM_INNER_EDGE_COLOR;
			} else {
				mTopFillColor = TOP_FILL_COLOR;
				mBottomFillColor = BOTTOM_FILL_COLOR;
				mLeftEdgeColor = LEFT_EDGE_COLOR;
				mTopEdgeColor = TOP_EDGE_COLOR;
				mBottomOuterEdgeColor = BOTTOM_OUTER_EDGE_COLOR;
				mBottomInnerEdgeColor = BOTTOM_INNER_EDGE_COLOR;
			}

			setNeedsRedraw(true);
		}
	}

	public boolean isVerticallyResizable() {
		return mVerticallyResizable;
	}

	public void setVerticallyResizable(boolean value) {
		mVerticallyResizable = value;
	}

	public boolean isManuallyResized() {
		// True only when the last resize step ended above the container's minimum height.
		return mManuallyResized;
	}
}
