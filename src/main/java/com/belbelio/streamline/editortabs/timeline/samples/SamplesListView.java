/*
 * Draws a scrollable list of labeled horizontal bars, one per sample row, each bar's length being
 * its share of the summed counts and its hue stepped across the rows. setSamplesData rebuilds the
 * rows and total and flags labels for measuring; draw then records the widest label, which
 * getContentsRect uses for the content width. Mouse moves set the hovered row through
 * getSelection, and left clicks hand that row index to the scene. The enclosing SamplesView reads
 * scrollRatio and getDiff to size its scroll bar and offset this view.
 */
package com.belbelio.streamline.editortabs.timeline.samples;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.model.SamplesData;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class SamplesListView extends ViView {

    /**
     * True after new data until the next draw that passes willDraw, so label widths are measured
     * once per data set.
     */
    private boolean mGetLabelExtents = true;

    private TimelineScene mScene;
    private SamplesView mSamplesView;

    /**
     * Starting value only; every setBounds call resets this to half the bounds width and mBarWidth
     * to 150.
     */
    private double mBarLeftMargin = 160;
    private double mBarHover = -1;

    private ArrayList<Sample> mSamples = new ArrayList<Sample>();
    private long mTotalSamples = 0;

    private double mBarWidth = 130;
    private double mBarHeight = 15;
    private double mBarBottomMargin = 5;

    private double mMaxLabelWidth = 0;

    private final static double BAR_HUE_START = 10;
    private final static double BAR_HUE_END = 50;
    private final static double TOP = 10;

    public SamplesListView(ViView parent, ViRect boundsSamplesScrollBox, TimelineScene scene) {
        super(parent);

        init(boundsSamplesScrollBox);
        mScene = scene;
        // The parent must be a SamplesView, since draw calls back into it for scroll bar updates.
        mSamplesView = (SamplesView) parent();
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);

        ViRect bounds;

        // use the parent's position, but our own width/height
        bounds = frame.clone(true, true, false, false);

        setBounds(bounds);
    }

    @Override
    public void draw(GC gc, ViRect inRect) {

        if (mGetLabelExtents) {
            mMaxLabelWidth = 0;
        }

        // Refreshed on every draw so the scroll bar's page size follows the current row count and
        // height.
        mSamplesView.updateScrollBar();

        if (mSamplesView.willDraw()) {

            double y = TOP;
            int max = mSamples.size();
            Sample s;
            // draw the labels
            setFont(Fonts.getSource(), gc);
            for (int i = 0; i < max; i++) {
                s = mSamples.get(i);

                // draw text
                setForegroundColor(ViColor.whiteColor(), gc);
                drawStringInRect(gc, s.description,
                        new ViRect(0, y, getBounds().size.width - mBarLeftMargin - 15, mBarHeight), SWT.RIGHT,
                        true, true);

                // get label width for scrollbar
                if (mGetLabelExtents) {
                    int labelWidth = TextMeasurer.getExtent(Fonts.getSource(), s.description).x;
                    if (labelWidth > mMaxLabelWidth) {
                        mMaxLabelWidth = labelWidth;
                    }
                }

                // draw hover highlight (or not)
                if (i != mBarHover) {
                    setBackgroundColor(new ViColor(0.20, 0.20, 0.20), gc);
                } else {
                    setBackgroundColor(new ViColor(0.25, 0.25, 0.25), gc);
                }
                ViRect containerRect = new ViRect(mBarLeftMargin, y, mBarWidth, mBarHeight);

                // The container is filled first as a track; the bar drawn over it spans (value /
                // total) * mBarWidth and is at least 1 pixel, so 30 of 120 samples on a 150 wide
                // track gives 37.5.
                fillRectangle(containerRect, gc);

                // draw bar
                ViRect rect = new ViRect(mBarLeftMargin, y,
                        Math.max(1, (s.value / (double) mTotalSamples) * mBarWidth), mBarHeight);

                // Hues run from BAR_HUE_START on the first row to BAR_HUE_END on the last; with 5
                // rows, row 2 gets 10 + 2 * 40 / 4 = 30. A single row takes the first branch, so
                // max - 1 is never a zero divisor.
                if (i == 0) {
                    setBackgroundColor(ViColor.colorWithHSV(BAR_HUE_START, 1.0, 1.0), gc);
                } else if (i == max - 1) {
                    setBackgroundColor(ViColor.colorWithHSV(BAR_HUE_END, 1.0, 1.0), gc);
                } else {
                    setBackgroundColor(ViColor.colorWithHSV(
                            BAR_HUE_START + (i * (BAR_HUE_END - BAR_HUE_START) / (max - 1)), 1.0, 1.0), gc);
                }

                fillRectangle(rect, gc);

                y += mBarHeight + mBarBottomMargin;
            }
            mGetLabelExtents = false;
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event) {

        super.mouseMove(event);
        // Redrawn on every move so the hover shading follows the pointer, and set to -1 when the
        // pointer leaves the rows.
        mBarHover = getSelection(event.localPoint());
        setNeedsRedraw(true);
        getScene().redraw();

    }

    @Override
    public void mouseClick(ViMouseEvent event) {

        super.mouseClick(event);

        // only respond to left mouse clicks
        if (event.button1()) {
            // The index passed is -1 when the click misses every row.
            mScene.showCallPathsTab(getSelection(event.localPoint()));
        }
    }

    public ViRect getContentsRect() {

        // Width is a 10 margin, the widest measured label, 150 for the bar and 25 spare; height
        // reserves one extra row, so 3 rows give 10 + 4 * 20 + 10 = 100.
        double contentsWidth = 10 + mMaxLabelWidth + 150 + 25;
        double contentsHeight = TOP + (mSamples.size() + 1) * (mBarHeight + mBarBottomMargin) + TOP;
        double originX = getFrame().point.x;
        double originY = getFrame().point.y;

        return new ViRect(originX, originY, contentsWidth, contentsHeight);
    }

    @Override
    public void setBounds(ViRect bounds) {

        super.setBounds(bounds);

        mBarWidth = 150;
        mBarLeftMargin = (bounds.size.width) / 2;
    }

    public void setSamplesData(ArrayList<SamplesData> samplesData) {

        mSamples = new ArrayList<Sample>();

        mTotalSamples = 0;
        long s;
        String n;

        for (SamplesData sample : samplesData) {
            s = sample.getTotalSamples();
            n = sample.getName();

            mTotalSamples += s;
            mSamples.add(new Sample(s, n));
        }

        mGetLabelExtents = true;
        setNeedsRedraw(true);
    }

    /**
     * Maps a local point to a row index. It returns -1 left of TOP, within 20 of the right edge,
     * or past the last row. For example, y = 55 gives (55 - 10) / 20 = row 2. Points less than a
     * row above TOP return -1.
     */
    public int getSelection(ViPoint point) {

        if (point.x < TOP || point.x > getBounds().size.width - 20) {
            return -1;
        }

        double ypos = point.y - TOP;
        int x = (int) Math.floor(ypos / (mBarBottomMargin + mBarHeight));

        if (x >= 0 && x < mSamples.size()) {
            return x;
        } else {
            return -1;
        }

    }

    public double scrollRatio() {
        // Fraction of the rows that fits, capped at 1: a view 100 high over 9 rows gives 100 / (9
        // * 20 + 10), about 0.53.
        return Math.min(getBounds().size.height / ((mSamples.size() * (mBarHeight + mBarBottomMargin) + TOP)), 1);
    }

    public double getDiff() {
        // Scrollable overflow in pixels, zero when all rows fit; the 9 row example gives 190 - 100
        // = 90.
        return Math.max((mSamples.size() * (mBarHeight + mBarBottomMargin) + TOP) - getBounds().size.height, 0);
    }
}
