/*
 * Draws a translucent rounded popup that lists one text value and one coloured dot for each named
 * chart source over the cross-section marker's selection. updateContents gathers the values, read
 * at the densest zoom scale, and the colours, and returns the width they need. update then sizes
 * and places the frame from those gathered values and shows the popup, or hides it when the
 * selection start is out of range. setFrame derives local bounds, and setBounds rebuilds the
 * background rectangle that draw fills. mIsCursor switches both the colour scheme and the
 * placement rules.
 */
package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.ChartSource;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;

public class GraphCSMValuesView extends ViView
{
    /**
     * Parent graph view, used for coordinate conversion and for reaching the model; set to null in
     * dispose.
     */
    private GraphView mGraphView;

    private TimelineScene mScene;

    /**
     * Text per named source, in source order with unnamed sources left out; null until getValues
     * first finds chart data, and replaced as a whole after that.
     */
    private String[] mValues;

    /**
     * Colours in the same packed order as mValues, rebuilt by getColors.
     */
    private ViColor[] mColors;

    /**
     * Replaced in setBounds by a rectangle at the origin that is one unit smaller than the bounds
     * on each axis; draw fills and outlines it.
     */
    private ViRect mBackgroundRect = new ViRect();

    /**
     * Starts true; update sets it from the selection range, and setHidden can override it.
     */
    private boolean mHidden = true;

    private boolean mIsCursor = false;

    private static final ViColor BACKGROUND_COLOR = new ViColor(0.15, 0.15, 0.15);

    private static final ViColor FOREGROUND_COLOR = new ViColor(1.0, 1.0, 1.0);

    public GraphCSMValuesView(GraphView parentView, TimelineScene scene)
    {
        super(parentView);

        mGraphView = parentView;
        mScene = scene;

        flipYCoordinateSystem();
    }

    @Override
    public void dispose()
    {
        mGraphView = null;
        super.dispose();
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        if (!mHidden)
        {
            if (mValues != null && mColors != null)
            {
                setFont(Fonts.getSmall(), gc);

                // Values and colours are filled by separate calls and can differ in length. Both
                // hold only named sources, so only the common prefix is drawn.
                int valuesCount = Math.min(mValues.length, mColors.length);

                // Returning here skips the antialias reset at the end, which needs no undoing
                // because antialiasing has not been turned on yet.
                if (valuesCount == 0)
                {
                    return;
                }

                setAntialiasing(true, gc);

                // the cursor popup uses inverted colours
                if (!mIsCursor)
                {
                    setBackgroundColor(BACKGROUND_COLOR, gc);
                    setForegroundColor(FOREGROUND_COLOR, gc);
                }
                else
                {
                    setBackgroundColor(FOREGROUND_COLOR, gc);
                    setForegroundColor(BACKGROUND_COLOR, gc);
                }

                // Rows start at y 2 and step by 15, so row k sits at 2 + 15k.
                double y = 2;
                ViPath path = ViPath.roundedRect(this, mBackgroundRect, 7.0f);

                // The body is filled at 0.8 opacity, the outline is stroked at 0.23, then rows are
                // drawn at full opacity.
                setDrawingOpacity(0.8, gc);
                fillPath(path, gc);

                setDrawingOpacity(0.23, gc);
                drawPath(path, gc);

                path.dispose();

                setDrawingOpacity(1.0, gc);

                // Walks from the last value down, so the last source takes the first row (y 2);
                // with 3 values, indexes 2, 1 and 0 land at y 2, 17 and 32.
                for (int i = valuesCount - 1; i >= 0; --i)
                {
                    double x = mBackgroundRect.point.x + 3;

                    setBackgroundColor(mColors[i], gc);
                    // An 8 by 8 filled dot sits one unit inside a 9 by 9 outline; the text box
                    // starts at x 15, is the bounds width minus 20 wide, and is right-aligned.
                    fillOval(new ViRect(x + 1, y + 3, 8, 8), gc);
                    drawOval(new ViRect(x, y + 2, 9, 9), gc);
                    drawStringInRect(gc, mValues[i], new ViRect(15, y - 1, getBounds().size.width - 20, 15), SWT.RIGHT,
                            false, true);

                    y += 15;
                }
            }

            // Runs whenever the popup is visible, even with no values, so antialiasing is left off
            // after each visible draw.
            setAntialiasing(false, gc);
        }
    }

    /**
     * Reads the controller's current selection; the result is the widest value plus 20, e.g. 70
     * for a widest text of 50. It does not move the popup, so call update afterwards.
     */
    public double updateContents()
    {
        getValues();

        getColors();

        return getMaxValueWidth() + 20; // 10 padding on left and right
    }

    /**
     * Same as the no-argument form, but reads values for the given selection instead of the
     * controller's.
     */
    public double updateContents(CSMSelection selection)
    {
        getValues(selection);

        getColors();

        return getMaxValueWidth() + 20; // 10 padding on left and right
    }

    public void update()
    {
        update(mScene.getCrossSectionMarkerController().getSelection());
    }

