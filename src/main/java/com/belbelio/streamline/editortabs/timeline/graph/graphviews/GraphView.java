package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.CoreAffinityColors;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.model.chart.ChartSource;
import com.belbelio.streamline.model.chart.CounterChartSource;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Abstract base for one timeline graph. Horizontal bounds are in slots (frame width divided by
 * slot width) and vertical bounds run to the plateau. Subclasses supply drawGraph.
 */
public abstract class GraphView extends ViView implements GraphViewInterface
{
	// --------------------------------------------------------------------------
	// Member variables
	// --------------------------------------------------------------------------

	protected TimelineScene mScene;
	protected GraphContainerView mContainer;

	protected GraphCSMView mCSMView;
	protected GraphCSMValuesView mCSMValuesView;
	protected GraphCSMValuesView mCSMValuesViewCursor;

	protected ChartType mChartType;

	protected int mOffset = 0;

	/**
	 *  Represents the X offset that the graph has to protrude outside the container.
	 */
	protected double mBoundsOffset = 0.0d;

	protected int   mCoreId = -1;
	protected int   mClusterCoreId = -1;// index of the core in the cluster
	protected ViColor  mCoreColor = null;
	protected ViRect	mCoreIdentifierRect = null;

	protected GraphExtentsView	mExtentsView = null;

	protected String mCluster = null;
	protected int   mClusterId = -1;

	protected boolean mMagnified = false;
	protected boolean mDrawFilteredEffect = true;

	protected double[][]	mVertices;
	protected ViColor[]  	mSourceColors;
	protected double      	mPlateau;
	protected double 		mPlateauLower;
	protected double 		mScalePlateau;
	protected long 			mCusorMarker = -1;
	protected boolean 		mDrawCursorMarker = false;
	protected boolean 		mPannedTimeline = false;
	protected String 		mScaleUnits = null;

	protected String mWarningMessage = null;
	protected String mWarningTooltip = null;

	private ViMouseEvent	mMouseDownEvent = null;
	private ViMouseEvent	mLastMouseMoveEvent = null;

	// --------------------------------------------------------------------------
	// Instance methods
	// --------------------------------------------------------------------------

	public GraphView(TimelineScene scene, GraphContainerView container, 
		ChartType chartType)
	{
		// Constructor order: the CSM and extents views exist before any setter runs, and the Y
		// axis is flipped before mouse events can arrive.
		super(container);
	
		mScene = scene;
		
		mCSMView = new GraphCSMView(this, mScene);
		mCSMValuesView = new GraphCSMValuesView(this, mScene);
		mCSMValuesViewCursor = new GraphCSMValuesView(this, mScene);
		mCSMValuesViewCursor.setIsCursor(true);
		mExtentsView = new GraphExtentsView(this, new ViRect(), null);

		setContainer(container);
		setChartType(chartType);

		// Ensure the graph view is placed in a flipped coordinate system.
		flipYCoordinateSystem();

		registerForMouseEvents();
	}
	
	public GraphView(TimelineScene scene, GraphContainerView container,
		ChartType chartType, ViColor coreColor, int coreId)
	{
		super(container);
		
		mScene = scene;
		
		mCSMView = new GraphCSMView(this, mScene);
		mCSMValuesView = new GraphCSMValuesView(this, mScene);
		mCSMValuesViewCursor = new GraphCSMValuesView(this, mScene);
		mCSMValuesViewCursor.setIsCursor(true);
		mExtentsView = new GraphExtentsView(this, new ViRect(), null);
		
		setContainer(container);
		setChartType(chartType);
		setCoreColor(coreColor);
		setCoreId(coreId);
		
		// Ensure the graph view is placed in a flipped coordinate system.
		flipYCoordinateSystem();
		
		registerForMouseEvents();
	}

	// --------------------------------------------------------------------------
	// Rendering
	// --------------------------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public void draw(GC gc, ViRect inRect)
	{		
		// Paint order matters: data first, then the markers over it, then the core label and
		// warning on top.
		drawGraph(gc);

		drawBookmarkVerticalMarkers(gc);
		drawCursorMarker(gc);

		drawCoreLabels(gc);
		drawWarningMessage(gc);
	}

