package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.HandleView;
import com.belbelio.streamline.editortabs.timeline.solo.SoloView;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.ChartSource;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * This class represents the view shown on the side in the timeline for displaying, e.g.,  general analysis information
 * on counters.
 */
public class GraphHandleView extends HandleView {
    /**  Width of the invisible drag handle for maximizing a counter in pixels */
    private static final double MAXIMIZE_WIDTH = 20;

    /** Margin in pixels between the on/off button and the counter label */
    private static final int LABEL_MARGIN = 14;

    /** Color of the handle label for non-highlighted counters */
    private static final ViColor NON_SELECTED_SERIES_LABEL_COLOR = new ViColor(0.57, 0.57, 0.57);

    /** Color of the handle label for highlighted counters */
    private static final ViColor SELECTED_SERIES_LABEL_COLOR = new ViColor(0x66, 0x75, 0xB0);

    /** Defines the base multicore disclosure view */
    private GraphMulticoreDisclosureView mMulticoreDisclosureView;

    /** Defines the chart configuration disclosure view */
    private GraphConfigurationDisclosureView mGraphConfigDisclosureView;
    /** Defines the solo view */
    private SoloView mSoloView;

    /**
     * Cached by updateDimensions and read by getTotalLabelWidth and draw, so it goes stale unless
     * updateDimensions runs after the sources or the bounds change.
     */
    private double mMaxLabelWidth = 0;
    private double mMinHeight = 0;

    /**
     * Constructor
     * @param containerView Container view of this handle view
     * @param frame frame of the handle view
     * @param scene Scene that contains this view
     * @param title title of this view
     */
    public GraphHandleView(GraphContainerView containerView, ViRect frame, TimelineScene scene, String title) {
        super(containerView, frame, scene, title);

        // Only handles whose model has chart data get a vertical resize; setTitle applies the same
        // rule again later.
        if (getGraphContainerView().getModel().getChartData() != null) {
            setVerticallyResizable(true);
        }

        // Add multicore disclosure view if needed
        if (getGraphContainerView() != null) {
            // The model reports one core when it has no chart data, so the per-core control is
            // only added for real multicore data.
            if (getGraphContainerView().getModel().getCoreCount() > 1) {
                mMulticoreDisclosureView = new GraphMulticoreDisclosureView(this, mScene,
                        new ViRect(getBounds().size.width - MAXIMIZE_WIDTH, 3, 16, 16), 0);
            }
            // The configuration control is only for non-soloable charts that already have graph
            // views. It sits 3 px right of the multicore control and 22 px from the top.
            if (!getGraphContainerView().getModel().isSoloable() && containerView.getGraphViews().size() > 0) {
                mGraphConfigDisclosureView = new GraphConfigurationDisclosureView(this,
                        new ViRect(getBounds().size.width - MAXIMIZE_WIDTH + 3, 22, 13, 13), getGraphContainerView());
            }
        }
        // Add solo view if needed
        if (getGraphContainerView().getModel().isSoloable()) {
            // isSoloable is false without chart data, so getChartData() is non-null here. The solo
            // view is registered with the scene's solo controller.
            mSoloView = new SoloView(this, new ViPoint(6, 5),
                    getGraphContainerView().getModel().getChartData().getChart().getSource());
            mScene.getSoloStateController().addSoloView(mSoloView);
        }

        updateDimensions();
        // Handle width is the title x plus the widest label, the drag strip and two margins. For
        // example, a title at x 10 with a 100 px label gives 10 + 100 + 20 + 28 = 158.
        mScene.setHandleWidth(mTitleRect.point.x + calculateMaxLabelWidth() + MAXIMIZE_WIDTH + LABEL_MARGIN * 2);
    }

