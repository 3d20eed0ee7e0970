/*
 * Paints one horizontal strip of the timeline: the chart's series as a line, filled, bar or
 * heat-map graph, or a film strip of annotation thumbnails, plus overlays such as the limit label,
 * value boxes and cursor marker. paintSelf runs the steps in a fixed order. drawGraph builds
 * per-slot point arrays through createPolygons or createHeatMapPolygons, which cache the
 * SharedLimitCalculator limit in fields that drawLimit and the value boxes read later.
 * drawFilmStripBackground rebuilds mSlotData for drawVisualAnnotationText in the same paint.
 * Listeners added in wasAdded and dropped in wasRemoved repaint on scale, marker, caliper or
 * thumbnail changes.
 */
package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.IScaleListener;
import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.GraphBlock;
import com.belbelio.streamline.editortabs.timeline.common.TimelineDragTracker;
import com.belbelio.streamline.editortabs.timeline.common.divider.ITimelinePositionReporter;
import com.belbelio.streamline.editortabs.timeline.common.images.ImageWrapper;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.annotation.VisualAnnotation;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.capture.Calipers;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICalipersListener;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.utility.Geometry;
import com.belbelio.streamline.utility.io.ImageCache;
import com.belbelio.streamline.utility.text.ScaledFormat;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.text.TextDrawingState;
import com.belbelio.streamline.utility.ui.StreamlineUIUtils;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.ITimeStampedData;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.TIntSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A horizontal chart that a user can individually resize.
 */