	protected void drawCoreLabels(GC gc)
	{
		ViColor fillColor;
		// get multiply we need to apply to get back the 0-1.0 range considering the current scale
		double totalScaleY = getBounds().size.height / getFrame().size.height;
		// mCoreIdentifierRect is only set by setBounds, so this needs setBounds to have run at
		// least once.
		double x = mCoreIdentifierRect.point.x;
		double y = mCoreIdentifierRect.point.y;
		double width = mCoreIdentifierRect.size.width;
		double height = mCoreIdentifierRect.size.height;

		fillColor = mCoreColor;

		// draw a white rectangle behind the core indicator for the border
		setBackgroundColor(ViColor.whiteColor(), gc);
		// Adds a one-pixel white border on every side: 1/slotWidth units horizontally and
		// totalScaleY units vertically.
		fillRectangle(new ViRect(x - 1 / mScene.getSlotWidth(), y - 1 * totalScaleY, width
				+ 2 / mScene.getSlotWidth(), height + 2 * totalScaleY), gc);

		// now draw the color of the core
		if (mCoreColor == null) {
			// all cores - display the colors of the first four cores

			fillColor = CoreAffinityColors.getCoreColor(0);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, 0.25), gc);
			fillRectangleWithGradient(new ViRect(x, y + height / 2, width / 2,
					height / 2), gc, true);

