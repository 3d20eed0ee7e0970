/*
 * Shows one data series as a handle view on the left with a stack of graph views to its right,
 * holding either a single aggregate graph or one graph per core. discloseCores replaces the
 * aggregate view with per-core views and animates them into a stack, and the container grows to
 * fit. discloseAggregate animates the stack collapsing to the top and shrinks the container.
 * animationComplete then swaps in a fresh aggregate view. setFrame feeds setBounds, which splits
 * the height among the graph views, and updateVertices rebuilds each view's polygons from the
 * scene's live data for its visible bin range.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.graphics.GC;

public class LiveGraphContainerView extends ViView
{
    /**
     * Used only as the drawing opacity in draw, so the container always paints fully opaque.
     */
    private static final double ALIGNMENT = (double)(1.0F);
    public static final int TYPE_GRAPH = 1;
    public static final int TYPE_VISUAL_ANNOTATION = 2;
    private static final ViColor BORDER_TOP_COLOR = new ViColor(71, 71, 71);
    private static final ViColor BG_COLOR_1 = new ViColor(0.09d, 0.09d, 0.09d);
    private static final ViColor BG_COLOR_2 = new ViColor(0.15d, 0.15d, 0.15d);
    protected LiveScene mScene;
    protected LiveGraphHandleView mHandleView;
    protected LiveScrollView mScrollView;
    protected LiveGraphCollectionController mController;
    protected ArrayList<LiveGraphView> mGraphViews = new ArrayList<LiveGraphView>();
    protected boolean mDragging = false;
    protected boolean mOkayToRemove = false;
    protected boolean mAnimatingAggregateDisclosure = false;
    protected boolean mAnimatingMulticoreDisclosure = false;
    protected boolean mShowingMultipleCores = false;
    protected int mType = 0;
    protected int mIndex = 0;
    /**
     * Lower limit applied by setFrame; the constructor raises it to the handle's minimum height if
     * that is larger.
     */
    protected double mMinimumGraphHeight = 59.0D;

    public LiveGraphContainerView(LiveScene scene, LiveScrollView scrollView, LiveGraphCollectionController controller, int graphIndex, String name)
    {
        super(scrollView);
        setIndex(graphIndex);
        this.mScene = scene;
        this.mScrollView = scrollView;
        this.mController = controller;
        // The handle starts at the container's current height; every later setBounds call resizes
        // it to match.
        this.mHandleView = new LiveGraphHandleView(this, new ViRect(0.0D, 0.0D, this.mScene.getHandleWidth(), getBounds().size.height), name, this.mScene);
        this.mHandleView.setVerticallyResizable(true);
        this.mMinimumGraphHeight = Math.max(this.mMinimumGraphHeight, this.mHandleView.getMinHeight());
        setNotifyParentViewOfFrameChange(true);
        registerForMouseEvents();
        // A new container always starts with the single aggregate graph, which matches
        // mShowingMultipleCores starting false.
        generateAggregateGraph();
        this.mHandleView.setZOrder(0);
    }

    private void generateAggregateGraph()
    {
        // The chart kind is looked up per series index, so every view in one container shares the
        // same type.
        if (this.mScene.getLiveData().isBarChart(this.mIndex))
        {
            LiveGraphBarView aggregateBarView = new LiveGraphBarView(this.mScene, this, ChartType.BAR);
            aggregateBarView.setSourceColors(getSourceColors());
            this.mGraphViews.add(aggregateBarView);
        }
        else
        {
            LiveGraphFilledView aggregateFilledView = new LiveGraphFilledView(this.mScene, this, ChartType.STACKED);
            aggregateFilledView.setSourceColors(getSourceColors());
            this.mGraphViews.add(aggregateFilledView);
        }
        this.mHandleView.setZOrder(0);
    }

    private void generateCoreGraphs()
    {
        int i;
        int coreCount;
        LiveGraphView coreFilledView;
        coreCount = this.mScene.getLiveData().getNumberOfCores();
        // Core ids run from 0 to coreCount - 1, and each id gets its own view with the same source
        // colours.
        for (i = 0; i < coreCount; i++)
        {
            if (this.mScene.getLiveData().isBarChart(this.mIndex))
            {
                coreFilledView = new LiveGraphBarView(this.mScene, this, ChartType.BAR, i);
            }
            else
            {
                coreFilledView = new LiveGraphFilledView(this.mScene, this, ChartType.STACKED, i);
            }
            coreFilledView.setSourceColors(getSourceColors());
            coreFilledView.setCoreId(i);
            this.mGraphViews.add(coreFilledView);
        }
        this.mHandleView.setZOrder(0);
    }

    private void removeAllGraphViews()
    {
        // Walking backwards keeps remove(i) from shifting entries not yet visited; each view is
        // detached from the view tree as well as from the list.
        for (int i = -1 + this.mGraphViews.size(); i >= 0; i--)
        {
            LiveGraphView liveGraphView = (LiveGraphView) this.mGraphViews.get(i);
            removeSubview(liveGraphView);
            this.mGraphViews.remove(i);
        }
    }

    public void discloseAggregate()
    {
        // A click during a running animation is ignored, so two disclosures never overlap.
        if (isAnimating())
        {
            return;
        }
        Iterator iterator;
        // The container will shrink to one graph slot plus a 1-pixel separator; e.g. 4 core graphs
        // in a 240-high container give 60, so the target height is 61.
        double graphHeight = Math.floor(getBounds().size.height / this.mGraphViews.size());
        iterator = this.mGraphViews.iterator();
        while (iterator.hasNext())
        {
            LiveGraphView graphView = (LiveGraphView)iterator.next();
            ViRect graphFrame = graphView.getFrame().clone();
            // Every view slides to y = 0 so they collapse onto each other; the per-core views are
            // replaced by the aggregate view only when the animation finishes.
            graphFrame.point.y = 0.0D;
            graphView.animator().setFrame(graphFrame);
        }
        ViRect frame = getFrame().clone();
        frame.size.height = (graphHeight + 1.0D);
        animator().setFrame(frame);
        this.mAnimatingAggregateDisclosure = true;
        return;
    }

    public void discloseCores()
    {
        if (isAnimating())
        {
            return;
        }
        // Each core graph gets the container's full current height, so the container grows to
        // roughly that height times the core count.
        double graphHeight = getBounds().size.height;
        double maxPosition =0.0D;
        // The new per-core views are first placed at y = 0 (next loop) so the animator moves them
        // down from the top.
        removeAllGraphViews();
        generateCoreGraphs();
        for (LiveGraphView graphView : this.mGraphViews)
        {
            graphView.setFrame(new ViRect(this.mScene.getHandleWidth()-1, 0.0D, getBounds().size.width- this.mScene.getHandleWidth(),graphHeight));
        }
        for (LiveGraphView graphView : this.mGraphViews)
        {
            ViRect graphFrame = graphView.getFrame().clone();
            graphFrame.point.y = maxPosition;
            graphView.animator().setFrame(graphFrame);
            maxPosition += graphHeight;
            // A 1-pixel gap goes after every graph except the last; e.g. 3 cores of height 60 land
            // at 0, 61 and 122, and the container ends at 182.
            if (this.mGraphViews.indexOf(graphView) < -1 + this.mGraphViews.size())
            {
                maxPosition += 1.0D;
            }
        }
        // Also rebuilds vertices, so the newly created core views have data to draw.
        updateScrollPosition();
        ViRect frame = getFrame().clone();
        frame.size.height = maxPosition;
        animator().setFrame(frame);
        this.mAnimatingMulticoreDisclosure = true;
        return;
    }

    private ViColor[] getSourceColors()
    {
        ViColor[] colors = new ViColor[this.mScene.getLiveData().getNumberOfSources(this.mIndex)];
        for (int i = 0; i < this.mScene.getLiveData().getNumberOfSources(this.mIndex); i++)
        {
            colors[i] = this.mScene.getLiveData().getColor(this.mIndex, i);
        }
        return colors;
    }

    public void updateGraphPan(double xOffset)
    {
        double threshold;
        // The threshold is a fifth of the plotting width, which is the scene width minus the
        // handle.
        threshold = (double)(this.mScene.frame().size.width - this.mScene.getHandleWidth()) / 5.0;
        // Views pan only once the offset passes the threshold; e.g. scene 1100, handle 100, offset
        // 500 gives threshold 200 and bounds x 300. Vertices are recomputed either way.
        if (xOffset > threshold) {
            for (LiveGraphView graphView : this.mGraphViews) {
                ViRect bounds = graphView.getBounds().clone();
                bounds.point.x = xOffset - (double)(this.mScene.frame().size.width - this.mScene.getHandleWidth()) / 5.0;
                graphView.setBounds(bounds);
            }
        }
        updateVertices();
    }

    public void updateVertices()
    {
        if (this.mScene.getLiveData() != null) {
            Iterator iterator = this.mGraphViews.iterator();
            while (iterator.hasNext()) {
                LiveGraphView graphView = (LiveGraphView) iterator.next();
                // If the chart doesn't yet have bins, then don't bother trying to draw it.
                int startBin = (int) Math.max(graphView.getBounds().point.x, 0);
                // Bounds x coordinates serve directly as bin indices, clamped to [0, number of
                // bins], so a view scrolled past the data has an empty range and is skipped.
                int endBin = (int) Math.min(ViRect.right(graphView.getBounds()), this.mScene.getLiveData().getNumberOfBins());
                if (endBin > startBin) {
                    double[][] vertices;
                    // Bar and filled views need different polygon shapes; both use the view's core
                    // id and the series' source count.
                    if (graphView.getChartType() == ChartType.BAR) {
                        vertices = LiveGraphPolygon.calculateBarVertices(this.mScene.getLiveData(), startBin, endBin, this.mIndex, graphView.getCoreId(), this.mScene.getLiveData().getNumberOfSources(this.mIndex), !this.mScene.getLiveData().isOverlay(this.mIndex), this.mScene);
                    } else {
                        vertices = LiveGraphPolygon.calculateVertices(this.mScene.getLiveData(), startBin, endBin, this.mIndex, graphView.getCoreId(), this.mScene.getLiveData().getNumberOfSources(this.mIndex), !this.mScene.getLiveData().isOverlay(this.mIndex), this.mScene);
                    }
                    double plateau = this.mScene.getLiveData().getAggregateLimit(mIndex);
                    // The plateau is written only when the aggregate limit differs from the view's
                    // current one.
                    if (plateau != graphView.getPlateau()) {
                        graphView.setPlateau(plateau);
                    }
                    graphView.setExtentsLabel(this.mScene.getLiveData().getFormattedAggregateLimit(this.mIndex));
                    graphView.setVertices(vertices);
                    graphView.setNeedsRedraw(true);
                }
            }
        }
    }

    public void move(double y)
    {
        ViRect frame;
        frame = getFrame().clone();
        // y is clamped between -10 and 10 above the parent's bottom; e.g. with a parent bottom of
        // 500, y = 600 becomes 490 and y = -50 becomes -10.
        frame.point.y = Math.max(Math.min(y, ViRect.bottom(parent().getBounds()) - 10), -10);
        setFrame(frame);
        // The controller re-evaluates container order after every step of a drag.
        this.mController.adjustGraphContainerViewOrder(this);
        // Past the bottom edge the scroll view auto-scrolls down (1), above the top it scrolls up
        // (-1); otherwise the anchor is cleared and the pan timer reset so scrolling stops.
        if (ViRect.bottom(getFrame()) > ViRect.bottom(parent().getBounds())) {
            this.mScrollView.setScrollAnchorView(this);
            this.mScrollView.autoScroll(1);
        } else if (getFrame().point.y < parent().getBounds().point.y) {
            this.mScrollView.setScrollAnchorView(this);
            this.mScrollView.autoScroll(-1);
        } else {
            this.mScrollView.setScrollAnchorView(null);
            this.mScrollView.resetPanTime();
        }
    }
    @Override
    public void animationComplete()
    {
        setRestrictedClipping(true);
        // Only after the collapse animation are the core views swapped for the aggregate view;
        // re-applying the current bounds lays the new view out at full height.
        if (mAnimatingAggregateDisclosure)
        {
            mAnimatingAggregateDisclosure = false;
            setShowingMultipleCores(false);
            removeAllGraphViews();
            generateAggregateGraph();
            setBounds(getBounds().clone());
            updateScrollPosition();
            setNeedsRedraw(true);
            mScene.redraw();
        }
        else if (mAnimatingMulticoreDisclosure)
        {
            mAnimatingMulticoreDisclosure = false;
            // The core views already exist from discloseCores, so only the flag needs to change.
            setShowingMultipleCores(true);
        }
    }

    public void setFrame(ViRect frame)
    {
        // y is rounded to whole pixels and the height is raised to the minimum; e.g. a height of
        // 40 becomes 59.
        frame.point.y = Math.round(frame.point.y);
        frame.size.height = Math.max(frame.size.height, this.mMinimumGraphHeight);
        super.setFrame(frame);
        // Bounds are derived from the frame on every frame change, so setBounds re-lays out the
        // handle and graphs.
        setBounds(frame.clone(true, true, false, false));
        if (mAnimatingAggregateDisclosure || mAnimatingMulticoreDisclosure) {
            // During either disclosure animation each frame step asks the controller to reposition
            // all containers, so containers below follow the growing or shrinking one.
            this.mController.setContainerPositions(-1, false);
        }
    }

    public void setBounds(ViRect bounds)
    {
        super.setBounds(bounds);
        double y = 0;
        int max = this.mGraphViews.size();
        // Each view gets floor(height / count); the last view gets one extra pixel if the stack
        // falls short, e.g. 121 high with 2 views gives 60 and 61.
        double graphHeight = Math.floor(getBounds().size.height / max);
        this.mHandleView.setFrame(new ViRect(0.0D, 0.0D, this.mScene.getHandleWidth(), getBounds().size.height));
        Iterator iterator = this.mGraphViews.iterator();
        while ( iterator.hasNext())
        {
            LiveGraphView graphView = (LiveGraphView)iterator.next();
            if ((this.mGraphViews.indexOf(graphView) == max - 1) && (y + graphHeight < getBounds().size.height)) {
                graphHeight += 1.0D;
            }
            // Graphs start one pixel left of the handle's right edge, overlapping it by one pixel.
            double x= this.mScene.getHandleWidth() - 1.0D;
            graphView.setFrame(new ViRect(x, y, getBounds().size.width - this.mScene.getHandleWidth(), graphHeight));
            y += graphHeight;
        }
    }
    public double minimumHeight()
    {
        // Reports 60 per graph view, e.g. 240 for four cores.
        return 60.0D * (0.0D + this.mGraphViews.size());
    }

    public void draw(GC graphics, ViRect inRect)
    {
        setDrawingOpacity(ALIGNMENT, graphics);
        drawBackground(graphics);
        // Separators are skipped while disclosure animations move the graph frames.
        if ((!this.mAnimatingAggregateDisclosure) && (!this.mAnimatingMulticoreDisclosure))
        {
            drawBorders(graphics);
        }
    }
    public void drawBackground(GC gc)
    {
        // At least 1 band, so an empty graph list never divides by zero; bottom still uses the
        // real count, so no scanlines are drawn then.
        int max = Math.max(1, this.mGraphViews.size());
        double height = getFrame().size.height / max;
        double left = this.mScene.getHandleWidth();
        double right = left + getBounds().size.width;
        double top = getBounds().point.y;
        double bottom = top + height * this.mGraphViews.size();
        setBackgroundColor(BG_COLOR_1, gc);
        setForegroundColor(BG_COLOR_2, gc);
        // Draws one gradient band per graph slot, using the background and foreground colours set
        // just above.
        for (int j = 0; j < max; j++)
        {
            ViRect rect = new ViRect(left, height * j, getBounds().size.width, height);
            fillRectangleWithGradient(rect, gc, true);
        }
        // Black horizontal lines every 2 pixels, from bottom - 1 up to the top, lay a striped
        // pattern over the bands.
        setForegroundColor(ViColor.blackColor(), gc); int k = (int)bottom - 1;
        while (k > top)
        {
            drawLine(left, k, right, k, gc);
            k -= 2;
        }
    }
    public void drawBorders(GC gc)
    {
                // Draws a 1-pixel line along the bottom edge of each graph frame; in the per-core
                // layout these fill the gaps left by discloseCores.
                double x = mScene.getHandleWidth();
        double width = getBounds().size.width - 1.0D;
        double height = 1.0D;
        setBackgroundColor(BORDER_TOP_COLOR, gc);
        for (LiveGraphView graphView : mGraphViews)
        {
            double y = ViRect.bottom(graphView.getFrame());
            ViRect rect = new ViRect(x, y, width, height);
            fillRectangle(rect,gc);
        }
    }



    public boolean isOkayToRemove()
    {
        return this.mOkayToRemove;
    }

    public void setOkayToRemove(boolean okayToRemove)
    {
        this.mOkayToRemove = okayToRemove;
    }

    public boolean isBeingDragged()
    {
        return this.mDragging;
    }

    public void setDragging(boolean value)
    {
        this.mDragging = value;
    }

    public int getType()
    {
        return this.mType;
    }

    public LiveScrollView getScrollView()
    {
        return this.mScrollView;
    }

    public LiveGraphCollectionController getCollectionController()
    {
        return this.mController;
    }

    public LiveGraphHandleView getHandleView()
    {
        return this.mHandleView;
    }

    /**
     * Lets each graph view update its own scroll state, then rebuilds all vertices.
     */
    public void updateScrollPosition()
    {
        Iterator iterator = this.mGraphViews.iterator();
        while (iterator.hasNext()) {
            ((LiveGraphView)iterator.next()).updateScrollPosition();
        }
        updateVertices();
    }

    /**
     * Returns the same series index as getIndex.
     */
    public int getSourceID()
    {
        return this.mIndex;
    }

    /**
     * Changing the index does not rebuild the views; later colour and data lookups use the new
     * index.
     */
    public void setIndex(int value)
    {
        this.mIndex = value;
    }

    public int getIndex()
    {
        return this.mIndex;
    }

    public boolean isShowingMultipleCores()
    {
        return this.mShowingMultipleCores;
    }

    /**
     * Set only from animationComplete in this class; the disclosure control reads it to pick the
     * toggle direction.
     */
    public void setShowingMultipleCores(boolean value)
    {
        this.mShowingMultipleCores = value;
    }
}