public class ChartPanel extends GraphBlock implements ITimelinePositionReporter, ICrossSectionMarkerListener,
		ICalipersListener, IScaleListener, ImageCache.IImageCacheListener {

	/**
	 * Drag tracker that mouseDown installs only when a left press in film-strip mode lands on a
	 * thumbnail; while the button is held it keeps showing the full image under the pointer, so
	 * sweeping across thumbnails previews each one in turn.
	 */
	private class VisualAnnotationTracker extends TimelineDragTracker {

		protected VisualAnnotationTracker() {
			super(ChartPanel.this);
		}

		@Override
		public void mouseDrag(Point where, int stateMask) {
			// The base tracker runs first so its own drag handling has happened before the image
			// and scroll position are updated.
			super.mouseDrag(where, stateMask);

			showFullVisualAnnotation(where);
			// Only schedules a scroll when the pointer is within one slot width of the left or
			// right edge; setupAutoScroll ignores the call while a scroll is already pending.
			setupAutoScroll(where.x);
		}

		@Override
		public void mouseUp(Point where, int button, int stateMask, int count) {
			super.mouseUp(where, button, stateMask, count);

			showFullVisualAnnotation(where);
		}

	}

	/**
	 * Per-slot record built by drawFilmStripBackground: the first annotation whose timestamp falls
	 * in the slot and how many annotations share that slot, used by the hover tooltip.
	 */
	private static class SlotData {

		SlotData(VisualAnnotation topAnnotation, int totalAnnotations) {
			mTopAnnotation = topAnnotation;
			mTotalAnnotations = totalAnnotations;
		}

		VisualAnnotation mTopAnnotation;
		int mTotalAnnotations;

	}

	/**
	 * Negative colour indices are sentinels: getCoreColor maps this one to dark gray, while
	 * COLOUR_INDEX_MULTI and any other negative value give null.
	 */
	public static final int COLOUR_INDEX_DARK_GRAY = -1;
	public static final int COLOUR_INDEX_MULTI = -2;

	public static final Font FONT_TOOLTIP = Fonts.getSmall();
	/**
	 * Pixel height of one tooltip text row; it sizes value-box rows and is the smallest heat-map
	 * band height.
	 */
	public static final int FONT_TOOLTIP_HEIGHT = FontInfo.get(FONT_TOOLTIP).getHeight();
	
	/**
	 * Heat-map layout: a 2-pixel gap between core bands, and bands no thinner than one tooltip
	 * text row.
	 */
	public static final int HEATMAPLINE_BLOCK_SPACING = 2;
	public static final int HEATMAPLINE_MIN_BLOCK_HEIGHT = FONT_TOOLTIP_HEIGHT;
	public static final int HEATMAPLINE_MAX_BLOCK_HEIGHT = 50;

	public static final int VERTICAL_GROUPING_MARKER = 10;

	/**
	 * The vertical gutter is the height of the marker bars drawn above and below the film strip
	 * and the offset of thumbnails from the top edge.
	 */
	public static final int VISUAL_ANNOTATION_H_GUTTER = 1;
	public static final int VISUAL_ANNOTATION_V_GUTTER = 4;


	/**
	 * Suffix appended to a value string when a range is selected, the chart averages selections
	 * and the series allows it.
	 */
	private static final String AVERAGE = " " + "avg.";
	/**
	 * Used both as the corner radius of value boxes and as the padding unit around their text
	 * (half or quarter of it).
	 */
	private static final int CORNER_RADIUS = 8;
	private static final int EXTENTS_INDENT = 4;

	/**
	 * Annotation markers are blue when the annotation has no text and yellow when it carries text.
	 */
	private static final Color THEME_VISUAL_ANNOTATION_MARKER = Colors.create(48, 131, 255);
	private static final Color THEME_VISUAL_ANNOTATION_WITH_TEXT_MARKER = Colors.create(220, 220, 0);

	/**
	 * When non-null, value boxes show the per-core value for this channel and preflightData
	 * requests per-channel data when the handle panel is open; when null the aggregate over all
	 * channels is shown.
	 */
	private final @Nullable ProcessingElementReference channelDescriptor;
	private final @NonNull String label;
	private final int colourIndex;
	/**
	 * Requested heat-map band thickness; the drawing code raises it to at least
	 * HEATMAPLINE_MIN_BLOCK_HEIGHT.
	 */
	private int heatmapZoomingFactor;

	private ChartHandlePanel mChartHandlePanel;
	/**
	 * Limit cached by the last createPolygons or createHeatMapPolygons call that received an
	 * updated limit: the limit already divided by mLastLimitDivisor (the percent scale divisor for
	 * percentage charts, else 1). Value boxes divide by the divisor too, treating 0, before any
	 * update, as 1.
	 */
	private double mLastLimitScaled;
	private double mLastLimitDivisor;
	/**
	 * Accumulates the calculator's dirty flag across paints that bring no new limit; while set,
	 * drawLimit recomputes the plateau instead of showing mLastLimitScaled.
	 */
	private boolean mLimitIsDirty;
	/**
	 * In heat-map panels, selects the series whose per-core values are drawn and the theme's
	 * heat-map colour.
	 */
	private int mseriesIndex;
	private ISeriesDataProvider mseriesDataprovider;
	
	/**
	 * Keyed by slot number; cleared and refilled each time the film-strip background is painted.
	 */
	private TLongObjectHashMap<SlotData> mSlotData = new TLongObjectHashMap<SlotData>();
	private final @NonNull SharedLimitCalculator limitCalculator;
	
	
	/**
	 * In the dark theme the value boxes swap colours: the box is filled with the foreground colour
	 * and the text is drawn in the background colour.
	 */
	private boolean mSwapThemeValueColors;
	private Color mThemeValuesBackground;
	private Color mThemeValuesForeground;
	private Color mThemeLogarithmicLine;
	/**
	 * Thumbnail cache created lazily by drawVisualAnnotations under this object's lock and
	 * disposed under the same lock when the panel is removed.
	 */
	private ImageCache mThumbnailImageCache;

	/** Pending auto-scroll? */
	private boolean mAutoScrollPending;

	/**
	 * Builds a normal chart strip; the colour index feeds getCoreColor, and the shared limit
	 * calculator keeps limits consistent with the other panels that share it.
	 */
	public ChartPanel(@NonNull ChartHandlePanel chartHandlePanel, @NonNull SharedLimitCalculator limitCalculator,
			@Nullable ProcessingElementReference channelDescriptor, @NonNull String label,
			int colourIndex) {
		// The base block is tied to the timeline content reached through the handle panel's charts
		// panel.
		super(chartHandlePanel.getChartsPanel().getBaseTimelineContent());

		setRemovesOtherFocus(true);
		mChartHandlePanel = chartHandlePanel;
		this.channelDescriptor = channelDescriptor;
		this.label = label;
		this.colourIndex = colourIndex;
		this.limitCalculator = limitCalculator;
	}
	
	/**
	 * Builds a heat-map strip for one series: colour index -1 makes getCoreColor return dark gray,
	 * and the block type marks it as a heat-map panel.
	 */
	public ChartPanel(@NonNull ChartHandlePanel chartHandlePanel, @NonNull SharedLimitCalculator limitCalculator,
			@Nullable ProcessingElementReference channelDescriptor,
			@NonNull String label, int seriesIndex,
			ISeriesDataProvider seriesDataprovider, int zoomFactor) {
		this(chartHandlePanel,limitCalculator,channelDescriptor,label,-1);
		setType(Block.BlockType.HEAT_MAP_PANEL);
		heatmapZoomingFactor=zoomFactor;
		mseriesIndex=seriesIndex;
		mseriesDataprovider=seriesDataprovider;
	}

	/**
	 * Caliper, cross-section-marker, scale and image-load callbacks all just repaint, since every
	 * paint recomputes its drawing from the current model.
	 */
	public final void calipersChanged(@SuppressWarnings("unused") Calipers calipers) {
		repaint();
	}

	public final void crossSectionMarkerChanged(@SuppressWarnings("unused") CrossSectionMarker csm) {
		repaint();
	}

	public final @Nullable ProcessingElementReference getChannelDescriptor() {
		return channelDescriptor;
	}

	public @NonNull String getChannelLabel() {
		return label;
	}

	/**
	 * The chart comes from the handle panel on every call, so this strip always draws whatever
	 * chart the handle panel currently holds.
	 */
	public final @NonNull IChartDataProvider getChart() {
		return mChartHandlePanel.getChart();
	}

	/**
	 * Non-negative indices select a core colour; -1 gives dark gray; every other negative index
	 * gives null.
	 */
	public final @Nullable Color getCoreColor() {
		if (colourIndex >= 0)
			return Colors.getCoreColor(colourIndex);
		else if (colourIndex == COLOUR_INDEX_DARK_GRAY)
			return Colors.getDarkGray();
		else
			return null;
	}

	public ISeriesDataProvider getSeriesDataprovider() {
		return mseriesDataprovider;
	}

	public int getSeriesIndex() {
		return mseriesIndex;
	}


	public final void imageWasLoaded(@SuppressWarnings("unused") File file) {
		repaint();
	}

	public final void scaleChanged(@SuppressWarnings("unused") Scales scales) {
		repaint();
	}

	public void setHeatmapZoomingFactor(int zoom) {
		heatmapZoomingFactor = zoom;
	}

	public void setSeriesIndex(int index) {
		mseriesIndex = index;
	}

	/**
	 * Starts a delayed scroll of five slots when x is in an edge zone: with a 4-pixel slot the
	 * divider panel moves by -20 at the left edge or +20 at the right. The pending flag allows
	 * only one scheduled scroll at a time until autoScroll clears it.
	 */
	public final void setupAutoScroll(int x) {
		if (!mAutoScrollPending) {
			int amount = 0;

			if (isOverAutoScrollLeft(x)) {
				amount = -getSlotWidth() * 5;
			} else if (isOverAutoScrollRight(x)) {
				amount = getSlotWidth() * 5;
			}

			// Do we have a scroll?
			if (amount != 0) {
				mAutoScrollPending = true;
				// The lambda needs an effectively final copy of the amount.
				final int scroll = amount; // make final
				/*
				 * Auto-scroll needs to be done on the UI thread. It's also throttled so it doesn't scroll too fast for
				 * comfort.
				 */
				Task.scheduleOnUIThread(() -> autoScroll(scroll), null, 150, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Reports whether the value box for the cross-section marker would overflow the right edge if
	 * placed right of the marker. With no marker (left below 0) it answers false.
	 */
	public final boolean shouldDrawSeriesValuesOnLeft() {
		CrossSectionMarker csm = getCaptureDataProvider().getCrossSectionMarker();

		long csmLeft = csm.getLeft();
		if (csmLeft >= 0) {
			long csmRight = csm.getRight();
			long right = translateFromSlot(csmRight);

			boolean isRange = csm.isRange();
			long leftAtDensestScale = csm.getRangeLeftAtDensestScale();
			long rightAtDensestScale = csm.getRangeRightAtDensestScale() - 1;

			// A range covering a single slot has equal left and right slots, so its right pixel
			// edge is taken one slot width past the left to keep the box clear of the marker.
			if (isRange && csmLeft == csmRight) {
				right = translateFromSlot(csmLeft) + getSlotWidth();
			}

			return shouldDrawSeriesValuesOnLeft(right, leftAtDensestScale, rightAtDensestScale, isRange);
		} else
			return false;
	}

	/**
	 * In film-strip mode a left press on a thumbnail shows its full image and starts the
	 * annotation tracker instead of the base press handling; any other press falls through to the
	 * base block.
	 */
	@Override
	protected final void mouseDown(Point where, int button, int stateMask, int count) {
		if (button == 1) {
			if ((isFilmStrip()) && (showFullVisualAnnotation(where))) {
				setTracker(new VisualAnnotationTracker());
				return;
			}
		}

		super.mouseDown(where, button, stateMask, count);
	}

	/**
	 * Paints in layers, each over the last. Theme colours are refreshed first because later steps
	 * read them, and drawBackground must run before drawVisualAnnotationText because it rebuilds
	 * mSlotData, which the tooltip reads.
	 */
	@Override
	protected final void paintSelf(GC gc) {
		// The heat-map flag is read once so the series values and the cursor marker use the same
		// mode.
		boolean heatmapMode = getChart().isHeatMapLineEnabled();

		super.paintSelf(gc);
		updateThemeColors();
		drawBackground(gc);
		if (getChart().getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION) {
			drawVisualAnnotations(gc);
		} else {
			drawGraph(gc);
		}
		// Drawn after the graph so the logarithmic grid lines lie over the data.
		drawLogorithmicExponents(gc);
		drawCaliperEnds(gc);
		drawBookmarks(gc);
		drawCrossSectionMarker(gc);
		drawLimit(gc);
		drawCrossSectionMarkerSeriesValues(gc, heatmapMode);
		drawCursorMarker(gc, heatmapMode);
		drawVisualAnnotationText(gc);
	}

	/**
	 * Runs on every paint, so a theme change takes effect at the next repaint; unknown themes fall
	 * through to the dark colours.
	 */
	@Override
	protected final void updateThemeColors() {
		super.updateThemeColors();

		switch (StreamlinePreferences.getTheme()) {

			case LIGHT:
				mThemeLogarithmicLine = Colors.create(61, 56, 51);
				mThemeValuesBackground = Colors.create(204, 204, 230);
				mThemeValuesForeground = Colors.create(38, 38, 38);
				mSwapThemeValueColors = false;
				break;

			case DARK:
			default:
				mThemeLogarithmicLine = Colors.getWhite();
				mThemeValuesBackground = Colors.create(56, 56, 56);
				mThemeValuesForeground = Colors.getWhite();
				mSwapThemeValueColors = true;
				break;
		}
	}

	/**
	 * Registers this panel with the scales, cross-section marker and calipers so their changes
	 * trigger repaints; wasRemoved undoes each registration.
	 */
	@Override
	protected final void wasAdded(Block parent) {
		super.wasAdded(parent);

		ICaptureDataProvider dataProvider = getCaptureDataProvider();

		dataProvider.getScales().addListener(this);
		dataProvider.getCrossSectionMarker().addListener(this);
		dataProvider.getCalipers().addListener(this);
	}

	@Override
	protected final void wasRemoved(Block parent) {
		super.wasRemoved(parent);

		/* Clean up any images. */
		synchronized (this) {
			if (mThumbnailImageCache != null) {
				mThumbnailImageCache.dispose();
				mThumbnailImageCache = null;
			}
		}

		// Unregisters the three listeners added in wasAdded.
		ICaptureDataProvider dataProvider = getCaptureDataProvider();

		dataProvider.getScales().removeListener(this);
		dataProvider.getCrossSectionMarker().removeListener(this);
		dataProvider.getCalipers().removeListener(this);
	}

	/**
	 * Runs on the UI thread after the 150 ms delay. The pending flag is cleared first so a later
	 * drag can schedule again. The scroll happens only if the pointer is still in the edge zone
	 * matching the direction; the divider panel then moves by the amount and the current tracker
	 * gets a drag at the pointer's x, which for VisualAnnotationTracker calls setupAutoScroll
	 * again, so scrolling repeats while the pointer stays at the edge.
	 */
	@SuppressWarnings("null")
	private final void autoScroll(int amount) {
		mAutoScrollPending = false;

		int x = fromDisplay(getDisplay().getCursorLocation()).x;

		if (((amount < 0) && isOverAutoScrollLeft(x)) || ((amount > 0) && isOverAutoScrollRight(x))) {
			BaseTimelineContent content = getBaseTimelineContent();
			content.getDividerPanel().setPosition(content.getDividerPanel().getPosition() + amount);

			DragTracker tracker = getTracker();
			if (tracker != null)
				tracker.mouseDrag(new Point(x, 0), 0);
		}
	}

	/**
	 * Fills each row of seriesValues with x,y pairs, one per slot from first to last inclusive,
	 * taken from the calculator's per-channel data for series mseriesIndex. Unlike createPolygons
	 * it writes no closing corner points and no heights.
	 */
	private final void createHeatMapPolygons(final IChartDataProvider chart, final long first, final long last,
			final TIntSet selection, int[][] seriesValues, GC gc) {
		Rectangle bounds = getLocalBounds();

		// Subtract two pixels to leave room for the bottom outline
		int height = bounds.height - 2;
		int bottom = bounds.y + height;

		// Round down to slot zero - there is nothing before slot 0.

		long firstVisibleSlot = first >= 0 ? first : 0;
		int slots = getCaptureDataProvider().getLastBinCount();

		SeriesComposition seriesComposition = chart.getSeriesComposition();
		boolean log10 = seriesComposition == SeriesComposition.LOG10;
		boolean percentage = chart.isPercentage();
		int slot, slotWidth;
		double y;

		@NonNull
		ZoomLevel zoomLevel = mChartHandlePanel.getCaptureDataProvider().getScales().getZoomLevel();
		slotWidth = getSlotWidth();
		// The calculator returns data for firstVisibleSlot to last and decides whether the shared
		// limit changed.
		SharedLimitCalculator.Result result = limitCalculator.calculateHeatMap(chart, zoomLevel, (int) firstVisibleSlot,
				(int) last, slots, selection);
		// On a new limit the scaled value is cached and the label text drawn at once; for example
		// an actual limit of 5000 with divisor 50 caches 100 with divisor 50.
		if (result.updateLimit) {
			double divisor = percentage ? result.percentScaleDivisor : 1;
			double limit = result.actualLimit / divisor;

			mLastLimitScaled = limit;
			mLastLimitDivisor = divisor;
			mLimitIsDirty = false;

			updateLimit(gc, limit);
		} else {
			// No new limit: remember whether the calculator flagged the old one as stale so
			// drawLimit recomputes it.
			mLimitIsDirty |= result.limitIsDirty;
		}

		// For log10 percentage charts the values are multiplied before taking the log and the
		// plateau is the log of the larger of divisor and limit; with divisor 100 and limit 80 the
		// multiplier is 100 and the plateau log10(100 × 100) = 4. Otherwise the plateau is the
		// actual limit.
		double log10Multiplier = percentage ? (100.0 * 100.0 / result.percentScaleDivisor) : 1;
		double log10Limit = result.percentScaleDivisor;
		double plateau = (log10 && percentage)
				? Math.log10(Math.max(log10Limit, result.actualLimit) * log10Multiplier)
				: result.actualLimit;

		for (int row = 0; row < result.perSeriesData.length; row++) {
			double[] r = result.perSeriesData[row][mseriesIndex];

			int[] subarray = seriesValues[row];
			int i = 0;
			// The slot before firstVisibleSlot (-1) reuses the first value so the line enters from
			// the left edge at the same height.
			for (long index = first; index <= last; ++index) {
				if (index < slots) {
					double d;

					if (index >= firstVisibleSlot)
						d = r[(int) (index - firstVisibleSlot)];
					else
						d = r.length > 0 ? r[0] : 0;

					// Negative values are clamped to 0 so log10 gives negative infinity rather
					// than NaN; the d <= 0 test then puts the point at bottom + 1.
					if (d < 0)
						d = 0;

					if (log10)
						d = Math.log10(percentage ? (d * log10Multiplier) : d);

					// Scales d to pixels from the bottom: with height 98, bottom 98 and d half the
					// plateau, y = 98 - 49 = 49.
					y = (d <= 0) ? (bottom + 1) : (bottom - (((int) (height * d / plateau))));
					slot = (int) translateFromSlot(index);
					// The x coordinate is the centre of the slot: its left pixel plus half the
					// slot width.
					subarray[i++] = slot + (slotWidth / 2);
					subarray[i++] = (int) y;
				} else {
					// Slots past the captured data drop to the baseline at the previous slot's x;
					// the draw methods later shift or trim these points.
					y = bottom + 1;

					slot = (int) translateFromSlot(index - 1);
					subarray[i++] = slot + (slotWidth / 2);
					subarray[i++] = (int) y;
				}
			}
		}
	}

	/**
	 * Create polygons for the chart.
	 *
	 * @param chart The chart to create polygons for.
	 * @param first The first visible slot.
	 * @param last The last visible slot.
	 * @param selection The selected processes and threads as a single array, or <code>null</code> for 'all'.
	 * @param seriesValues Receives an array of polygon descriptors, one for each series.
	 * @param heights Receives the normalised heights of each polygon.
	 * @param gc The gc to draw the limit to
	 */
	private final void createPolygons(final IChartDataProvider chart, final long first, final long last,
			final TIntSet selection, final int[][] seriesValues, final int[] heights, GC gc) {
		// Uses the same pixel geometry as createHeatMapPolygons: two pixels below the drawing area
		// are kept for the border line.
		Rectangle bounds = getLocalBounds();

		// Subtract two pixels to leave room for the bottom outline
		int height = bounds.height - 2;
		int bottom = bounds.y + height;

		// Round down to slot zero - there is nothing before slot 0.
		int totalCount = (int) (1 + last - first);

		long firstVisibleSlot = first >= 0 ? first : 0;
		int slots = getCaptureDataProvider().getLastBinCount();

		double[] previous = new double[totalCount];

		SeriesComposition seriesComposition = chart.getSeriesComposition();
		GraphRenderingType renderingType = chart.getRenderingType();
		// Stacking adds each series onto the totals of the series processed before it, and log10
		// is applied after stacking.
		boolean stacked = seriesComposition == SeriesComposition.STACKED;
		boolean log10 = seriesComposition == SeriesComposition.LOG10;
		boolean filled = renderingType == GraphRenderingType.FILLED;
		boolean percentage = chart.isPercentage();
		// Whether the handle panel is open is passed to the calculator, and it decides between
		// aggregate and per-channel data in preflightData.
		boolean isOpen = mChartHandlePanel.isOpen();
		int slot, slotWidth;
		double y;

		@NonNull
		ZoomLevel zoomLevel = mChartHandlePanel.getCaptureDataProvider().getScales().getZoomLevel();
		slotWidth = getSlotWidth();

		// Same limit handling as in createHeatMapPolygons; both methods write the same cached
		// fields.
		SharedLimitCalculator.Result result = limitCalculator.calculateNormal(isOpen, chart, zoomLevel,
				(int) firstVisibleSlot, (int) last, slots, selection);
		if (result.updateLimit) {
			double divisor = percentage ? result.percentScaleDivisor : 1;
			double limit = result.actualLimit / divisor;

			mLastLimitScaled = limit;
			mLastLimitDivisor = divisor;
			mLimitIsDirty = false;

			updateLimit(gc, limit);
		} else {
			mLimitIsDirty |= result.limitIsDirty;
		}

		// Log scaling follows the same rules as createHeatMapPolygons; with divisor 100 and limit
		// 80 the plateau is 4 decades.
		double log10Multiplier = percentage ? (100.0 * 100.0 / result.percentScaleDivisor) : 1;
		double log10Limit = result.percentScaleDivisor;
		double plateau = (log10 && percentage)
				? Math.log10(Math.max(log10Limit, result.actualLimit) * log10Multiplier)
				: result.actualLimit;

		// Walk the series in reverse order
		List<ISeriesDataProvider> seriesList = result.seriesList;
		int size = seriesList.size();

		// Chooses which channel's data this panel shows, from channelDescriptor.
		int targetChannelIndex = result.getTargetChannelIndex(channelDescriptor);

		// Walks the series backwards, so when stacked, series 0 accumulates all the others and is
		// tallest; the draw methods go forwards, so taller shapes are painted first and smaller
		// ones land on top where they stay visible.
		for (int i = size; --i >= 0;) {
			int[] r = seriesValues[i];
			int index = 0;

			// heights[i] starts at the baseline and falls to the smallest y, the series' highest
			// point, which drawFillChart uses as the top of its gradient.
			heights[i] = bottom;
			double[] values = result.getPerSeriesData(targetChannelIndex, i);
			for (long j = first; j <= last; ++j) {
				if (j < slots) {
					double d;

					if (j >= firstVisibleSlot) {
						d = values[(int) (j - firstVisibleSlot)];
					} else {
						d = values.length > 0 ? values[0] : 0;
					}

					if (d < 0)
						d = 0;

					// With stacking, two series valued 3 and 5 at a slot give the later-walked
					// series 3 and series 0 the total 8.
					if (stacked) {
						d += previous[(int) (j - first)];
						previous[(int) (j - first)] = d;
					}
					if (log10)
						d = Math.log10(percentage ? (d * log10Multiplier) : d);

					y = (d <= 0) ? (bottom + 1) : (bottom - (((int) (height * d / plateau))));
					if (y < heights[i])
						heights[i] = (int) y;
					slot = (int) translateFromSlot(j);
					r[index++] = slot + (slotWidth / 2);
					r[index++] = (int) y;
				} else {
					y = bottom + 1;

					slot = (int) translateFromSlot(j - 1);
					r[index++] = slot + (slotWidth / 2);
					r[index++] = (int) y;
				}
			}

			/*
			 * Add the line bottom right
			 */
			if (filled) {
				slot = (int) translateFromSlot(last);
				r[index++] = slot;
				r[index++] = (int) (y = bottom + 1);

				/*
				 * Line bottom left
				 */
				slot = bounds.x - slotWidth;
				r[index++] = slot;
				r[index++] = (int) (y = bottom + 1);
			}
		}
	}

	/**
	 * Fills values with each series' value over the inclusive densest-scale range (aggregate when
	 * channelDescriptor is null, else for that channel) and merges each series' best format, so
	 * all rows share one scale and unit prefix. With no series it falls back to the format for
	 * 1.0.
	 */
	private ScaledFormat determineFormat(long leftSlotAtDensestLevel, long rightSlotAtDensestLevel, double[] values) {
		IChartDataProvider chart = getChart();
		TIntSet selectedIds = getSelectedIds();
		boolean isPercentage = getChart().isPercentage();
		ScaledFormat chosenFormat = null;
		int seriesCount = chart.getSeries().size();
		// The limit divisor rescales raw values the way the limit was rescaled; 0, meaning no
		// limit has been computed yet, is treated as 1.
		double divisor = mLastLimitDivisor == 0 ? 1 : mLastLimitDivisor;
		for (int i = 0; i < seriesCount; i++) {

			@Nullable
			ProcessingElementReference processingElementReference = channelDescriptor;
			ISeriesDataProvider series = chart.getSeries().get(i);
			if (processingElementReference == null) {
				values[i] = series.getAggregateValueOfRangeFromDensestLevel((int) leftSlotAtDensestLevel,
						(int) rightSlotAtDensestLevel, selectedIds);
			} else {
				values[i] = series.getCoreValueOfRangeFromDensestLevel(processingElementReference,
						(int) leftSlotAtDensestLevel, (int) rightSlotAtDensestLevel, selectedIds);
			}

			ScaledFormat newFormat = ScaledFormat.getBestFormat(values[i] / divisor, isPercentage, -1, series.getConfig().getUnits());
			if (chosenFormat != null) {
				chosenFormat = newFormat.mergeWith(chosenFormat);
			} else {
				chosenFormat = newFormat;
			}
		}

		chosenFormat = chosenFormat != null ? chosenFormat
				: ScaledFormat.getBestFormat(1.0, isPercentage, -1, null);

		return chosenFormat;
	}

	/**
	 * Film-strip charts get the placeholder and marker background; other charts get the grouped
	 * background from the base class.
	 */
	private final void drawBackground(GC gc) {
		if (isFilmStrip())
			drawFilmStripBackground(gc);
		else {
			drawBackgroundWithVerticalGroupingMarkers(gc, true);
		}
	}

	/**
	 * Draws each slot as a filled bar spanning from the series' own y down to the y of the next
	 * series, or to the bottom for the last series, so stacked series form adjacent segments. With
	 * a 6-pixel slot each bar starts 2 pixels left of the slot centre and is 5 pixels wide,
	 * leaving a 1-pixel gap.
	 */
	private final void drawBarChart(GC gc, int[][] seriesValues, boolean desaturate) {
		IChartDataProvider chart = getChart();
		int seriesCount = chart.getSeries().size();
		int savedAntialias = gc.getAntialias();
		int slotWidth = getSlotWidth();

		gc.setAntialias(SWT.OFF);

		if (seriesCount > 0) {
			Rectangle bounds = getLocalBounds();
			StreamlineTheme theme = StreamlinePreferences.getTheme();
			int h = bounds.height, y, y2, w;

			w = slotWidth - 1;
			for (int series = 0; series < seriesCount; ++series) {
				RGB color = chart.getSeries().get(series).getConfig().getColor();
				if (desaturate)
					color = theme.desaturate(color);

				y2 = (bounds.y + h) - 1;

				for (int i = 0, s = seriesValues[0].length; i < s; i += 2) {
					int[] r = seriesValues[series];
					gc.setBackground(Colors.darken(color, 30));

					y = r[i + 1];
					y2 = (series == seriesCount - 1) ? y2 : seriesValues[series + 1][i + 1];

					gc.fillRectangle(r[i] + 1 - (slotWidth / 2), y, w, y2 + 1 - y);
				}
			}

			gc.setAntialias(savedAntialias);
		}
	}

	/**
	 * Draws the value box for the cross-section marker or selected range. Which side to draw on
	 * comes from the charts panel rather than from this panel's own width check.
	 */
	private final void drawCrossSectionMarkerSeriesValues(GC gc, boolean heatmapMode) {
		if (shouldHideData())
			return;

		CrossSectionMarker csm = getCaptureDataProvider().getCrossSectionMarker();
		long csmLeft = csm.getLeft();

		if (csmLeft >= 0) {
			long csmRight = csm.getRight();

			long left = translateFromSlot(csmLeft);
			long right = translateFromSlot(csmRight);

			boolean isRange = csm.isRange();
			// The densest-scale bounds are converted to an inclusive range, and a one-slot range
			// is widened to a slot width in pixels, as in shouldDrawSeriesValuesOnLeft.
			long leftAtDensestScale = csm.getRangeLeftAtDensestScale();
			long rightAtDensestScale = csm.getRangeRightAtDensestScale() - 1;

			if (isRange && csmLeft == csmRight) {
				right = left + getSlotWidth();
			}

			boolean drawOnLeft = mChartHandlePanel.getChartsPanel().shouldDrawSeriesValuesOnLeft();

			drawSeriesValues(gc, heatmapMode, left, right, leftAtDensestScale, rightAtDensestScale, isRange, drawOnLeft);
		}
	}

	/**
	 * Draws a three-pixel vertical marker at the hovered slot's centre and a value box for that
	 * single slot; it is skipped for annotation charts and hidden data.
	 */
	private final void drawCursorMarker(GC gc, boolean heatmapMode) {
		IChartDataProvider chart = getChart();
		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION || shouldHideData())
			return;

		// The position readout is refreshed on every paint, even when no slot is hovered.
		updatePositionReadout();

		long slot = getLastMouseSlot();
		int slotWidth = getSlotWidth();

		// -1 means there is no last mouse slot.
		if (slot != -1L) {
			Rectangle bounds = getLocalBounds();
			long left = translateFromSlot(slot) + slotWidth / 2;

			// Allows one or two pixels of slack so the side lines still show when the centre line
			// is just off an edge.
			if ((left + 2 >= bounds.x) && (left - 1 < bounds.x + bounds.width)) {
				int startX = (int) left;
				int saved = gc.getAntialias();

				gc.setAntialias(SWT.OFF);
				// Alpha 102 of 255 makes the white centre line and black side lines about 40%
				// opaque.
				gc.setAlpha(102);
				gc.setForeground(Colors.getWhite());

				gc.drawLine(startX, bounds.y, startX, bounds.y + bounds.height - 1);
				gc.setForeground(Colors.getBlack());
				gc.drawLine(startX - 1, bounds.y, startX - 1, bounds.y + bounds.height - 1);
				gc.drawLine(startX + 1, bounds.y, startX + 1, bounds.y + bounds.height - 1);

				gc.setAlpha(255);
				gc.setAntialias(saved);
			}

			// Rounds the mouse x down to a slot boundary, for example x 23 with 4-pixel slots
			// gives 20; the box is then placed from that edge.
			long mouseSlot = getMouseX() / slotWidth;
			mouseSlot *= slotWidth;
			Scales scales = getCaptureDataProvider().getScales();
			@NonNull
			ZoomLevel zoomLevel = scales.getZoomLevel();
			@NonNull
			ZoomLevel densestZoomLevel = scales.getDensestZoomLevel();
			// The hovered slot covers densest-scale positions from its own start to one before the
			// next slot's start, inclusive.
			long leftAtDensestLevel = Position.scale(slot, zoomLevel, densestZoomLevel);
			long rightAtDensestLevel = Position.scale(slot + 1, zoomLevel, densestZoomLevel) - 1;

			long leftEdge = mouseSlot;
			long rightEdge = mouseSlot;

			boolean drawOnLeft = shouldDrawSeriesValuesOnLeft(leftEdge, leftAtDensestLevel, rightAtDensestLevel, false);

			drawSeriesValues(gc, heatmapMode, leftEdge, rightEdge, leftAtDensestLevel, rightAtDensestLevel, false,
					drawOnLeft);
		}
	}

	/**
	 * Draw a filled line chart.
	 *
	 * @param gc The GC to draw to.
	 * @param seriesValues An array of areas to draw, one for each series in the graph.
	 * @param heights The normalised heights of each polygon.
	 * @param desaturate Use desaturated colours?
	 */
	private final void drawFillChart(GC gc, int[][] seriesValues, int[] heights, boolean desaturate) {
		// Fills each series polygon with a vertical gradient from its highest point to the bottom,
		// then outlines it in the series colour. Desaturated passes use lighter darkening in the
		// light theme.
		IChartDataProvider chart = getChart();
		int seriesCount = chart.getSeries().size();

		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		Color c1, c2;
		int left = bounds.x;
		int bottom = bounds.y + bounds.height - 1;
		int saved = gc.getAntialias();

		gc.setAntialias(SWT.ON);

		StreamlineTheme theme = StreamlinePreferences.getTheme();
		// sso counts the trailing points that lie past the captured data; with the last visible
		// slot 99 and 95 bins, points for slots 95 to 100 give 100 + 1 - 95 = 6.
		long slf = getLastVisibleSlot() + 1;
		long ld = getCaptureDataProvider().getLastBinCount();
		int sso = (slf > ld) ? (int) (slf + 1 - ld) : 0;

		int slotWidth = getSlotWidth();

		for (int series = 0; series < seriesCount; ++series) {
			RGB color = chart.getSeries().get(series).getConfig().getColor();

			if (desaturate)
				color = theme.desaturate(color);

			if ((theme != StreamlineTheme.DARK) && desaturate) {
				c1 = Colors.darken(color, 5);
				c2 = Colors.darken(color, 15);
			} else {
				c1 = Colors.darken(color, 10);
				c2 = Colors.darken(color, 35);
			}

			Pattern p = new Pattern(gc.getDevice(), left, heights[series], left, bottom, c1, 255, c2, 255);

			gc.setBackgroundPattern(p);

			int[] r = seriesValues[series];

			// The last in-data x sits 2*sso + 6 ints from the end (before the beyond-data pairs
			// and the four corner ints), and the first beyond-data x at 2*sso + 4. Shifting both
			// by half a slot moves the drop to the right edge of the last data slot.
			if (sso > 0 && r.length >= 2 * sso + 6) {
				r[r.length - (2 * sso + 6)] += (slotWidth / 2);
				r[r.length - (2 * sso + 4)] += (slotWidth / 2);
			}

			gc.fillPolygon(r);
			p.dispose();
			gc.setForeground(Colors.create(color));
			gc.drawPolygon(r);

			// The shift is undone because drawGraph reuses the same arrays for its desaturated
			// passes outside the calipers.
			if (sso > 0 && r.length >= 2 * sso + 6) {
				r[r.length - (2 * sso + 6)] -= (slotWidth / 2);
				r[r.length - (2 * sso + 4)] -= (slotWidth / 2);
			}
		}

		gc.setAntialias(saved);
	}

	/**
	 * Paints the film-strip backdrop: placeholder images tiled at the thumbnail spacing, then for
	 * each visible slot with annotations, marker bars in the top and bottom gutters. mSlotData is
	 * rebuilt along the way for the hover tooltip.
	 */
	private final void drawFilmStripBackground(GC gc) {
		gc.setBackground(getThemeBackground());

		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		gc.fillRectangle(bounds);
		gc.setForeground(getThemeBorder());

		int saved = gc.getAntialias();
		gc.setAntialias(SWT.OFF);

		int top = bounds.y;
		int bottom = bounds.y + bounds.height - 1;
		long firstVisibleSlot = getFirstVisibleSlot(), lastVisibleSlot = getLastVisibleSlot();
		long left, slot;
		int slotWidth, step, width;

		mSlotData.clear();

		if (StreamlinePreferences.getTheme() == StreamlineTheme.LIGHT) {
			gc.setBackground(DARK_BACKGROUND);

			gc.fillRectangle(bounds.x, bounds.y + VISUAL_ANNOTATION_V_GUTTER, bounds.width,
					bounds.height - VISUAL_ANNOTATION_V_GUTTER * 2);
		}

		/*
		 * Draw the blank images
		 */
		Image image = StreamlinePlugin.getImage("VisualAnnotationBlank.png");
		width = image.getBounds().width;
		slotWidth = getSlotWidth();
		// Placeholders repeat every step slots, starting at a multiple of step, so they stay
		// aligned as the view scrolls: image width 62 and 8-pixel slots give step 8, and first
		// slot 21 starts at 16.
		step = (width + 2) / slotWidth;
		slot = firstVisibleSlot - (firstVisibleSlot % step);
		top += VISUAL_ANNOTATION_V_GUTTER;

		for (; slot <= lastVisibleSlot; slot += step) {
			left = translateFromSlot(slot) + 1;

			if ((left + width >= bounds.x) && (left < bounds.x + bounds.width))
				gc.drawImage(image, (int) left, top);
		}

		int count;
		@NonNull
		ZoomLevel zoomLevel;
		long timeSlot;

		zoomLevel = getCaptureDataProvider().getScales().getZoomLevel();

		/*
		 * Draw the annotation marker
		 */
		@Nullable
		VisualAnnotationData visualAnnotationData = getChart().getVisualAnnotationData();
		if (visualAnnotationData != null) {
			List<VisualAnnotation> list = visualAnnotationData.getAnnotations();
			count = list.size();

			if (count > 0) {
				// Markers go in the gutters, so top moves back to the edge and bottom to the lower
				// gutter.
				top -= VISUAL_ANNOTATION_V_GUTTER;
				bottom -= VISUAL_ANNOTATION_V_GUTTER - 1;

				// Each slot start is converted to nanoseconds and searched; a negative result
				// becomes the insertion point (-index - 1), the first annotation at or after the
				// slot start, which counts only if it maps back to this same slot.
				for (timeSlot = firstVisibleSlot; timeSlot < lastVisibleSlot; ++timeSlot) {
					long ts = Position.scale(timeSlot, zoomLevel, Scales.ONE_NANOSECOND_ZOOM_LEVEL);

					int index = ITimeStampedData.binarySearch(list, ts);
					if (index < 0)
						index = -index - 1;

					if (index < count) {
						VisualAnnotation va = list.get(index);

						if (timeSlot == Position.scale(va.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel)) {
							left = translateFromSlot(timeSlot) + 1;
							width = slotWidth - 2;

							if ((left + width >= bounds.x) && (left < bounds.x + bounds.width)) {
								gc.setBackground(
										va.getText() != null ? THEME_VISUAL_ANNOTATION_WITH_TEXT_MARKER : THEME_VISUAL_ANNOTATION_MARKER);
								gc.fillRectangle((int) left, top, width, VISUAL_ANNOTATION_V_GUTTER);
								gc.fillRectangle((int) left, bottom, width, VISUAL_ANNOTATION_V_GUTTER);
							}

							/*
							 * Is there more than one?
							 */

							int total = 1;
							// Counts the following annotations that map to the same slot; with
							// three in one slot, total is 3 and a narrower dark bar marks the
							// group.
							while (++index < count) {
								VisualAnnotation another = list.get(index);

								if (timeSlot != Position.scale(another.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel))
									break;

								++total;
							}

							mSlotData.put(timeSlot, new SlotData(va, total));

							if (total > 1) {
								left += 1;
								width = slotWidth - 4;

								if ((left + width >= bounds.x) && (left < bounds.x + bounds.width)) {
									gc.setBackground(Colors.getDarkGray());
									gc.fillRectangle((int) left, top + 1, width, VISUAL_ANNOTATION_V_GUTTER - 2);
									gc.fillRectangle((int) left, bottom + 1, width, VISUAL_ANNOTATION_V_GUTTER - 2);
								}
							}
						}
					}
				}
			}
		}

		gc.setAntialias(saved);
	}

	/**
	 * Draws the data graph, or a centred 'hidden' message when any series hides its data. Points
	 * are built once, then drawn in normal colours clipped to the calipers and in desaturated
	 * colours left and right of them, and finally the bottom border is drawn.
	 */
	private final void drawGraph(GC gc) {
		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		IChartDataProvider chart = getChart();

		if (shouldHideData()) {
			gc.setForeground(Colors.isDark(getThemeBackground()) ? Colors.getWhite() : Colors.getBlack());

			TextDrawing.drawText(gc, ChartMessages.HIDDEN, bounds.x, bounds.y, bounds.width, bounds.height,
					SWT.CENTER, SWT.CENTER);
			return;
		}

		GraphRenderingType renderingType = chart.getRenderingType();
		boolean filled = (renderingType == GraphRenderingType.FILLED);
		// Widen the range to include something off to the left / right
		long first = getFirstVisibleSlot() - 1;
		long last = getLastVisibleSlot() + 1;
		TIntSet selectedIds = getSelectedIds();
		// In heat-map mode there is one row per core channel instead of one per series.
		int seriesCount = getChart().isHeatMapLineEnabled() ? chart.getCoreInformationProvider().getChannelCount()
				: chart.getSeries().size();
		int totalCount = (int) (1 + last - first);

		// Data is requested up front only when there is a selection; with a null selection no
		// preflight is done.
		if (selectedIds != null)
			preflightData(chart, first, last, selectedIds);

		/*
		 * Create the polygons
		 */

		int[][] seriesValues = new int[seriesCount][totalCount * 2 + (filled ? 4 : 0)];
		int[] heights = new int[seriesCount];

		if (!getChart().isHeatMapLineEnabled()) {
			createPolygons(chart, first, last, selectedIds, seriesValues, heights, gc);
		} else {
			createHeatMapPolygons(chart, first, last, selectedIds, seriesValues, gc);
		}

		/* Draw the chart in the normal colour */

		Rectangle clip = gc.getClipping();
		Calipers calipers = getCaptureDataProvider().getCalipers();
		long left = calipers.getLeft();
		long right = calipers.getRight();

		// The normal pass is clipped to the caliper span only when a caliper edge falls within the
		// widened range; otherwise it is drawn unclipped.
		if (((left > first) && (left <= last)) || ((right < last) && (right >= first))) {
			int x1, x2;

			x1 = (int) translateFromSlot((left > first) ? left : first);
			x2 = (int) translateFromSlot((right < last) ? right : last);
			gc.setClipping(clip.intersection(new Rectangle(x1, bounds.y, x2 - x1, bounds.height)));
		}

		drawGraph(gc, seriesValues, heights, false);

		/* Draw the chart desaturated outside the calipers */

		if (left > Math.max(first, 0)) {
			gc.setClipping(Geometry.intersect(clip, bounds.x, bounds.y,
					Math.min(translateFromSlot(left) - bounds.x, bounds.width), bounds.height));
			drawGraph(gc, seriesValues, heights, true);
		}

		if (right < last) {
			// From here right holds a pixel x rather than a slot.
			right = translateFromSlot(right);
			gc.setClipping(Geometry.intersect(clip, right, bounds.y, bounds.width - right, bounds.height));
			drawGraph(gc, seriesValues, heights, true);
		}

		// The original clip is restored before the border so the border spans the full width.
		gc.setClipping(clip);

		gc.setForeground(getThemeBorder());
		int saved = gc.getAntialias();
		gc.setAntialias(SWT.OFF);
		int bottom = bounds.y + bounds.height - 1;
		gc.drawLine(bounds.x, bottom, bounds.x + bounds.width - 1, bottom);
		gc.setAntialias(saved);
	}

	/**
	 * Chooses the renderer from the chart's rendering type; FILLED and any unlisted type use the
	 * filled chart.
	 */
	private final void drawGraph(GC gc, int[][] seriesValues, int[] heights, boolean desaturate) {
		switch (getChart().getRenderingType()) {
		case LINE:
			drawLineChart(gc, seriesValues, desaturate);
			break;
		case BAR:
			drawBarChart(gc, seriesValues, desaturate);
			break;
		case HEATMAP:
			drawHeatMapLines(gc, seriesValues, desaturate);
			break;
		default:
			drawFillChart(gc, seriesValues, heights, desaturate);
			break;
		}
	}

	/**
	 * Draw a heat map line chart.
	 *
	 * @param gc The GC to draw to.
	 * @param seriesValues An array of areas to draw, one for each series in the graph.
	 * @param desaturate Use desaturated colours?
	 */

	private final void drawHeatMapLines(GC gc, int[][] seriesValues, boolean desaturate) {
		// Draws each core as a horizontal band of thick line segments, one per slot, whose colour
		// comes from the point's y as a percentage of the panel height; the bands are stacked down
		// the panel using the spacing rules shared with drawHeatmapSeriesValues.
		IChartDataProvider chart = getChart();

		int slotWidth = getSlotWidth();
		int w = slotWidth - 1;
		int saved = gc.getAntialias();

		gc.setAntialias(SWT.OFF);

		long slf = getLastVisibleSlot();
		long ld = getCaptureDataProvider().getLastBinCount();
		// Counts trailing slots past the data from the last visible slot; the trim below drops
		// that many pairs from a copy and shifts the new last x right by half a slot.
		int sso = (slf > ld) ? (int) (slf + 1 - ld) : 0;

		// Bands are at least one tooltip row thick; startY puts the first line's centre half a
		// band down, for example 6 for a 12-pixel band.
		int blockWidth = Math.max(heatmapZoomingFactor, HEATMAPLINE_MIN_BLOCK_HEIGHT);
		int startY = (blockWidth + 1) / 2;
		int y_pos = startY;

		gc.setLineWidth(blockWidth);

		int totalHeight = getHeight();
		int coreCount = chart.getCoreInformationProvider().getChannelCount();

		// Each band gets an equal share of the height minus the gaps, but no less than the band
		// width: 100 pixels, 4 cores and 12-pixel bands give 23.5 + 2 = 25.5, putting the centres
		// at 6, 31, 57 and 82.
		double blockSpace = Math
				.max((totalHeight - HEATMAPLINE_BLOCK_SPACING * (coreCount - 1)) / (double) coreCount, blockWidth)
				+ HEATMAPLINE_BLOCK_SPACING;

		for (int coreIndex = 0; coreIndex < coreCount; coreIndex++) {
			int[] subarray = seriesValues[coreIndex];
			int[] r_extra = null;
			if (sso > 0 && subarray.length - sso * 2 >= 2) { // if the visible range extends past the captured data
				// drop the values for the slots beyond the data
				r_extra = new int[subarray.length - sso * 2];
				System.arraycopy(subarray, 0, r_extra, 0, r_extra.length);
				r_extra[r_extra.length - 2] += (slotWidth / 2);
				subarray = r_extra;
			}

			// Leaves out the trailing ints: four when the chart is filled, otherwise the final
			// pair.
			int extra = 4;
			boolean filled = chart.getRenderingType() == GraphRenderingType.FILLED;

			if (!filled) {
				extra = 2;
			}

			int s = subarray.length - extra;

			int y = 0, ex = 0;
			int next_y_pos = (int) ((coreIndex + 1) * blockSpace) + startY;
			for (int i = 0; i < s; i += 2) {
				ex = subarray[i];
				int x = ex + 1 - (slotWidth / 2);
				y = subarray[i + 1];
				// A point at y 30 in a 120-pixel panel gives 25; smaller y (higher value) gives a
				// smaller ratio.
				int y_independent = (100 * y) / totalHeight;
				gc.setForeground(getHeatMapColorMapping(y_independent, desaturate));
				gc.drawLine(x, y_pos, x + w, y_pos);

			}

			y_pos = next_y_pos;
		}
		gc.setLineWidth(1);
		gc.setAntialias(saved);
	}

	/**
	 * Builds a full-height box listing one value per core channel for series mseriesIndex, each
	 * row aligned with its band in drawHeatMapLines. All values share one merged format, as in
	 * determineFormat.
	 */
	private final void drawHeatmapSeriesValues(GC gc, long left, long right, long leftAtDensestScale,
			long rightAtDensestScale, boolean isRange, boolean drawOnLeft) {

		IChartDataProvider chart = getChart();
		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
			return;

		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		int savedAntialias = gc.getAntialias();

		gc.setAntialias(SWT.OFF);

		ISeriesDataProvider series = chart.getSeries().get(mseriesIndex);

		final IChartDataProvider.@NonNull IChartCoreInformationProvider chartCoreInfoProvider = chart
				.getCoreInformationProvider();

		final @NonNull
		ProcessingElementReference @NonNull [] channelDescriptors = chartCoreInfoProvider.getChannelDescriptors();

		int channelCount = channelDescriptors.length;

		String[] strings = new String[channelCount];
		int[] widths = new int[channelCount];
		int maxWidth = 0;

		gc.setFont(FONT_TOOLTIP);

		boolean average = isRange && chart.isAverageSelection();

		// determine the value for each core channel
		double[] values = new double[channelCount];
		TIntSet selectedIds = getSelectedIds();
		boolean isPercentage = getChart().isPercentage();
		ScaledFormat chosenFormat = null;
		double divisor = mLastLimitDivisor == 0 ? 1 : mLastLimitDivisor;
		for (int i = 0; i < channelCount; i++) {

			values[i] = series.getCoreValueOfRangeFromDensestLevel(channelDescriptors[i], (int) leftAtDensestScale,
					(int) rightAtDensestScale, selectedIds);

			ScaledFormat newFormat = ScaledFormat.getBestFormat(values[i] / divisor, isPercentage, -1,
					series.getConfig().getUnits());
			if (chosenFormat != null) {
				chosenFormat = newFormat.mergeWith(chosenFormat);
			} else {
				chosenFormat = newFormat;
			}
		}

		if (chosenFormat == null) {
			chosenFormat = ScaledFormat.getBestFormat(1, isPercentage, -1, null);
		}

		for (int i = 0; i < channelCount; i++) {
			strings[i] = chosenFormat.format(values[i] / divisor, series.getConfig().getUnits());

			if (average && (series.isAverageSelectionPossible()))
				strings[i] = strings[i] + AVERAGE;

			widths[i] = gc.stringExtent(strings[i]).x;
			if (maxWidth < widths[i])
				maxWidth = widths[i];
		}

		/*
		 * Draw the background rectangle. If the text will not fit, bunch up everything toward the start of the view.
		 */
		int h = bounds.height;

		// Uses the same band thickness and spacing formula as drawHeatMapLines so the labels line
		// up with the bands.
		int legendHeight = Math.max(heatmapZoomingFactor, HEATMAPLINE_MIN_BLOCK_HEIGHT);

		/*
		 * value in the middle of the box
		 */
		double blockSpace = Math.max(
				(h - HEATMAPLINE_BLOCK_SPACING * (channelCount - 1)) / (double) (channelCount), legendHeight)
				+ HEATMAPLINE_BLOCK_SPACING;
		// Offsets text within a band; when the band equals the font height, the offset is 0.
		int actualVerticalCenter = (legendHeight - FONT_TOOLTIP_HEIGHT) / 2;

		int y = 0;
		int w2 = maxWidth + CORNER_RADIUS;

		long x;
		// On the left the box ends a corner radius before the marker and is clamped to the panel's
		// left edge; on the right it starts a corner radius past the right edge.
		if (drawOnLeft) {
			x = left - (CORNER_RADIUS + w2);

			if (x < bounds.x)
				x = bounds.x;
		} else {
			x = right + CORNER_RADIUS;
		}

		gc.setAntialias(SWT.ON);
		gc.setBackground(mSwapThemeValueColors ? mThemeValuesForeground : mThemeValuesBackground);
		// The box is filled at alpha 204 (80%) and outlined at alpha 59 (about 23%).
		gc.setAlpha(204);
		gc.fillRoundRectangle((int) x, 0, w2, h, CORNER_RADIUS, CORNER_RADIUS);
		gc.setForeground(mSwapThemeValueColors ? mThemeValuesBackground : mThemeValuesForeground);
		gc.setAlpha(59);
		gc.drawRoundRectangle((int) x, 0, w2, h, CORNER_RADIUS, CORNER_RADIUS);

		gc.setAlpha(255);

		int textEnd = (int) x + w2 - EXTENTS_INDENT;
		x += EXTENTS_INDENT;

		for (int i = 0; i < channelCount; i++) {
			gc.setForeground(mSwapThemeValueColors ? mThemeValuesBackground : mThemeValuesForeground);
			TextDrawing.drawString(gc, strings[i], textEnd, y + actualVerticalCenter + 1, SWT.RIGHT);
			y = (int) ((i + 1) * blockSpace);
		}

		gc.setAntialias(savedAntialias);
	}

	/**
	 * Draws the full-scale value in a translucent rounded box at the top-left corner. A stale
	 * limit is recomputed from the calculator; otherwise the value cached by the last polygon
	 * build is shown.
	 */
	private final void drawLimit(GC gc) {
		IChartDataProvider chart = getChart();

		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
			return;

		int savedAntialias = gc.getAntialias();

		gc.setAntialias(SWT.ON);

		Rectangle bounds = getLocalBounds(); // Should be pre-clipped

		// Insets the box by half a corner radius from the panel's top-left corner, the same spot
		// updateLimit uses.
		bounds.x += CORNER_RADIUS / 2;
		bounds.y += CORNER_RADIUS / 2;

		double plateau = mLimitIsDirty
				? SharedLimitCalculator.getPlateau(chart, mChartHandlePanel.isOpen(), false)
				: mLastLimitScaled;
		String s = ScaledFormat.format(plateau, chart.isPercentage(), 0, chart.getUnits());

		gc.setFont(FONT_TOOLTIP);

		// The text is measured between capturing and restoring the GC's drawing state.
		TextDrawingState textDrawingState = new TextDrawingState(gc);
		Point size = gc.textExtent(s);
		textDrawingState.restore();

		bounds.width = size.x + CORNER_RADIUS;
		bounds.height = size.y + CORNER_RADIUS / 2;

		gc.setAlpha(128);
		gc.setBackground(mThemeValuesBackground);
		gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, CORNER_RADIUS, CORNER_RADIUS);
		gc.setAntialias(savedAntialias);
		gc.setAlpha(255);
		gc.setForeground(mThemeValuesForeground);
		TextDrawing.drawString(gc, s, bounds.x + CORNER_RADIUS / 2, bounds.y + CORNER_RADIUS / 4);
	}

	/**
	 * Draw a line chart.
	 *
	 * @param gc The GC to draw to.
	 * @param seriesValues An array of areas to draw, one for each series in the graph.
	 * @param desaturate Use desaturated colours?
	 */
	private final void drawLineChart(GC gc, int[][] seriesValues, boolean desaturate) {
		// Draws each series as a 2-pixel antialiased polyline. The trailing points past the
		// captured data are trimmed into a copy, so the shared array stays intact for the other
		// passes, and the last kept x moves half a slot right so the line ends at the slot's right
		// edge.
		IChartDataProvider chart = getChart();
		int seriesCount = chart.getSeries().size();
		int saved = gc.getAntialias();

		gc.setAntialias(SWT.ON);
		gc.setLineWidth(2);

		StreamlineTheme theme = StreamlinePreferences.getTheme();
		// Same count as in drawFillChart: last visible slot 99 with 95 bins gives 6 trailing
		// points, so 204 ints are trimmed to 192.
		long slf = getLastVisibleSlot() + 1;
		long ld = getCaptureDataProvider().getLastBinCount();
		int sso = (slf > ld) ? (int) (slf + 1 - ld) : 0;
		int slotWidth = getSlotWidth();

		for (int series = 0; series < seriesCount; ++series) {
			RGB color = chart.getSeries().get(series).getConfig().getColor();

			if (desaturate)
				color = theme.desaturate(color);

			gc.setForeground(Colors.create(color));

			int[] r = seriesValues[series];
			int[] r_extra = null;
			if (sso > 0) { // if the visible range extends past the captured data
				int s = r.length - 2 * sso; // drop the values for the slots beyond the data
				if (s >= 2) {
					r_extra = new int[s];
					System.arraycopy(r, 0, r_extra, 0, r_extra.length);
					r_extra[r_extra.length - 2] += (slotWidth / 2);
					r = r_extra;
				}
			}
			gc.drawPolyline(r);
		}

		gc.setLineWidth(1);
		gc.setAntialias(saved);
	}

	/**
	 * Draw the chart background in logarithmic mode.
	 */
	private final void drawLogorithmicExponents(GC gc) {
		// Draws faint horizontal lines at each power of ten up to the rounded-up log plateau.
		@NonNull
		IChartDataProvider chart = getChart();

		if (chart.getSeriesComposition() == SeriesComposition.LOG10) {
			int saved = gc.getAntialias();

			gc.setAntialias(SWT.OFF);
			gc.setAlpha(26);
			gc.setForeground(mThemeLogarithmicLine);

			Rectangle bounds = getLocalBounds(); // Should be pre-clipped
			int x1 = bounds.x;
			int x2 = x1 + bounds.width - 1;
			double maxLimit = Math.ceil(SharedLimitCalculator.getPlateau(chart, mChartHandlePanel.isOpen(), true));
			int y;

			int y2 = bounds.y + bounds.height;

			// log10(10^i) is just i, so line i sits i / maxLimit of the height up: with maxLimit 4
			// and height 100 the lines sit 100, 75, 50 and 25 pixels above the bottom.
			for (int i = (int) maxLimit; i >= 1; --i) {
				y = y2
						- (int) ((bounds.height * Math.log10(Math.pow(10.0, i))) / maxLimit);
				gc.drawLine(x1, y, x2, y);
			}

			gc.setAlpha(255);
			gc.setAntialias(saved);
		}
	}

	/**
	 * Draws a box with one row per series: a coloured dot and the right-aligned value, centred
	 * vertically in the strip. Its width formula must stay equal to the one in
	 * shouldDrawSeriesValuesOnLeft, which predicts the box width to choose the side.
	 */
	private final void drawNormalSeriesValues(GC gc, long left, long right, long leftAtDensestScale,
			long rightAtDensestScale, boolean isRange, boolean drawOnLeft) {

		IChartDataProvider chart = getChart();
		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
			return;

		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		int savedAntialias = gc.getAntialias();

		gc.setAntialias(SWT.OFF);

		int size = chart.getSeries().size();
		String[] strings = new String[size];
		int[] widths = new int[size];
		int maxWidth = 0;

		gc.setFont(FONT_TOOLTIP);

		boolean average = isRange && chart.isAverageSelection();

		double[] values = new double[size];
		ScaledFormat chosenFormat = determineFormat(leftAtDensestScale, rightAtDensestScale, values);

		double divisor = mLastLimitDivisor == 0 ? 1 : mLastLimitDivisor;
		for (int i = 0; i < size; i++) {
			ISeriesDataProvider series = chart.getSeries().get(i);
			strings[i] = chosenFormat.format(values[i] / divisor, series.getConfig().getUnits());

			if (average && (series.isAverageSelectionPossible()))
				strings[i] = strings[i] + AVERAGE;

			widths[i] = gc.stringExtent(strings[i]).x;
			if (maxWidth < widths[i])
				maxWidth = widths[i];
		}

		/*
		 * Draw the background rectangle. If the text will not fit, bunch up everything toward the start of the view.
		 */

		int h = (size * FONT_TOOLTIP_HEIGHT) + (CORNER_RADIUS / 2);
		int w = maxWidth + (2 * CORNER_RADIUS) + EXTENTS_INDENT;

		long x;

		if (drawOnLeft) {
			x = left - (CORNER_RADIUS + w);

			if (x < bounds.x)
				x = bounds.x;
		} else {
			x = right + CORNER_RADIUS;
		}

		// Draw vertically centered
		int y = bounds.y + (bounds.height - h) / 2;

		gc.setAntialias(SWT.ON);
		gc.setBackground(mSwapThemeValueColors ? mThemeValuesForeground : mThemeValuesBackground);
		gc.setAlpha(204);
		gc.fillRoundRectangle((int) x, y, w, h, CORNER_RADIUS, CORNER_RADIUS);
		gc.setForeground(mSwapThemeValueColors ? mThemeValuesBackground : mThemeValuesForeground);
		gc.setAlpha(59);
		gc.drawRoundRectangle((int) x, y, w, h, CORNER_RADIUS, CORNER_RADIUS);
		gc.setAlpha(255);

		int textEnd = (int) x + w - EXTENTS_INDENT;

		x += EXTENTS_INDENT;
		y += CORNER_RADIUS / 4;

		for (int i = 0; i < size; i++) {
			gc.setBackground(Colors.create(chart.getSeries().get(i).getConfig().getColor()));
			// The 8-pixel dot is centred within the row height.
			gc.fillOval((int) x, y + (FONT_TOOLTIP_HEIGHT - 8) / 2, 8, 8);
			gc.setForeground(Colors.getMarker());
			gc.drawOval((int) x, y + (FONT_TOOLTIP_HEIGHT - 8) / 2, 8, 8);

			gc.setForeground(mSwapThemeValueColors ? mThemeValuesBackground : mThemeValuesForeground);
			TextDrawing.drawString(gc, strings[i], textEnd, y, SWT.RIGHT);

			y += FONT_TOOLTIP_HEIGHT;
		}

		gc.setAntialias(savedAntialias);
	}

	/**
	 * Heat-map panels list per-core values for one series; other panels list one value per series.
	 */
	private final void drawSeriesValues(GC gc, boolean heatmapMode, long left, long right, long leftAtDensestScale,
			long rightAtDensestScale, boolean isRange, boolean drawOnLeft) {
		if (heatmapMode) {
			drawHeatmapSeriesValues(gc, left, right, leftAtDensestScale, rightAtDensestScale, isRange, drawOnLeft);
		} else {
			drawNormalSeriesValues(gc, left, right, leftAtDensestScale, rightAtDensestScale, isRange, drawOnLeft);
		}
	}

	/**
	 * Draws the thumbnail strip for annotation charts, or only a notice while the capture is live.
	 * As in drawGraph, the range inside the calipers is drawn normally and the parts outside are
	 * drawn desaturated, each pass under its own clip.
	 */
	private final void drawVisualAnnotations(GC gc) {
		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		ICaptureDataProvider cdp = getCaptureDataProvider();

		if (cdp.isLive()) {
			gc.setFont(Fonts.getNormalStandout());
			gc.setForeground(Colors.getWhite());

			TextDrawing.drawText(gc, ChartMessages.VISUAL_ANNOTATION_NOT_VISIBLE_IN_LIVE,
					bounds.x + bounds.width / 2,
					bounds.y + (bounds.height - gc.textExtent(ChartMessages.VISUAL_ANNOTATION_NOT_VISIBLE_IN_LIVE).y) / 2,
					SWT.CENTER, true);

			return;
		}

		Rectangle clip = gc.getClipping();
		Calipers calipers = cdp.getCalipers();
		long left = calipers.getLeft();
		long right = calipers.getRight();
		// Widen the range to include something off to the left / right
		long first = getFirstVisibleSlot() - 1;
		long last = getLastVisibleSlot() + 1;

		if (((left > first) && (left <= last)) || ((right < last) && (right >= first))) {
			long x1 = translateFromSlot((left > first) ? left : first);
			long x2 = translateFromSlot((right < last) ? right : last);
			gc.setClipping(Geometry.intersect(clip, x1, bounds.y, x2 - x1, bounds.height));
		}

		drawVisualAnnotations(gc, first, last, false);

		/*
		 * Draw desaturated outside the calipers
		 */

		if (left > first) {
			// The left desaturated pass covers slots first to the left caliper; the right pass
			// covers the right caliper to last.
			gc.setClipping(Geometry.intersect(clip, bounds.x, bounds.y,
					Math.min(translateFromSlot(left) - bounds.x, bounds.width), bounds.height));
			drawVisualAnnotations(gc, first, left, true);
		}

		if (right < last) {
			long x = translateFromSlot(right);
			gc.setClipping(Geometry.intersect(clip, x, bounds.y, bounds.width - x, bounds.height));
			drawVisualAnnotations(gc, right, last, true);
		}

		gc.setClipping(clip);
	}

	/**
	 * Picks at most one annotation per group of step slots and draws its cached thumbnail at the
	 * group's left edge. When the mouse is inside the group, the latest annotation at or before
	 * the hovered slot is chosen and marked with red bars; otherwise the group's first annotation
	 * is used.
	 */
	private final void drawVisualAnnotations(GC gc, long first, long last, boolean desaturate) {
		@NonNull
		ZoomLevel zoomLevel = getCaptureDataProvider().getScales().getZoomLevel();

		VisualAnnotationData visualAnnotationData = getChart().getVisualAnnotationData();
		if (visualAnnotationData == null)
			return;

		List<VisualAnnotation> list = visualAnnotationData.getAnnotations();
		int count = list.size();
		if (count <= 0)
			return;

		int saved = gc.getAntialias();

		gc.setAntialias(SWT.OFF);

		Rectangle bounds = getLocalBounds();
		long firstVisibleSlot = first, lastVisibleSlot = last;
		int top = bounds.y;
		int slotWidth = getSlotWidth();
		// The spacing matches drawFilmStripBackground: thumbnail width plus 2 pixels, in whole
		// slots.
		int width = StreamlineUIUtils.getAnnotationBlankImageWidth() + 2;
		int step = width / slotWidth;
		long slot = firstVisibleSlot - (firstVisibleSlot % step);
		long index, left;

		top += VISUAL_ANNOTATION_V_GUTTER;

		ImageCache cache = null;

		for (; slot <= lastVisibleSlot; slot += step) {
			int i = ITimeStampedData.binarySearch(list, Position.scale(slot, zoomLevel, Scales.ONE_NANOSECOND_ZOOM_LEVEL));

			if (i < 0)
				i = -i - 1;

			VisualAnnotation va = null;
			long va_slot = -1;
			long lmp = getLastMouseSlot();

			// The hovered slot is compared against -1000 here, and it counts only when it falls
			// inside this group.
			boolean haveMouse = ((lmp != -1000L) && (lmp >= slot) && (slot + step > lmp));

			if (haveMouse) {
				for (index = i; index < count; ++index) {
					VisualAnnotation next_va = list.get((int) index);
					long next_slot = Position.scale(next_va.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);

					if (next_slot > lmp)
						break;

					va = next_va;
					va_slot = next_slot;
				}
			}

			/*
			 * If we don't have a mouse-over, or there isn't a annotation at that slot, the first annotation in the
			 * group if any is used. This gives us something to draw all of the time. NOTE - i is already set to the
			 * earlist annotation in the block
			 */

			if ((va == null) && (i < count)) {
				va = list.get(i);
				va_slot = Position.scale(va.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
			}

			// An annotation from a later group can be found by the search; it is drawn only when
			// its slot falls inside this group.
			if ((va != null) && (va_slot >= slot) && (va_slot < slot + step)) {
				@SuppressWarnings("null") // invariant
				File dir = NullChecking
						.neverNull(visualAnnotationData)
								.getThumbnailDir();
				// Thumbnails live in the thumbnail directory under the annotation's file name with
				// a .png extension enforced.
				File thumbnail = new File(dir, FilePath.enforceExtension(va.getFilename(), ".png", true));
				Image image;

				// The shared cache is fetched once per call under the lock, creating it with
				// capacity 40 and this panel as listener, so imageWasLoaded repaints when an image
				// arrives.
				if (cache == null) {
					synchronized (this) {
						if (mThumbnailImageCache == null)
							mThumbnailImageCache = new ImageCache(40, this);

						cache = mThumbnailImageCache;
					}
				}

				image = cache.get(thumbnail, haveMouse);
				left = translateFromSlot(slot) + 1;
				width = image.getBounds().width;

				if ((left + width >= bounds.x) && (left < bounds.x + bounds.width)) {
					if (desaturate) {
						// The gray copy is a new image, so it is disposed right after drawing,
						// while the cached original is kept.
						image = new Image(gc.getDevice(), image, SWT.IMAGE_GRAY);
					}

					gc.drawImage(image, (int) left, top);

					if (desaturate) {
						image.dispose();

						// Stripe the image so we know that's it's disabled
						int stop = (bounds.y + bounds.height) - VISUAL_ANNOTATION_V_GUTTER;

						gc.setAlpha(128);
						gc.setForeground(Colors.getBlack());

						// Black lines at 50% alpha on every other row stripe the thumbnail to mark
						// it as outside the calipers.
						for (int y = top; y < stop; y += 2) {
							gc.drawLine((int) left, y, (int) left + StreamlineUIUtils.getAnnotationBlankImageWidth() - 1,
									y);
						}

						gc.setAlpha(255);
					}
				}

				if (haveMouse) {
					left = translateFromSlot(va_slot) + 1;
					width = slotWidth - 2;

					if ((left + width >= bounds.x) && (left < bounds.x + bounds.width)) {
						gc.setBackground(Colors.getRed());
						gc.fillRectangle((int) left, bounds.y, width, VISUAL_ANNOTATION_V_GUTTER);
						gc.fillRectangle((int) left, bounds.y + bounds.height - 1 - 3, width, VISUAL_ANNOTATION_V_GUTTER);
					}
				}
			}
		}

		gc.setAntialias(saved);
	}

	/**
	 * Shows a tooltip with the hovered slot's first annotation: its time, its text if any, and how
	 * many others share the slot. It appears only while the pointer is within a corner radius of
	 * the top or bottom edge, where the markers are, and only for slots recorded in mSlotData by
	 * this paint.
	 */
	private final void drawVisualAnnotationText(GC gc) {
		long lastSlot = getLastMouseSlot();
		SlotData sd = mSlotData.get(lastSlot);

		if (sd == null) // No data
			return;

		VisualAnnotation va = sd.mTopAnnotation;
		Rectangle bounds = getLocalBounds(); // Should be pre-clipped
		int y = getMouseY();

		if ((va == null) || ((y > bounds.y + CORNER_RADIUS) && (y <= bounds.y + bounds.height - CORNER_RADIUS))) {
			return;
		}

		com.belbelio.streamline.common.model.TimeUnit timeUnit = mChartHandlePanel.getCaptureDataProvider()
				.getTimeUnit();

		String string1 = timeUnit.formatInBaseSymbolUnits(va.getTimestamp());
		TextDrawingState textDrawingState = new TextDrawingState(gc);
		String string2 = va.getText();

		gc.setFont(FONT_TOOLTIP);

		Point ex1 = gc.stringExtent(string1);
		int w = ex1.x;
		int h = ex1.y;
		int h2 = 0;

		if (string2 != null) {
			Point ex2 = gc.textExtent(string2);

			w = (w < ex2.x) ? ex2.x : w;
			h2 = ex2.y;
			h += h2;
		}

		int more = sd.mTotalAnnotations;
		String string3 = null;

		if (more > 1) {
			// The count excludes the shown annotation: three in one slot report 2 more.
			string3 = String.format(ChartMessages.MORE, Integer.valueOf(more - 1));

			Point ex3 = gc.textExtent(string3);

			w = (w < ex3.x) ? ex3.x : w;
			h += ex3.y;
		}

		textDrawingState.restore();

		w += CORNER_RADIUS;
		h += CORNER_RADIUS / 2;

		// With the pointer in the lower half the box hugs the bottom edge, otherwise the top.
		if (y > (bounds.y + bounds.height / 2)) {
			y = bounds.y + bounds.height - (CORNER_RADIUS / 2 + h);
		} else {
			y = bounds.y + CORNER_RADIUS / 2;
		}

		// Centred on the slot centre; skipped if entirely off the panel, otherwise slid back
		// inside either edge.
		long x = translateFromSlot(lastSlot) + (getSlotWidth() / 2);

		x -= w / 2;

		int left, right = bounds.x + bounds.width;

		if ((x + w < bounds.x) || (x >= right))
			return;

		left = (int) x;

		if (left < bounds.x)
			left = bounds.x;
		else if (left + w > right)
			left = right - w;

		gc.setBackground(Colors.getInfoBackground());
		gc.fillRectangle(left, y, w, h);
		int top = y;
		y += CORNER_RADIUS / 4;

		left += CORNER_RADIUS / 2;

		// The timestamp and the count use cyan on a dark info background and dark blue on a light
		// one.
		Color color1 = Colors.isDark(Colors.getInfoBackground()) ? Colors.getCyan() : Colors.getDarkBlue();

		gc.setForeground(color1);
		TextDrawing.drawString(gc, string1, left, y);

		y += ex1.y;

		if (string2 != null) {
			gc.setForeground(Colors.getInfoForeground());
			TextDrawing.drawString(gc, string2, left, y);

			y += h2;
		}

		if (string3 != null) {
			gc.setForeground(color1);
			TextDrawing.drawString(gc, string3, left, y);
		}

		gc.setForeground(Colors.getDivider());
		gc.drawRectangle(left - CORNER_RADIUS / 2, top, w - 1, h - 1);
	}

	/**
	 * Repeats the per-group choice of drawVisualAnnotations and returns each visible thumbnail's
	 * rectangle paired with its full-size image file, for hit testing. The list is empty while
	 * live, without annotation data, or with no annotations.
	 */
	private final List<FilmStrip> getFilmStrips() {
		List<FilmStrip> list = new ArrayList<>();
		ICaptureDataProvider cdp = getCaptureDataProvider();

		if (cdp.isLive())
			return list;

		long firstVisibleSlot = getFirstVisibleSlot() - 1, lastVisibleSlot = getLastVisibleSlot() + 1;

		@NonNull
		ZoomLevel zoomLevel = cdp.getScales().getZoomLevel();

		VisualAnnotationData visualAnnotationData = getChart().getVisualAnnotationData();
		if (visualAnnotationData == null)
			return list;

		List<VisualAnnotation> annotationList = visualAnnotationData.getAnnotations();

		int annotationsCount = annotationList.size();
		if (annotationsCount <= 0)
			return list;

		Rectangle bounds = getLocalBounds();
		long step = (StreamlineUIUtils.getAnnotationBlankImageWidth() + 2) / getSlotWidth();
		long slot = firstVisibleSlot - (firstVisibleSlot % step);
		long index, left;

		int top = bounds.y + VISUAL_ANNOTATION_V_GUTTER;

		for (; slot <= lastVisibleSlot; slot += step) {
			int i = ITimeStampedData.binarySearch(annotationList, Position.scale(slot, zoomLevel, Scales.ONE_NANOSECOND_ZOOM_LEVEL));

			if (i < 0)
				i = -i - 1;

			VisualAnnotation va = null;
			long va_slot = -1;
			long slotOnMouseCursor = getLastMouseSlot();

			boolean haveMouse = ((slotOnMouseCursor != -1000L) && (slotOnMouseCursor >= slot)
					&& (slot + step > slotOnMouseCursor));

			if (haveMouse) {
				for (index = i; index < annotationsCount; ++index) {
					VisualAnnotation next_va = annotationList.get((int) index);
					long next_slot = Position.scale(next_va.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);

					if (next_slot > slotOnMouseCursor)
						break;

					va = next_va;
					va_slot = next_slot;
				}
			}

			/*
			 * If we don't have a mouse-over, or there isn't a annotation at that slot, the first annotation in the
			 * group if any is used. This gives us something to draw all of the time. NOTE - i is already set to the
			 * earliest annotation in the block
			 */

			if ((va == null) && (i < annotationsCount)) {
				va = annotationList.get(i);
				va_slot = Position.scale(va.getTimestamp(), Scales.ONE_NANOSECOND_ZOOM_LEVEL, zoomLevel);
			}

			if ((va != null) && (va_slot >= slot) && (va_slot < slot + step)) {
				@SuppressWarnings("null") // invariant
				File imagesDirectory = NullChecking
						.neverNull(visualAnnotationData)
								.getImagesDir();
				// Unlike the thumbnail, the full image path uses the images directory and the file
				// name unchanged.
				File image = new File(imagesDirectory, va.getFilename());

				left = translateFromSlot(slot) + 1;

				if ((left + StreamlineUIUtils.getAnnotationBlankImageWidth() >= bounds.x)
						&& (left < bounds.x + bounds.width))
					list.add(new FilmStrip(image, new Rectangle((int) left, top,
							StreamlineUIUtils.getAnnotationBlankImageWidth(), StreamlineUIUtils.getAnnotationBlankImageHeight())));
			}
		}

		return list;
	}

	/**
	 * Maps a 0–100 ratio to a shade of the theme's heat-map colour for series mseriesIndex. In the
	 * dark theme the colour is lightened by 50 and then darkened by ratio minus 50, so ratio 80
	 * darkens by 30. In the light theme the result is the colour lightened by ratio minus 5.
	 */
	private Color getHeatMapColorMapping(double heatMapRatio, boolean desaturate) {

		Color colorVariant;
		StreamlineTheme theme = StreamlinePreferences.getTheme();
		RGB rgbColor = theme.getHeatMapColor(mseriesIndex);

		if (desaturate) { // Use desaturated colours if requested
			rgbColor = theme.desaturate(rgbColor);
		}

		switch (theme) {
		case DARK:
			colorVariant = Colors.lighten(rgbColor, 50);
			int modifier = ((int) heatMapRatio) - 50;
			colorVariant = Colors.darken(colorVariant, modifier);
			break;
		case LIGHT:
		default:
			colorVariant = Colors.lighten(rgbColor, 5);
			colorVariant = Colors.lighten(rgbColor, ((int) heatMapRatio) - 5);

			break;
		}

		return colorVariant;
	}

	/**
	 * A null set stands for every process and thread.
	 */
	private final TIntSet getSelectedIds() {
		return getBaseTimelineContent().getSelectedProcessAndThreadIds();
	}

	private final boolean isFilmStrip() {
		if (getChart().getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
			return true;
		else
			return false;
	}

	/**
	 * Both edge zones are one slot wide inside the panel bounds.
	 */
	private final boolean isOverAutoScrollLeft(int x) {
		Rectangle bounds = getLocalBounds();

		if (x < bounds.x + getSlotWidth())
			return true;
		else
			return false;
	}

	private final boolean isOverAutoScrollRight(int x) {
		Rectangle bounds = getLocalBounds();

		if (x > bounds.x + bounds.width - getSlotWidth())
			return true;
		else
			return false;
	}

	/**
	 * Request the data for the visible range from each series.
	 */
	private final void preflightData(final IChartDataProvider chart, final long first, final long last,
			final TIntSet selection) {

		// For each series, requests the visible range starting at slot 0 or later: per-channel
		// data for this panel's channel when the handle panel is open and not in heat-map mode,
		// which needs a non-null channelDescriptor, and aggregate data otherwise.
		List<ISeriesDataProvider> seriesList = chart.getSeries();
		int seriesCount = seriesList.size();
		int firstSlot = (int) (first >= 0 ? first : 0);
		int lastSlot = (int) last;
		boolean isOpen = mChartHandlePanel.isOpen();
		boolean heatMapMode = chart.isHeatMapLineEnabled();

		for (int i = seriesCount; --i >= 0;) {
			ISeriesDataProvider series = seriesList.get(i);

			if (isOpen && !heatMapMode) {
				@NonNull
				ProcessingElementReference channelDescriptor = NullChecking
						.neverNull(this.channelDescriptor);
				series.getData(channelDescriptor, firstSlot, lastSlot, selection);
			} else {
				series.getData(firstSlot, lastSlot, selection);
			}
		}
	}

	/**
	 * Predicts the width of the box drawNormalSeriesValues would draw, measuring strings with font
	 * metrics because no GC is at hand. Returns true when that box, placed a corner radius right
	 * of left, would reach the right edge: left 900, box 120 and width 1000 give 1028, so true.
	 */
	private final boolean shouldDrawSeriesValuesOnLeft(long left, long leftAtDensestScale, long rightAtDensestScale,
			boolean isRange) {

		IChartDataProvider chart = getChart();
		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
			return false;

		FontInfo metrics = FontInfo.get(FONT_TOOLTIP);
		String[] strings;
		int[] widths;
		int maxWidth = 0;

		boolean average = isRange && chart.isAverageSelection();
		int seriesCount = chart.getSeries().size();

		widths = new int[seriesCount];
		strings = new String[seriesCount];

		double[] values = new double[seriesCount];
		ScaledFormat determineFormat = determineFormat(leftAtDensestScale, rightAtDensestScale, values);

		for (int i = 0; i < seriesCount; i++) {
			ISeriesDataProvider series = chart.getSeries().get(i);
			strings[i] = determineFormat.format(values[i] / (mLastLimitDivisor == 0 ? 1 : mLastLimitDivisor),
					series.getConfig().getUnits());

			if ((average) && (series.isAverageSelectionPossible()))
				strings[i] = strings[i] + AVERAGE;

			widths[i] = metrics.getWidth(strings[i]);
			if (maxWidth < widths[i])
				maxWidth = widths[i];
		}

		// Calculate the box width, as drawn by drawNormalSeriesValues()
		int boxWidth = maxWidth + 2 * CORNER_RADIUS + EXTENTS_INDENT;

		left += CORNER_RADIUS;

		Rectangle bounds = getLocalBounds();

		if (left + boxWidth >= bounds.x + bounds.width)
			return true;
		return false;
	}

	/**
	 * One series with hidden data is enough to hide the whole strip.
	 */
	private final boolean shouldHideData() {
		IChartDataProvider chart = getChart();
		boolean isHidden = false;

		for (ISeriesDataProvider series : chart.getSeries()) {
			if (series.isDataHiddenDueToEfficientFtrace()) {
				isHidden = true;
				break;
			}
		}

		return isHidden;
	}

	/**
	 * Draws the limit text at the label's spot with the GC's current font and colour; drawLimit
	 * draws the boxed label later in the same paint.
	 */
	private final void updateLimit(GC gc, double limit) {
		IChartDataProvider chart = getChart();

		if (chart.getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
			return;

		Rectangle bounds = getLocalBounds(); // Should be pre-clipped

		bounds.x += CORNER_RADIUS / 2;
		bounds.y += CORNER_RADIUS / 2;

		String s = ScaledFormat.format(limit, chart.isPercentage(), 0, chart.getUnits());

		TextDrawing.drawString(gc, s, bounds.x + CORNER_RADIUS / 2, bounds.y + CORNER_RADIUS / 4);
	}

	/**
	 * Hit-tests the visible thumbnails; on a hit it switches the detail area to image mode and
	 * gives the bottom panel, used as an ImageWrapper, the full image file. Returns whether a
	 * thumbnail was hit, which mouseDown uses to start the tracker.
	 */
	final boolean showFullVisualAnnotation(Point where) {
		Iterator<FilmStrip> it = getFilmStrips().iterator();

		while (it.hasNext()) {
			FilmStrip filmStrip = it.next();

			if (filmStrip.getBounds().contains(where)) {
				BaseTimelineContent content = getBaseTimelineContent();

				content.setDetailAreaMode("images");

				((ImageWrapper) content.getBottomPanel()).setImageFile(filmStrip.getFile());
				return true;
			}
		}

		return false;
	}

}