    /**
     * Positions the popup from the values already gathered, so updateContents should run first.
     * Otherwise the row count and width belong to an earlier selection. The popup is hidden when
     * start is negative or at or past slot count times scale factor, e.g. at or past 4000 for
     * 1000 slots at factor 4.
     */
    public void update(CSMSelection selection)
    {
        int scaleFactors = mScene.getZoomController().getScaleFactor();

        if (selection.start() < 0 || selection.start() >= (mScene.getTimelineModelController().getSlotCount() * scaleFactors))
        {
            mHidden = true;
        }
        else
        {
            // The row count comes from mValues alone, not from the common prefix with the colours
            // that draw uses.
            int valueCount = mValues != null ? mValues.length : 0;
            ViRect frame = new ViRect();

            int end;

            // if selection.length == 0, pretend selection is a single slot and assign end value
            if (selection.scaledLength(scaleFactors) == 0)
            {
                // A zero-length selection counts as one slot, e.g. scaled start 10 gives end 11,
                // so endX lies one slot right of start.
                end = selection.scaledStart(scaleFactors) + 1;
            }
            else
            {
                end = selection.scaledEnd(scaleFactors);
            }

            // start and endX are only used by the cursor branch below.
            double start = mGraphView.translateX(selection.scaledStart(scaleFactors));
            double endX = mGraphView.translateX(end);

            double width = getMaxValueWidth() + 20; // 10 padding on left and right

            if (!isCursor())
            {
                // Calculate which side to display popup.
                if (!mScene.getContainerCollectionController().flipCSM())
                {
                    // display on right
                    frame.point.x = selection.scaledStart(scaleFactors) + selection.scaledLength(scaleFactors) + 1
                            + (1.0 - mGraphView.getBoundsOffset())
                            + (mGraphView.getOffset() / scaleFactors);
                }
                else
                {
                    // display on left
                    frame.point.x = selection.scaledEnd(scaleFactors) - selection.scaledLength(scaleFactors) - 1
                            - (width / mScene.getSlotWidth()) - (mGraphView.getBoundsOffset())
                            + (mGraphView.getOffset() / scaleFactors);
                }
            }
            else
            {
                // The cursor candidate is one slot width past endX, converted back and shifted by
                // the bounds offset and graph offset in the same way as the marker branch.
                double x = endX + mScene.getSlotWidth();
                x = mGraphView.translateScreenX(x) + (1.0 - mGraphView.getBoundsOffset())
                        + (mGraphView.getOffset() / scaleFactors);

                // If the popup's right edge would pass the graph's right edge less the scroll bar
                // margin, it goes left instead: one slot plus the popup width before start.
                if (x + mGraphView.scaleScreenWidth(width) > ViRect.right(mGraphView.getBounds())
                        - mGraphView.scaleScreenWidth(mScene.getRightScrollBarMargin()))
                {
                    // popup should be on left of cursor
                    frame.point.x = Math.floor(mGraphView.translateScreenX(start - mScene.getSlotWidth() - width) + (1.0 - mGraphView.getBoundsOffset())
                            - 1 + (mGraphView.getOffset() / scaleFactors));
                }
                else
                {
                    // popup should be on right of cursor
                    frame.point.x = Math.floor(x);
                }
            }

            // Height allows 17 per row before scaling, e.g. 51 for 3 values, while draw uses 15
            // per row from y 2 (47 for 3 rows).
            frame.size.width = mGraphView.scaleScreenWidth(width);
            frame.size.height = mGraphView.scaleScreenHeight(17 * valueCount);

            double csmHeight = mGraphView.scaleHeight(frame.size.height);
            double graphViewHeightMax = mGraphView.scaleHeight(mGraphView.getBounds().size.height);
            double lastScreenTop = mGraphView.translateY(mGraphView.getBounds().size.height);
            // The expression reduces to lastScreenTop + csmHeight + 6, because the
            // graphViewHeightMax terms cancel.
            frame.point.y = mGraphView.translateScreenY(((lastScreenTop + graphViewHeightMax)
                    - (graphViewHeightMax - csmHeight)) + 6);

            // The handle-overlap test works in the parent's coordinates, and the resulting shift
            // is scaled back with parent().scaleScreenWidth.
            ViRect screenFrame = parent().translateRect(frame);

            // check if popup is overlapping with handle view
            if (screenFrame.point.x < mScene.getHandleWidth()
                    && selection.scaledEnd(scaleFactors) > mGraphView.getBounds().point.x)
            {

                // shift popup right so it clears the handle view
                frame.point.x = frame.point.x + parent().scaleScreenWidth(mScene.getHandleWidth() - screenFrame.point.x) + 1;
            }

            setFrame(frame);
            setZOrder(0);

            mHidden = false;
        }

        // A redraw is requested whether the popup ended up hidden or shown.
        setNeedsRedraw(true);
    }

    /**
     * Widest non-null value in the small font; returns 0 when there are no values, so callers then
     * get a width of 20.
     */
    private double getMaxValueWidth()
    {
        double width = 0.0;

        if (mValues != null)
        {
            for (String value : mValues)
            {
                if (value != null)
                {
                    width = Math.max(width, TextMeasurer.getExtent(Fonts.getSmall(), value).x);
                }
            }
        }

        return width;
    }