			fillColor = CoreAffinityColors.getCoreColor(1);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, 0.25), gc);
			fillRectangleWithGradient(new ViRect(x + width / 2, y + height / 2,
					width / 2, height / 2), gc, true);

			fillColor = CoreAffinityColors.getCoreColor(2);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, 0.25), gc);
			fillRectangleWithGradient(
					new ViRect(x, y, width / 2, height / 2), gc, true);

			fillColor = CoreAffinityColors.getCoreColor(3);
			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, 0.25), gc);
			fillRectangleWithGradient(new ViRect(x + width / 2, y, width / 2,
					height / 2), gc, true);

		} else {
			// Foreground and background are swapped between the two halves, so the gradients run
			// in opposite directions.
			setForegroundColor(fillColor, gc);
			setBackgroundColor(ViColor.darkenColor(fillColor, 0.25), gc);
			fillRectangleWithGradient(new ViRect(x, y, width, height / 2), gc,
					true);

			setBackgroundColor(fillColor, gc);
			setForegroundColor(ViColor.darkenColor(fillColor, 0.25), gc);
			fillRectangleWithGradient(new ViRect(x, y + height / 2, width,
					height / 2), gc, true);
		}
	}
	
	protected abstract void drawGraph(GC gc);

	protected void drawBookmarkVerticalMarkers(GC gc)
	{
		ArrayList<Bookmark> list = mScene.getBookmarkController().getBookmarksForDrawing();

		// An empty list draws nothing and leaves the opacity untouched.
		if (list.size() > 0) {
			int factor = mScene.getZoomController().getScaleFactor();
			int count = list.size();
			int drawIndexForBookmark = 0;

			// Integer division, so any part of mOffset below one factor step is dropped.
			drawIndexForBookmark = (mOffset / factor);
			Bookmark bookmark = null;

			int lastBookmarkDrawn = -1;
			double xpos = 0;

			// visible horizontal range of the graph
			double x1 = getBounds().point.x;
			double x2 = ViRect.right(getBounds());
			double unit = 1.0f / mScene.getSlotWidth();

			double height = getBounds().size.height;
			double offset = 0;

			if (animatorProxy() != null) {
				Object bounds = animatorProxy().getTargetValue("setBounds");

				if (bounds != null) {
					// Shifts the markers by the distance still to animate, so they match the
					// bounds the scroller is moving to.
					offset = ((ViRect)bounds).point.x - getBounds().point.x;
				}
			}

			// draw the markers semi-transparent
			setDrawingOpacity(0.4, gc);

			// for each bookmark draw the vertical indicator, skipping bookmarks at the same time index
			for (int i = 0; i < count; i++) {
				bookmark = list.get(i);
				// Example: time index 1234 at factor 10 gives round(123.4) = 123, then the
				// offsets below are applied.
				xpos = Math.round((float)bookmark.getTimeIndex() / factor);
				xpos += drawIndexForBookmark;
				xpos -= offset; // adjust for scrollers animation
				xpos += 0.5f - mBoundsOffset; // have the vertical line in the middle of the slot

				// only draw bookmarks that are in the visible area
				if (bookmark.getTimeIndex() != lastBookmarkDrawn
						&& xpos >= x1 && xpos <= x2) {

					setBackgroundColor(ViColor.whiteColor(), gc);
					fillRectangle(new ViRect(xpos, 0, unit, height), gc);

					// draw 3 vertical rectangles (middle is white, the others are black)
					setBackgroundColor(ViColor.blackColor(), gc);
					fillRectangle(new ViRect(xpos - unit, 0, unit, height), gc);
					fillRectangle(new ViRect(xpos + unit, 0, unit, height), gc);
				} else if (xpos > x2) {
					// reached the end of the graph
					break;
				}

				// Recorded even when the bookmark was not drawn, so its duplicates are skipped as
				// well.
				lastBookmarkDrawn = bookmark.getTimeIndex();
			}

			// restore full opacity
			setDrawingOpacity(1.0, gc);
		}
	}

	private void drawCursorMarker(GC gc)
	{
		// The marker is hidden by moving it below offset/factor, as mouseLeave does.
		if (mDrawCursorMarker && mCusorMarker >= ( getOffset() / mScene.getZoomController().getScaleFactor() ) ) {

			double unit = 1.0f / mScene.getSlotWidth();

			setDrawingOpacity(0.4, gc);
			// draw 3 vertical rectangles (middle is white, the others are black)
			setBackgroundColor(ViColor.whiteColor(), gc);
			// Uses the same half-slot centring and mBoundsOffset shift as the bookmark markers.
			fillRectangle(new ViRect(mCusorMarker + unit * 0.5 + (0.5 - getBoundsOffset()), 0, unit, getBounds().size.height), gc);
			setBackgroundColor(ViColor.blackColor(), gc);
			fillRectangle(new ViRect(mCusorMarker + unit * 0.5 + (0.5 - getBoundsOffset()) - unit, 0, unit, getBounds().size.height), gc);
			fillRectangle(new ViRect(mCusorMarker + unit * 0.5 + (0.5 - getBoundsOffset()) + unit, 0, unit, getBounds().size.height), gc);
			setDrawingOpacity(1.0, gc);
		}
	}

	private void drawWarningMessage(GC gc)
	{
		if (mWarningMessage != null) {
			setFont(Fonts.getNormalStandout(), gc);
			setForegroundColor(ViColor.whiteColor(), gc);
			drawStringInRect(gc, mWarningMessage, getBounds(), SWT.CENTER, true, true);
		}
	}


	/**
	 * Calculates the X offset for filtering selection: the offset scaled to the current zoom, rounded up, minus 0.4.
	 */
	protected double calculateFilterSelectionOffset(int xOffset)
	{
		double offset = 0;
		int factor = mScene.getZoomController().getScaleFactor();

		// Example: xOffset 25 at factor 10 gives ceil(2.5) = 3, then 2.6. An xOffset of 0 gives
		// -0.4.
		offset = Math.ceil((double)xOffset / (double)factor);

		offset -= .4;

		return offset;
	}

	// --------------------------------------------------------------------------
	// Accessing and updating binded views
	// --------------------------------------------------------------------------

	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);

		// Example: a frame 800 pixels wide with slot width 4 spans 200 slots. The height is always
		// the plateau.
		setBounds(new ViRect(getBounds().point.x, getBounds().point.y, getFrame().size.width / mScene.getSlotWidth(), getPlateau()));
	}

	@Override
	public void setBounds(ViRect bounds)
	{
		// The core identifier rect depends on bounds and frame, so it is rebuilt on every bounds
		// change.
		super.setBounds(bounds);

		// get multiply we need to apply to get back the 0-1.0 range considering the current scale
		double tempScaleY = getBounds().size.height / getFrame().size.height;
		double x = getBounds().point.x + 1; // +1 to keep the indicator off the very left of the scroll view
		// Places the indicator 15 pixels from the frame edge, converted to bounds units.
		double y = ((getFrame().size.height - 15) * tempScaleY) - getBounds().point.y;
		double width = 2;
		// Ten pixels tall, expressed in bounds units.
		double height = getBounds().size.height / getFrame().size.height * 10.0;

		mCoreIdentifierRect = new ViRect(x, y, width, height);
	}

	@Override
	public void CTMupdated()
	{
		if (mCSMView != null) {
			mCSMView.update();
		}

		if (mCSMValuesView != null) {
			mCSMValuesView.update();
		}
		
		if (mExtentsView != null) {
			mExtentsView.update();
		}
	}

	// --------------------------------------------------------------------------
	// Taking account of right-mouse scaling
	// --------------------------------------------------------------------------
	public double getPlateau()
	{
		return mPlateau;
	}

	public void setPlateau(double value)
	{
		// Negative values are ignored. A valid plateau also resets the bounds origin y to 0.
		if (value >= 0) {
			mPlateau = value;
			setBounds(new ViRect(getBounds().point.x, 0, getBounds().size.width, getPlateau()));
		}
	}

	public double getPlateauLower()
	{
		return mPlateauLower;
	}

	public void setPlateauLower(double value)
	{
		mPlateauLower = value;
	}

	public double getScalePlateau()
	{
		return mScalePlateau;
	}

	public void setScalePlateau(double value)
	{
		mScalePlateau = Math.max(0, value);

		// Without chart data, the extents label keeps its previous text.
		if (getContainer().getModel().getChartData() != null) {
			// Units must be current before formatting the extents label.
			computeCommonUnits();
			mExtentsView.setValue(getContainer().getModel().getChartData().formatValue(mScalePlateau, mCoreId, mScaleUnits));
			mExtentsView.update();
		}
	}

	// --------------------------------------------------------------------------
	// Accessing and updating graph visibility in respect to the timeline details
	// --------------------------------------------------------------------------

	public void updateScrollPosition()
	{
		ViRect newBounds = getBounds().clone();
		// Example: start pixel 400 at slot width 4 gives 100. With boundsOffset 0.5 and offset 20
		// at factor 10, x = 100 - 0.5 + 2 = 101.5.
		newBounds.point.x = (mScene.getDataRange().getStartPixel() / mScene.getSlotWidth()) - getBoundsOffset() + (getOffset() / mScene.getZoomController().getScaleFactor());
		setBounds(newBounds);

		// Refreshes the cursor value for the pointer, which now sits over different data.
		adjustValueTooltip();
	}

	public void updateCSM()
	{
		mCSMView.update();
		mCSMValuesView.update();
	}
	
	/** Works out the units that are common to all graphs that are displayed. If just one graph is displayed, it finds that graph's units. */
	public void computeCommonUnits()
	{
		// Don't include the units when the chart is soloable
		if (! mContainer.getModel().isSoloable()) {
			HashSet<String> units = new HashSet<String>();
			
			// Every named source is cast to CounterChartSource, and any other type throws. Unnamed
			// sources are skipped.
			for (ChartSource source : mContainer.getModel().getChartData().getChart().getSources()) {
				if (source.getName() != null) {
					String sourceUnits = ((CounterChartSource) source).getUnits();
					
					if (sourceUnits != null) {
						units.add(sourceUnits);
					}
				}
			}
			
			// A unit is shown only when exactly one distinct unit exists. No units or mixed units
			// give null.
			mScaleUnits = (units.size() == 1) ? units.iterator().next() : null;
		} else {
			mScaleUnits = null;
		}
	}

	// --------------------------------------------------------------------------
	// Mouse input
	// --------------------------------------------------------------------------

	public void mouseClick(ViMouseEvent event)
	{
		// mPannedTimeline is set by dragging in mouseMove and cleared in mouseUp. While it is set,
		// clicks leave the marker alone.
		if (event.button1() && !mPannedTimeline) {
			int factor = mScene.getZoomController().getScaleFactor();
			int xLocation = getIndexForX(event.localPoint().x);

			// ensure position is valid
			if (xLocation < mScene.getTimelineModelController().getSlotCount()) {
				// Cloned before the change, so the undo entry holds the prior selection.
				CSMSelection oldCSMSelection = mScene.getCrossSectionMarkerController().getSelection().clone();

				// With Shift held and a cursor index set, the marker goes to the cursor's index
				// rather than the clicked slot.
				if ( (mScene.getCursorValueIndex() != -1) && (event.stateMask() & SWT.SHIFT) != 0) {
					mScene.getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(mScene.getCursorValueIndex(), mScene.getCursorValueIndex(),
							factor, mScene.getZoomController().getScale()), false, true, false, 0);
				} else {
					mScene.getCrossSectionMarkerController().setCrossSectionRange(new CSMSelection(xLocation * factor, xLocation * factor,
							factor, mScene.getZoomController().getScale()), false, true, false, 0);
				}

				mScene.getUndoController().addToUndo(new UndoItem(UndoType.CROSS_SECTION_MARKER, oldCSMSelection), new UndoItem(UndoType.CROSS_SECTION_MARKER,
						mScene.getCrossSectionMarkerController().getSelection().clone()));
			}
		}
	}

	public void mouseDown(ViMouseEvent event)
	{
		if (event.button1()) {
			mMouseDownEvent = event;
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());
		} else if (event.button3()) {
			// Converts x from slot units back to pixels for the menu position.
			mScene.showContextMenu(new ViPoint(event.localPoint().x * mScene.getSlotWidth(), event.localPoint().y), event.devicePoint(), null, false);
		}
	}

	public void mouseMove(ViMouseEvent event)
	{
		mLastMouseMoveEvent = event;

		// drag to pan
		if (mMouseDownEvent != null) {
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());

			// Pans by the device-pixel distance since the previous event. mMouseDownEvent is
			// replaced below, so each move pans only incrementally.
			mScene.adjustHScroller((int)(mMouseDownEvent.devicePoint().x - event.devicePoint().x));

			mMouseDownEvent = event;
			mPannedTimeline = true;

			// count the pan for analytics
			AnalyticsCollector.incrementCount("streamline", "timeline_drag_pan");
		} else {
			// update the mouse cursor
			setMouseCursor(0);

			// check mouse is over the core identifier (and add a tooltip)
			if (ViRect.isPointInRect(event.localPoint(), mCoreIdentifierRect)) {
				if (getCluster() == null) {
					mScene.setToolTip(Common.generateCoreTooltip(getCoreId()));
				} else {
					mScene.setToolTip(Common.generateClusterTooltip(getCluster(), getClusterId(), getCoreId()));
				}
			} else {
				mScene.setToolTip(mWarningTooltip);
			}

			// show the time index
			mScene.updateTimeIndexDisplay((long) getIndexForX(event.localPoint().x)
					* mScene.getZoomController().getScaleFactorMicroseconds());

			adjustValueTooltip();
		}

		setNeedsRedraw(true);
		mScene.redraw();
	}

	public void mouseLeave(ViMouseEvent event)
	{
		mScene.setToolTip("");
		mLastMouseMoveEvent = null;

		if (mCusorMarker >= ( getOffset() / mScene.getZoomController().getScaleFactor() ) ) {
			// One below the draw threshold, so drawCursorMarker skips it.
			mCusorMarker = ( ( getOffset() / mScene.getZoomController().getScaleFactor() ) - 1);
		}

		mDrawCursorMarker = false;
		mCSMValuesViewCursor.setHidden(true);

		// redraw to hide the cursor marker
		setNeedsRedraw(true);
		mScene.redraw();
	}

	public void mouseUp(ViMouseEvent event)
	{
		mMouseDownEvent = null;
		mPannedTimeline = false;
	}


	/**
	 *	Calculates the corresponding index for the xPos position in the graph.
	 *
	 */
	private int getIndexForX(double xPos)
  	{
		int insertPos = (int)xPos;
		
		// Example: x 57.8 with offset 30 at factor 10 gives 57 - 3 = 54. Truncation is toward
		// zero.
		insertPos -= (getOffset() / mScene.getZoomController().getScaleFactor());

		return insertPos;
	}

	/**
	 * Adjusts the tooltip to display the value in the data range that is matching the mouse
	 *
	 */
	private void adjustValueTooltip()
	{
		if (mLastMouseMoveEvent != null) {
			ViMouseEvent event = updateMouseEvent(mLastMouseMoveEvent);

			CSMSelection cursorSelection = null;

			if ( (mScene.getCursorValueIndex() != -1) && (event.stateMask() & SWT.SHIFT) != 0) {
				cursorSelection = new CSMSelection(mScene.getCursorValueIndex(), mScene.getCursorValueIndex(),
						mScene.getZoomController().getScaleFactorMicroseconds(), mScene.getZoomController().getScale());
				// Shift path: the marker follows the stored cursor index instead of the pointer.
				mCusorMarker = (mScene.getCursorValueIndex() + getOffset()) / ( mScene.getZoomController().getScaleFactor() );
				mDrawCursorMarker = true;
			} else {
				int indexStart = getIndexForX(event.localPoint().x) * mScene.getZoomController().getScaleFactor();

				// set the range current value to the correct index
				cursorSelection = new CSMSelection(indexStart, indexStart, mScene.getZoomController().getScaleFactorMicroseconds(),
						mScene.getZoomController().getScale());

				// Stored on the scene, so a later Shift move or click reuses this index.
				mScene.setCursorValueIndex(indexStart);
				// Truncated local x. drawCursorMarker adds the half-slot centring.
				mCusorMarker = (long) event.localPoint().x;
				mDrawCursorMarker = true;
			}

			mCSMValuesViewCursor.updateContents(cursorSelection);
			mCSMValuesViewCursor.update(cursorSelection);
		}
	}

	// --------------------------------------------------------------------------
	// Accessing private variables
	// --------------------------------------------------------------------------

	public GraphContainerView getContainer()
	{
		return mContainer;
	}

	public void setContainer(GraphContainerView view)
	{
		mContainer = view;
	}

	public ChartType getChartType()
	{
		return mChartType;
	}

	public void setChartType(ChartType type)
	{
		mChartType = type;
	}

	public double getBoundsOffset()
	{
		return mBoundsOffset;
	}

	public void setBoundsOffset(double offset)
	{
		mBoundsOffset = offset;
	}

	public int getCoreId()
	{
		return mCoreId;
	}

	public void setCoreId(int id)
	{
		mCoreId = id;
	}

	public ViColor getCoreColor()
	{
		return mCoreColor;
	}
	
	public void setCoreColor(ViColor coreColor)
	{
		mCoreColor = coreColor;
	}

	public int getOffset()
	{
		return mOffset;
	}

	public void setOffset(int value)
	{
		mOffset = value;
		// Changing the offset repositions the cursor marker.
		mCusorMarker = mOffset - 1;
	}

	public double[][] getVertices()
	{
		return mVertices;
	}

	public void setVertices(double[][] vertices)
	{
	    mVertices = vertices;
	    // The cursor values view is hidden until the next pointer update fills it from the new
	    // data.
	    mCSMValuesViewCursor.setHidden(true);
	}

    @Override
    public GraphViewInterface animator() {
        // Narrows the animator proxy so plateau and vertex setters can be animated.
        return (GraphViewInterface) super.animator();
    }

	public ViColor[] getSourceColors()
	{
		return mSourceColors;
	}

	public void setSourceColors(ViColor[] colors)
	{
		mSourceColors = colors;
	}

	public String getCluster()
	{
		return mCluster;
	}

	public void setCluster(String cluster)
	{
		mCluster = cluster;
	}

	public int getClusterId()
	{
		return mClusterId;
	}

	public void setClusterId(int id)
	{
		mClusterId = id;
	}

	public String getWarningMessage()
	{
		return mWarningMessage;
	}

	public void setWarningMessage(String warningMessage)
	{
		mWarningMessage = warningMessage;
	}

	public String getWarningTooltip()
	{
		return mWarningTooltip;
	}

	public void setWarningTooltip(String warningTooltip)
	{
		mWarningTooltip = warningTooltip;
	}

	public GraphCSMValuesView getCSMValuesView()
	{
		return mCSMValuesView;
	}
}