    /**
     * Overrides the drawing method in order to provide text and backgrounds for each series.
     * @param gc GC to draw.
     * @param inRect Rect bounds in which the view should be updated/redrawn.
     */
    @Override
    public void draw(GC gc, ViRect inRect) {
        super.draw(gc, inRect);
        int sourceCount = getGraphContainerView().getModel().getSourceCount();

        // The source count is 0 without chart data, so the getChartData() chain below is not
        // reached when it is null.
        if (sourceCount > 0) {

            setAntialiasing(true, gc);

            List<ChartSource> sources = getGraphContainerView().getModel().getChartData().getChart().getSources();

            double xPosition = mTitleRect.point.x;
            double yPosition = 20;

            setFont(Fonts.getSmall(), gc);

            // Sources are walked in reverse, so the last source is the top row. showTooltip walks
            // in the same order, so its hit rows line up with what is drawn. Unnamed sources are
            // skipped and take no row.
            for (int i = sourceCount - 1; i >= 0; i--) {
                ChartSource source = sources.get(i);
                if (source.getName() != null) {
                    if (!isSelected()) {
                        setBackgroundColor(NON_SELECTED_SERIES_LABEL_COLOR, gc);
                    } else {
                        setBackgroundColor(SELECTED_SERIES_LABEL_COLOR, gc);
                    }

                    // Draw a background rect for the series label.
                    ViPath path = new ViPath(this);
                    // This builds a pill 14 px (LABEL_MARGIN) tall: the top edge, a right
                    // half-circle 14 px across, the bottom edge back, then a left half-circle.
                    path.moveToPoint(new ViPoint(xPosition + 7, yPosition));
                    path.addLineToPoint(new ViPoint(xPosition + getTotalLabelWidth(), yPosition));
                    path.addArc(LABEL_MARGIN, LABEL_MARGIN, 90, -180, false);
                    path.addLineToPoint(new ViPoint(xPosition + 7, yPosition + LABEL_MARGIN));
                    path.addArc(LABEL_MARGIN, LABEL_MARGIN, 270, -180, false);
                    path.closePath();
                    fillPath(path, gc);
                    path.dispose();

                    // The 8 px swatch fill sits 1 px inside a 9 px outline.
                    xPosition += 3;

                    // Draw the color swatch for the series in the label.
                    setBackgroundColor(new ViColor(source.getRGB().red, source.getRGB().green, source.getRGB().blue),
                            gc);
                    fillOval(new ViRect(xPosition + 1, yPosition + 3, 8, 8), gc);
                    setForegroundColor(new ViColor(0.2, 0.2, 0.2), gc);
                    drawOval(new ViRect(xPosition, yPosition + 2, 9, 9), gc);

                    // The text starts 13 px past the pill start (3 + 13 - 3), which is why the
                    // text rect is getTotalLabelWidth() - 13 wide.
                    xPosition += 13;

                    // Draw the series label.
                    setForegroundColor(ViColor.whiteColor(), gc);
                    // On Macintosh the text rect is raised by 1 px; otherwise both branches match.
                    if (Platform.isMacintosh()) {
                        drawStringInRect(gc, source.getName(),
                                new ViRect(xPosition, yPosition - 1, getTotalLabelWidth() - 13, LABEL_MARGIN + 1),
                                SWT.LEFT, true, false);
                    } else {
                        drawStringInRect(gc, source.getName(),
                                new ViRect(xPosition, yPosition, getTotalLabelWidth() - 13, LABEL_MARGIN + 1), SWT.LEFT,
                                true, false);
                    }
                    // Rows start at y 20 and step 17 px (14 tall plus a 3 px gap).
                    // calculateMinHeight and showTooltip use the same step.
                    yPosition += LABEL_MARGIN + 3;
                    xPosition = mTitleRect.point.x;
                }

            }
            setAntialiasing(false, gc);
        }

    }