    private void getValues()
    {
        getValues(mScene.getCrossSectionMarkerController().getSelection());
    }

    /**
     * Both branches read the densest scale. With state() true the end is treated as exclusive (end
     * - 1). Otherwise the range is stretched by scaleFactor - 1 to cover a whole scaled slot,
     * e.g. start 8, end 8, factor 4, offset 0 gives 8..11.
     */
    private void getValues(CSMSelection selection)
    {
        // Collect the text of each named source over the selected range,
        // substituting "0" where no text is available.

        int counter = 0;

        int startZoom;
        int endZoom;

        // The model's source count is used to index the chart's source list, so that list needs at
        // least this many entries.
        int sourceCount = mGraphView.getContainer().getModel().getSourceCount();
        int scaleFactor = mScene.getZoomController().getScaleFactor();

        ChartData chartData = null;

        if (selection.state())
        {
            startZoom = selection.start() + mGraphView.getOffset();
            endZoom = selection.end() - 1 + mGraphView.getOffset();

            chartData = mGraphView.getContainer().getModel().getChartData().getChart().getDataAtScale(
                    mScene.getZoomController().getDensestScale());
        }
        else
        {
            startZoom = selection.start() + mGraphView.getOffset();
            endZoom = selection.end() + scaleFactor - 1 + mGraphView.getOffset();

            chartData = mGraphView.getContainer().getModel().getChartData().getChart().getDataAtScale(
                    mScene.getZoomController().getDensestScale());
        }

        // Sized for every source; named sources are packed at the front, and only the first
        // counter entries are used.
        String[] chartValues = new String[sourceCount];

        if (chartData != null)
        {
            Chart chart = chartData.getChart();
            List<ChartSource> sources = chart.getSources();

            for (int i = 0; i < sourceCount; i++)
            {
                // Unnamed sources are skipped entirely, so a position in mValues need not equal
                // the source's index.
                if (sources.get(i).getName() != null)
                {
                    // Update String
                    if (mGraphView.getCluster() != null && mGraphView.getCoreId() == -1)
                    {
                        chartValues[counter] = chartData.getText(startZoom, endZoom,
                                (ChartSource)sources.get(i),
                                mGraphView.getCluster(), mScene.getZoomController().getScaleFactor(),
                                mScene.getZoomController().getScale());
                    }
                    else
                    {
                        chartValues[counter] = chartData.getText(startZoom, endZoom,
                                (ChartSource)sources.get(i), mGraphView.getCoreId(),
                                mScene.getZoomController().getScaleFactor(),
                                mScene.getZoomController().getScale());
                    }

                    counter++;
                }
            }

            // This is reached only when chart data exists; without it, mValues keeps its earlier
            // contents.
            mValues = new String[counter];

            for (int i = 0; i < counter; i++)
            {
                // A source with no text shows as "0".
                if (chartValues[i] != null)
                    mValues[i] = chartValues[i];
                else
                    mValues[i] = "0"; //$NON-NLS-1$
            }
        }
    }

    /**
     * One colour per named source, in source order, skipping unnamed sources.
     */
    private void getColors()
    {
        // Skips unnamed sources just as getValues does, so each colour lines up with its value;
        // e.g. 5 sources with 2 unnamed give 3 colours after the trim below.
        int sourceCount = mGraphView.getContainer().getModel().getSourceCount();

        ViColor[] colors = new ViColor[sourceCount];
        int counter = 0;

        for (int i = 0; i < sourceCount; i++)
        {
            ChartSource source = (ChartSource)mGraphView.getContainer().getModel().getChartData().getChart().getSources().get(i);
            if (source.getName() != null)
            {
                RGB rgb = source.getRGB();
                colors[counter++] = new ViColor(rgb.red, rgb.green, rgb.blue);
            }
        }

        mColors = Arrays.copyOf(colors, counter);
    }

    @Override
    public void setFrame(ViRect frame)
    {
        // The bounds start at the origin and take the frame size converted with scaleX and
        // scaleHeight; the setBounds override then rebuilds the background rectangle.
        super.setFrame(frame);

        ViRect bounds = new ViRect();
        bounds.point.x = 0;
        bounds.point.y = 0;
        bounds.size.width = mGraphView.scaleX(getFrame().size.width);
        bounds.size.height = mGraphView.scaleHeight(getFrame().size.height);
        setBounds(bounds);
    }

    @Override
    public void setBounds(ViRect bounds)
    {
        super.setBounds(bounds);
        mBackgroundRect = new ViRect(0, 0, getBounds().size.width - 1, getBounds().size.height - 1);
    }

    public boolean isHidden()
    {
        return mHidden;
    }

    public void setHidden(boolean value)
    {
        mHidden = value;
    }

    public boolean isCursor()
    {
        return mIsCursor;
    }

    public void setIsCursor(boolean value)
    {
        mIsCursor = value;
    }
}
