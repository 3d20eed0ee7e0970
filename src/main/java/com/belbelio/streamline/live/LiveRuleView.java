/*
 * Draws the time ruler that sits above the live graphs. It paints a gradient band with a one-pixel
 * highlight line at the top and a one-pixel shadow line at the bottom, then a tick every 5 pixels,
 * with a tall, labelled tick every tenth index. Labels are thinned to every twentieth index when
 * any two would overlap. LiveScene drives scrolling through updateScrollPosition, which shifts the
 * bounds origin to the scene's start pixel and sets the first tick index to draw from.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.timelinerule.TimeValue;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class LiveRuleView extends ViView {

    private LiveScene mScene;
    /**
     * First visible tick index, copied from LiveScene.getStartIndex(); setting it through setStart
     * also schedules a redraw.
     */
    private int mStart = 0;
    private ViColor mBgColorBottom = ViColor.midGrayColor();
    private ViColor mBgColorTop = ViColor.midGrayColor();

    /**
     * Rebuilt by setBounds so the background always starts at the scrolled bounds origin and spans
     * the current width.
     */
    private ViRect mBackgroundRect = new ViRect();
    private ViRect mBackgroundHighlightRect = new ViRect();
    private ViRect mBackgroundShadowRect = new ViRect();

    private static final ViColor BG_HIGHLIGHT = new ViColor(0.86, 0.86, 0.86);
    private static final ViColor BG_SHADOW = new ViColor(0.15, 0.15, 0.15);
    private static final ViColor MARKERS = new ViColor(0.2, 0.2, 0.2);
    /**
     * Tick heights in pixels, measured up from the bottom edge of the view.
     */
    private static final double TICK_HEIGHT = 6;
    private static final double SHORT_TICK_HEIGHT = 3;
    private static final double PADDING = 10;

    public LiveRuleView(ViView parentView, ViRect frame, LiveScene scene) {
        super(parentView);
        mScene = scene;

        // These replace the field defaults before init(frame) runs, so the gradient goes from a
        // light top to a darker bottom.
        mBgColorBottom = new ViColor(0.73, 0.73, 0.73);
        mBgColorTop = new ViColor(0.91, 0.91, 0.91);
        init(frame);

    }

    @Override
    public void draw(GC gc, ViRect inRect) {

        // Paint order matters: the gradient comes first, then the highlight and shadow lines cover
        // its top and bottom rows, and the markers are drawn last.
        setForegroundColor(mBgColorTop, gc);
        setBackgroundColor(mBgColorBottom, gc);
        fillRectangleWithGradient(mBackgroundRect, gc, true);

        setBackgroundColor(BG_HIGHLIGHT, gc);
        fillRectangle(mBackgroundHighlightRect, gc);

        setBackgroundColor(BG_SHADOW, gc);
        fillRectangle(mBackgroundShadowRect, gc);

        drawMarkers(gc);

    }

    private void drawMarkers(GC gc) {

        double height = getBounds().size.height;
        double lastRight = -1;
        double nextStringX = -1;
        double nextStringWidth = -1;
        String nextString = "";
        boolean skipOdd = false;

        // Tick x positions are absolute (index * 5 + handle width), while the bounds origin sits
        // at the scene's start pixel, so the loop starts handleWidth/5 indices (30 for 150 px)
        // before mStart. That way it reaches back to the left edge of the view.
        int index = mStart - (int) (mScene.getHandleWidth() / 5.0);
        int max = (int) (getBounds().size.width / 5.0) + mStart;

        ArrayList<TimeValue> values = new ArrayList<TimeValue>();

        setFont(Fonts.getSmall(), gc);
        setBackgroundColor(MARKERS, gc);
        setForegroundColor(MARKERS, gc);

        for (; index < max; index++) {

            // Scrolling near the beginning gives negative indices; these have no tick or label.
            if (index < 0) {
                continue;
            }

            double tickHeight;
            boolean drawTimeIndex = false;
            // Example: index 40 gives tickX = 200 + 150 = 350, and 40 % 10 == 0, so it gets a 6 px
            // tick and a label.
            double tickX = (index * 5.0) + mScene.getHandleWidth();
            if (index % 10 != 0) {
                tickHeight = SHORT_TICK_HEIGHT;
            } else {
                tickHeight = TICK_HEIGHT;
                drawTimeIndex = true;
            }

            fillRectangle(new ViRect(tickX, height - tickHeight, 1, tickHeight), gc);

            if (drawTimeIndex) {

                // The label for this index reuses the text, width and x worked out on the previous
                // labelled tick; only the first label (x still -1) measures itself here. Its x is
                // centred on the tick, e.g. a 40 px-wide label at tickX 350 starts at 330.
                TimeValue v = new TimeValue(nextStringX, nextStringWidth, nextString, index);
                if (v.x == -1) {
                    v.text = getTimeString(index);
                    v.width = getTextSize(v.text, gc, true).width + PADDING;
                    v.x = (index * 5.0) + mScene.getHandleWidth();
                    v.x -= v.width / 2;
                }

                // The label for index + 10 is measured in advance, both to test for overlap and so
                // the next labelled tick can reuse it.
                nextString = getTimeString(index + 10);
                nextStringWidth = getTextSize(nextString, gc, true).width + PADDING;
                nextStringX = (index + 10) * 5.0
                        + mScene.getHandleWidth();
                nextStringX -= nextStringWidth / 2;

                // One overlap anywhere, with the next label or the previous one, sets skipOdd for
                // the whole ruler rather than for the pair.
                if (v.right() >= nextStringX || v.x <= lastRight) {
                    skipOdd = true;
                }

                lastRight = v.right();
                values.add(v);
            }
        }

        for (int i = 0; i < values.size(); i++) {

            boolean renderValue = true;
            TimeValue v = values.get(i);

            if (skipOdd) {
                // When thinning, only labels at multiples of 20 are drawn, so each label gets
                // twice the space.
                if (v.index % 20 != 0) {
                    renderValue = false;
                }
            }

            if (renderValue) {
                drawStringInRect(gc, v.text, new ViRect(v.x, -1, v.width, height), SWT.CENTER, true,
                        false);
            }
        }
    }

    private String getTimeString(int index) {
        return Common.getPositionTime(index, 10) + "s";
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // The bounds keep their scrolled origin and only take on the new frame size; setBounds
        // then rebuilds the background rectangles.
        ViRect bounds = getBounds().clone();
        bounds.size.width = getFrame().size.width;
        bounds.size.height = getFrame().size.height;
        setBounds(bounds);
    }

    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);
        // The highlight is row 0, the gradient covers rows 1 to height-2 and the shadow is the
        // last row, all placed at the bounds' x so they follow scrolling.
        mBackgroundRect = new ViRect(getBounds().point.x, 1, bounds.size.width, bounds.size.height - 2);
        mBackgroundHighlightRect = new ViRect(getBounds().point.x, 0, bounds.size.width, 1);
        mBackgroundShadowRect = new ViRect(getBounds().point.x, bounds.size.height - 1, bounds.size.width, 1);
    }

    public void updateScrollPosition() {
        ViRect bounds = getBounds().clone();
        // The bounds x moves to the scene's pixel offset, which moves the drawn ticks left, and
        // the start index decides which indices drawMarkers loops over.
        bounds.point.x = mScene.getStartPixel();
        setBounds(bounds);

        setStart(mScene.getStartIndex());
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int value) {
        mStart = value;
        setNeedsRedraw(true);
    }
}
