/*
 * Draws one lane of a live chart. Subclasses supply drawGraph, and draw paints the cursor marker,
 * the extents label and the core swatch on top of it, in that order. Bounds are in bin units:
 * setFrame makes the bounds width the frame width over SLOT_WIDTH and the height the plateau, and
 * each setBounds rebuilds the core swatch rectangle to match. Dragging with button 1 pans the
 * scene through LiveScene.adjustHScroller. A plain move sets the tooltip and calls updateCSM,
 * which places the cursor marker and refreshes the cursor values view. updateScrollPosition
 * follows the scene's start pixel and hides the cursor when the lane scrolls.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.CoreAffinityColors;
import com.belbelio.streamline.editortabs.timeline.graph.graphviews.GraphViewInterface;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import gnu.trove.TIntHashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public abstract class LiveGraphView extends ViView implements GraphViewInterface, LiveGraphViewInterface
{
	/**
	 * Pixels per data bin, so one bounds unit on x is one bin; a 500 px frame gives bounds 100
	 * bins wide.
	 */
	protected static final double	SLOT_WIDTH					= 5.0;

	protected LiveScene				mScene;
	protected LiveGraphContainerView	mContainer;
	protected ChartType			mChartType;
	/**
	 * Subtracted from the mouse x in getIndexForX; setOffset also moves the cursor marker to one
	 * bin before it.
	 */
	protected int					mOffset						= 0;
	protected double				mBoundsOffset				= 0;
	protected int					mCoreId						= -1;
	protected int					mClusterCoreId				= -1;
	protected ViColor				mCoreColor					= null;
	/**
	 * Rebuilt by every setBounds; drawCoreLabels and mouseMove read it directly, so bounds must be
	 * set before the first draw or move.
	 */
	protected ViRect				mCoreIdentifierRect			= null;
	protected String				mExtentsLabel				= "";
	protected String				mCluster					= null;
	protected int					mClusterId					= -1;
	protected boolean				mMagnified					= false;
	protected boolean				mDrawFilteredEffect			= false;
	protected double				mVertices[][];
	protected ViColor				mSourceColors[];
	protected double				mPlateau;
	protected double				mPlateauLower;
	protected double				mScalePlateau;
	/**
	 * X position, in bins, of the cursor marker line; written by updateCSM and setOffset.
	 */
	protected long					mCusorMarker				= -1;
	protected boolean				mDrawCursorMarker			= false;
	protected String				mScaleUnits					= null;

	protected String				mWarningMessage				= null;
	protected String				mWarningTooltip				= null;

	/**
	 * Non-null only while a button-1 drag is in progress; each move replaces it, so each pan step
	 * uses the distance since the previous move.
	 */
	protected ViMouseEvent			mMouseDownEvent				= null;
	protected ViMouseEvent			mLastMouseMoveEvent			= null;
	protected LiveGraphCSMValuesView	mCSMValuesViewCursor;
	protected TIntHashSet			mData;

	/**
	 * Leaves mCoreColor null, so drawCoreLabels draws the four-colour cluster swatch.
	 */
	public LiveGraphView(LiveScene scene, LiveGraphContainerView container, ChartType chartType) {
		super(container);
		mScene = scene;
		setContainer(container);
		setChartType(chartType);
		flipYCoordinateSystem();

		mCSMValuesViewCursor = new LiveGraphCSMValuesView(this, mScene);
		mCSMValuesViewCursor.setIsCursor(true);

		registerForMouseEvents();
	}

	/**
	 * Takes the colour for coreId from CoreAffinityColors, so drawCoreLabels draws a single-colour
	 * swatch.
	 */
	public LiveGraphView(LiveScene scene, LiveGraphContainerView container, ChartType chartType, int coreId) {
		super(container);
		mScene = scene;
		setContainer(container);
		setChartType(chartType);
		setCoreColor(CoreAffinityColors.getCoreColor(coreId));
		setCoreId(coreId);
		flipYCoordinateSystem();

		mCSMValuesViewCursor = new LiveGraphCSMValuesView(this, mScene);
		mCSMValuesViewCursor.setIsCursor(true);

		registerForMouseEvents();
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		drawGraph(gc);
		drawCursorMarker(gc);
		drawExtentsLabels(gc);
		drawCoreLabels(gc);
	}

	protected void drawCoreLabels(GC gc) {
		ViColor fillColor = mCoreColor;
		// Bounds units per device pixel on y; with plateau 200 and frame height 100 it is 2.
		double pixel = getBounds().size.height / getFrame().size.height;
		double x = mCoreIdentifierRect.point.x;
		double y = mCoreIdentifierRect.point.y;
		double width = mCoreIdentifierRect.size.width;
		double height = mCoreIdentifierRect.size.height;

		setBackgroundColor(ViColor.whiteColor(), gc);
		// The white backing is 0.2 units wider on each side and one pixel taller above and below
		// than the swatch, which gives it a border.
		fillRectangle(new ViRect(x - 0.2, y - 1 * pixel, width + 0.4, height + 2 * pixel), gc);

		// Core colours 0 and 1 go on the y + height/2 row and colours 2 and 3 on the y row.
		if (mCoreColor == null) {
			// Draw 4 squares with core colors (cluster, no specific core
			// assigned)
			fillColor = CoreAffinityColors.getCoreColor(0);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, .25), gc);
			fillRectangleWithGradient(new ViRect(x, y + height / 2f, width / 2f, height / 2f), gc, true);

			fillColor = CoreAffinityColors.getCoreColor(1);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, .25), gc);
			fillRectangleWithGradient(new ViRect(x + width / 2f, y + height / 2f, width / 2f, height / 2f), gc, true);

			fillColor = CoreAffinityColors.getCoreColor(2);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, .25), gc);
			fillRectangleWithGradient(new ViRect(x, y, width / 2f, height / 2f), gc, true);

			fillColor = CoreAffinityColors.getCoreColor(3);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, .25), gc);
			fillRectangleWithGradient(new ViRect(x + width / 2f, y, width / 2f, height / 2f), gc, true);
		} else {
			// Draw vertical gradient from upper color to lower color
			setForegroundColor(fillColor, gc);
			setBackgroundColor(ViColor.darkenColor(fillColor, .25), gc);
			fillRectangleWithGradient(new ViRect(x, y, width, height / 2f), gc, true);

			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, .25), gc);
			fillRectangleWithGradient(new ViRect(x, y + height / 2f, width, height / 2f), gc, true);
		}
	}

	protected void drawExtentsLabels(GC gc) {
		setFont(Fonts.getSmall(), gc);
		setForegroundColor(ViColor.whiteColor(), gc);
		double x = getBounds().point.x + 3.5d;
		// Y turns frame height minus 3 pixels into bounds units, then subtracts the bounds origin;
		// frame 100 px with bounds height 200 gives 194 minus point.y.
		drawString(
			gc,
			mExtentsLabel,
			x,
			getBounds().size.height / getFrame().size.height * (getFrame().size.height - 3d) - getBounds().point.y);
	}

	protected abstract void drawGraph(GC gc);

	protected double calculateFilterSelectionOffset(int offset) {

		double result = 0.0;

		// Ceiling of an int is the int itself, so the result is offset minus 0.4; 7 gives 6.6.
		result = Math.ceil(offset);
		result -= 0.4;

		return result;
	}

	private void drawCursorMarker(GC gc) {
		if (mDrawCursorMarker) {
			// 0.2 bin units is one pixel when a bin is 5 px wide.
			double pixelRatio = .2d;

			setDrawingOpacity(0.4d, gc);
			setBackgroundColor(ViColor.whiteColor(), gc);

			// A 40% white column near the middle of the marker bin, shifted by the bounds offset;
			// the two black columns one pixelRatio to each side draw its shadow.
			fillRectangle(new ViRect(mCusorMarker + ((pixelRatio * 0.5) + (0.5d - getBoundsOffset())), 0d, pixelRatio,
				getBounds().size.height), gc);

			// shadow
			setBackgroundColor(ViColor.blackColor(), gc);

			fillRectangle(new ViRect(mCusorMarker + ((pixelRatio * 0.5) + (0.5d - getBoundsOffset())) - pixelRatio, 0d,
				pixelRatio, getBounds().size.height), gc);

			fillRectangle(new ViRect(mCusorMarker + ((pixelRatio * 0.5) + (0.5d - getBoundsOffset())) + pixelRatio, 0d,
				pixelRatio, getBounds().size.height), gc);

			// Restores full opacity so the extents and core labels drawn after it are not faded.
			setDrawingOpacity(1.0d, gc);

		}
	}

	@Override
	public void mouseDown(ViMouseEvent event) {
		// Only the left button starts a drag.
		if (event.button1()) {
			mMouseDownEvent = event;
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());
		}
	}

	@Override
	public void mouseMove(ViMouseEvent event) {
		if (mMouseDownEvent != null) {
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());
			// Pans by the device-pixel move since the last event; down at 300 and then at 280
			// calls adjustHScroller(20).
			mScene.adjustHScroller((int) (mMouseDownEvent.devicePoint().x - event.devicePoint().x));
			mMouseDownEvent = event;
		} else {
			setMouseCursor(SWT.CURSOR_ARROW);

			// A tooltip shows only over the core swatch; anywhere else it is cleared.
			if (ViRect.isPointInRect(event.localPoint(), mCoreIdentifierRect)) {
				if (getCluster() == null) {
					mScene.setToolTip(Common.generateCoreTooltip(getCoreId()));
				} else {
					mScene.setToolTip(Common.generateClusterTooltip(getCluster(), getClusterId(), getCoreId()));
				}
			} else {
				mScene.setToolTip("");
			}

			mLastMouseMoveEvent = event;

			updateCSM();
		}
	}

	@Override
	public void mouseUp(ViMouseEvent event) {
		mMouseDownEvent = null;
	}

	@Override
	public void mouseLeave(ViMouseEvent event) {
		// Hides the cursor values view and marker, drops the last move and clears the tooltip,
		// then asks for a redraw.
		mCSMValuesViewCursor.setHidden(true);
		mDrawCursorMarker = false;
		mLastMouseMoveEvent = null;
		mScene.setToolTip("");
		setNeedsRedraw(true);
	}

	private void updateCSM() {
		// Does nothing until a move has been recorded, or while the scene is scrolling.
		if (mLastMouseMoveEvent != null && !mScene.isScrolling()) {
			// The index is clamped to the scene's max index: x 57.3 with offset 2 gives 55, and
			// with max 50 it gives 50.
			int index = Math.min(mScene.getMaxIndex(), getIndexForX(mLastMouseMoveEvent.localPoint().x));

			CSMSelection selection = new CSMSelection(index, index, 1, 1);
			// The marker takes the smaller of the truncated x and the index.
			mCusorMarker = Math.min((long) mLastMouseMoveEvent.localPoint().x, index);
			mDrawCursorMarker = true;

			mCSMValuesViewCursor.updateContents(selection);
			mCSMValuesViewCursor.update(selection);

			// This method asks for a redraw only when the scene reports itself cancelled.
			if (mScene.isCancelled()) {
				setNeedsRedraw(true);
				mScene.redraw();
			}
		}
	}

	// We assume that cursor in the same graph.
	private int getIndexForX(double x) {
		// The cast truncates toward zero, so any x inside a bin maps to that bin.
		int index = (int) x;
		index -= getOffset();

		return index;
	}

	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);

		// Keeps the bounds origin, so the horizontal scroll position survives a resize.
		setBounds(new ViRect(getBounds().point.x, getBounds().point.y, getFrame().size.width / SLOT_WIDTH,
			getPlateau()));
	}

	@Override
	public void setBounds(ViRect bounds) {
		super.setBounds(bounds);

		double pixel = getBounds().size.height / getFrame().size.height;
		// Swatch x is one unit in from the left visible edge and 2 units wide, which is 10 px when
		// a bin is 5 px.
		double x = getBounds().point.x + 1.0d;
		// With frame height 100 and bounds height 200, y is 170 minus point.y and height is 20,
		// that is, 10 px.
		double y = pixel * (getFrame().size.height - 15.0d) - getBounds().point.y;
		double width = 2.0d;
		double height = (getBounds().size.height / getFrame().size.height) * 10.0d;

		mCoreIdentifierRect = new ViRect(x, y, width, height);
	}

	@Override
	public double getPlateau() {
		return mPlateau;
	}

	@Override
	public void setPlateau(double value) {
		// Negative values are ignored; otherwise the bounds y goes back to 0, the height to the
		// new plateau, and the cursor values are recomputed on the new scale.
		if (value >= 0) {
			mPlateau = value;
			setBounds(new ViRect(getBounds().point.x, 0d, getBounds().size.width, getPlateau()));
			updateCSM();
		}
	}

	@Override
	public double getPlateauLower() {
		return mPlateauLower;
	}

	@Override
	public void setPlateauLower(double value) {
		mPlateauLower = value;
	}

	@Override
	public double getScalePlateau() {
		return mScalePlateau;
	}

	@Override
	public void setScalePlateau(double value) {
		// Negative values clamp to 0 before the units hook runs.
		mScalePlateau = Math.max(0, value);
		computeCommonUnits();
	}

	public void setExtentsLabel(String value) {
		mExtentsLabel = value;
	}

	/**
	 * Empty here; setScalePlateau calls it after every change.
	 */
	public void computeCommonUnits() {
	}

	public LiveGraphContainerView getContainer() {
		return mContainer;
	}

	public void setContainer(LiveGraphContainerView container) {
		mContainer = container;
	}

	public ChartType getChartType() {
		return mChartType;
	}

	public void setChartType(ChartType value) {
		mChartType = value;
	}

	public double getBoundsOffset() {
		return mBoundsOffset;
	}

	public void setBoundsOffset(double value) {
		mBoundsOffset = value;
	}

	public int getCoreId() {
		return mCoreId;
	}

	public void setCoreId(int value) {
		mCoreId = value;
	}

	public int getClusterCoreId() {
		return mClusterCoreId;
	}

	public void setClusterCoreId(int value) {
		mClusterCoreId = value;
	}

	public ViColor getCoreColor() {
		return mCoreColor;
	}

	public void setCoreColor(ViColor coreColor) {
		mCoreColor = coreColor;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int value) {
		mOffset = value;
		// The cursor marker is placed one bin before the new offset.
		mCusorMarker = mOffset - 1;
	}

	@Override
	public double[][] getVertices() {
		return mVertices;
	}

	@Override
	public void setVertices(double[][] vertices) {
		mVertices = vertices;
	}

	@Override
	public LiveGraphViewInterface animator() {
		// The cast throws ClassCastException if the animator proxy does not implement
		// LiveGraphViewInterface.
		return (LiveGraphViewInterface) super.animator();
	}

	public ViColor[] getSourceColors() {
		return mSourceColors;
	}

	public void setSourceColors(ViColor[] colors) {
		mSourceColors = colors;
	}

	public String getCluster() {
		return mCluster;
	}

	public void setCluster(String value) {
		mCluster = value;
	}

	public int getClusterId() {
		return mClusterId;
	}

	public void setClusterId(int value) {
		mClusterId = value;
	}

	public String getWarningMessage() {
		return mWarningMessage;
	}

	public void setWarningMessage(String value) {
		mWarningMessage = value;
	}

	public String getWarningTooltip() {
		return mWarningTooltip;
	}

	public void setWarningTooltip(String value) {
		mWarningTooltip = value;
	}

	public void updateScrollPosition() {
		ViRect bounds = getBounds().clone();
		// Turns the scene's pixel scroll into bins; start pixel 1000 with bounds offset 3 gives x
		// 197.
		bounds.point.x = (mScene.getStartPixel() / SLOT_WIDTH) - getBoundsOffset();

		// Only a real horizontal change hides the marker and the cursor view.
		if (bounds.point.x != getBounds().point.x) {
			mDrawCursorMarker = false;
			mCSMValuesViewCursor.setHidden(true);
		}

		setBounds(bounds);
	}
}