    /**
     * Sets the view bounds and repositions the disclosure and solo views to match.
     */
    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);

        // Control frames are recomputed from the new width. setFrame is called only when a frame
        // actually differs.
        if (mMulticoreDisclosureView != null) {
            ViRect frame = new ViRect(getBounds().size.width - MAXIMIZE_WIDTH, 3, 16, 16);
            if (!mMulticoreDisclosureView.getFrame().equals(frame)) {
                mMulticoreDisclosureView.setFrame(frame);
            }
        }
        if (mGraphConfigDisclosureView != null) {
            ViRect frame = new ViRect(getBounds().size.width - MAXIMIZE_WIDTH + 3, 22, 13, 13);
            if (!mGraphConfigDisclosureView.getFrame().equals(frame)) {
                mGraphConfigDisclosureView.setFrame(frame);
            }
        }
        if (mSoloView != null) {
            // The solo view is centred vertically. For a height of 60, its top is 30 minus half
            // its height.
            mSoloView.setFrame(new ViRect(6, getBounds().size.height / 2 - SoloView.SIZE.height / 2,
                    SoloView.SIZE.width, SoloView.SIZE.height));
        }
        // A width change alters the label-width cap, so the cached sizes are refreshed last.
        updateDimensions();
    }

    /**
     * @return Max label width for this view.
     */
    private double calculateMaxLabelWidth() {
        // The title, measured in the normal font minus both margins, sets the floor. Series names
        // are measured in the small font.
        double labelWidth = TextMeasurer.getExtent(Fonts.getNormal(), getTitle()).x - LABEL_MARGIN * 2;

        ChartData data = getGraphContainerView().getModel().getChartData();
        if (data != null) {
            List<ChartSource> sources = data.getChart().getSources();
            for (int i = getGraphContainerView().getModel().getSourceCount() - 1; i >= 0; i--) {
                ChartSource source = sources.get(i);
                if (source.getName() != null) {
                    labelWidth = Math.max(labelWidth, TextMeasurer.getExtent(Fonts.getSmall(), source.getName()).x);
                }
            }
        }

        return labelWidth;
    }

    /**
     * @return Min height for this view.
     */
    private double calculateMinHeight() {
        // The base is 25 px plus 17 px per named source. For example, 3 named sources give 25 + 51
        // = 76.
        double minHeight = 25;
        ChartData data = getGraphContainerView().getModel().getChartData();
        if (data != null) {
            List<ChartSource> sources = data.getChart().getSources();
            for (int i = 0; i < getGraphContainerView().getModel().getSourceCount(); i++) {
                ChartSource source = sources.get(i);
                if (source.getName() != null) {
                    minHeight += LABEL_MARGIN + 3;
                }
            }
        }
        return minHeight;
    }

    /**
     * @return Width of a series label including its margin.
     */
    public double getTotalLabelWidth() {
        // This is the capped label width plus 14 px.
        return mMaxLabelWidth + LABEL_MARGIN;
    }

    /**
     * Updates the mouse cursor to show feedback to the user of the various drag operations they can perform and shows
     * the tooltip.
     */
    @Override
    public void mouseMove(ViMouseEvent event) {
        super.mouseMove(event);

        // The cursor is only changed while button 1 is up, so a drag keeps its cursor. The order
        // of priority is: label tooltip, vertical resize (only with chart data), horizontal
        // resize, then the open hand.
        if (!event.button1()) {
            if (showTooltip(event.localPoint())) {
                setMouseCursor(SWT.CURSOR_ARROW);
            } else if (mouseCursorIntersectsVerticalResize(event.localPoint())
                    && getGraphContainerView().getModel().getChartData() != null) {
                setMouseCursor(SWT.CURSOR_SIZENS);
            } else if (mouseCursorIntersectsHorizontalResize(event.localPoint())) {
                setMouseCursor(SWT.CURSOR_SIZEWE);
            } else {
                setMouseCursor(ToolkitPlugin.getOpenHandCursor());
            }
        }
    }

    /**
     * @param point Point to test.
     * @return If the point lies over a series, show tooltip for this series.
     */
    private boolean showTooltip(ViPoint point) {
        // The hit rows mirror draw: they start at 20, step 17 and run in reverse order. Each hit
        // box is 80 px wide and starts 1 px inside the row.
        double yPosition = 20;
        String tooltipText = "";

        ChartData data = getGraphContainerView().getModel().getChartData();
        if (data != null) {

            List<ChartSource> sources = data.getChart().getSources();
            for (int i = sources.size() - 1; i >= 0; i--) {
                ChartSource source = sources.get(i);
                if (source.getName() != null) {
                    if (ViRect.isPointInRect(point, new ViRect(mTitleRect.point.x + 1, yPosition + 1, 80,
                            LABEL_MARGIN))) {
                        tooltipText = source.getTooltip();
                        break;
                    }
                    yPosition += LABEL_MARGIN + 3;
                }
            }
        }

        // The tooltip is always set, so an empty text clears any earlier one. The method returns
        // true only for a non-empty, non-null tooltip.
        mScene.setToolTip(tooltipText);
        if (tooltipText != null && tooltipText.length() > 0) {
            return true;
        }
        return false;
    }

    public GraphContainerView getGraphContainerView() {
        // The constructor takes a GraphContainerView, so this cast relies on the container passed
        // to super.
        return (GraphContainerView) getContainerView();
    }

    public double getMinHeight() {
        // This value is only as current as the last updateDimensions call.
        return mMinHeight;
    }

    public void updateTitle() {
        setTitle(getGraphContainerView().getModel().getTitle());
    }

    /**
     * Sets the view title
     * @param value Title to set
     */
    @Override
    public void setTitle(String value) {
        super.setTitle(value);
        // Only views with chart data can be resized vertically
        if (getGraphContainerView().getModel().getChartData() != null) {
            setVerticallyResizable(true);
        } else {
            setVerticallyResizable(false);
        }
    }

    public void updateDimensions() {
        mMinHeight = calculateMinHeight();
        // Labels are capped at the view width minus 60. For example, a width of 150 with a 120 px
        // label gives 90.
        mMaxLabelWidth = Math.min(calculateMaxLabelWidth(), getBounds().size.width - 60);
    }

    /**
     * This adds or removes the multicore control as the core count crosses 1. The null checks keep
     * it to a single instance.
     */
    public void updateCoreDisclosure() {
        // Update the disclosure view if needed.
        if (getGraphContainerView().getModel().getCoreCount() > 1 && mMulticoreDisclosureView == null) {
            mMulticoreDisclosureView = new GraphMulticoreDisclosureView(this, mScene, new ViRect(getBounds().size.width
                    - MAXIMIZE_WIDTH, 3, 16, 16), 0);
        } else if (getGraphContainerView().getModel().getCoreCount() <= 1 && mMulticoreDisclosureView != null) {
            removeSubview(mMulticoreDisclosureView);
            mMulticoreDisclosureView = null;
        }
    }

    /**
     * The control is created only for non-soloable charts and removed once no graph views remain.
     */
    public void updateChartConfigurationDisclosure() {
        // Update the disclosure view if needed.
        if (getGraphContainerView().getGraphViews().size() > 0 && mGraphConfigDisclosureView == null) {
            if (!getGraphContainerView().getModel().isSoloable()) {
                mGraphConfigDisclosureView = new GraphConfigurationDisclosureView(this, new ViRect(getBounds().size.width
                        - MAXIMIZE_WIDTH + 3, 22, 13, 13), getGraphContainerView());
            }
        } else if (getGraphContainerView().getGraphViews().size() == 0 && mGraphConfigDisclosureView != null) {
            removeSubview(mGraphConfigDisclosureView);
            mGraphConfigDisclosureView = null;
        }
    }

}
