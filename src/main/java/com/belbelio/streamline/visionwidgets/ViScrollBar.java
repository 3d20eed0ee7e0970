package com.belbelio.streamline.visionwidgets;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;

/**
 * Vertical scroll bar whose value runs from 0.0 to 1.0. The thumb is dragged with the left button,
 * and listeners hear every setValue while the bar is enabled.
 */
public class ViScrollBar extends ViWidget {

    // constants
    private static final ViColor THUMB_COLOR = ViColor.midGrayColor();
    private static final ViColor THUMB_COLOR_HIGHLIGHT = ViColor.whiteColor();

    // model
    private double mValue;
    private double mPageSize; // the ratio of the thumb size to the bar size
    private boolean mEnabled;
    private ViColor mThumbColor;
    private ViRect mThumbRect;
    /**
     * Non-null only during a drag that began in the thumb. Its device point is the drag anchor.
     */
    private ViMouseEvent mMouseDownEvent;
    private ViPath mThumbPath;
    private ArrayList<ViModifyListener> mListeners;

    public ViScrollBar(ViView parentView, ViRect frame) {
        // call parent
        super(parentView, frame);

        // initialize scroll bar
        mEnabled = true;
        mThumbColor = ViScrollBar.THUMB_COLOR;
        mThumbRect = new ViRect();
        mMouseDownEvent = null;
        mThumbPath = null;
        mListeners = new ArrayList<ViModifyListener>();

        registerForMouseEvents();
    }

    @Override
    public void dispose() {
        // free resources
        if (mThumbPath != null) {
            mThumbPath.dispose();
            mThumbPath = null;
        }

        // call parent (must be last)
        super.dispose();
    }

    @Override
    public void mouseDown(ViMouseEvent event) {
        // only drag thumb
        if (mEnabled && event.button1() && ViRect.isPointInRect(event.localPoint(), mThumbRect)) {
            mMouseDownEvent = event;
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event) {
        // check if scroll bar is enabled
        if (mEnabled) {
            // if button 1 is down
            if (event.button1()) {
                // if the mouse went down in the thumb
                if (mMouseDownEvent != null) {
                    // if thumb was moved
                    if (moveThumb((int) (event.devicePoint().y - mMouseDownEvent.devicePoint().y))) {
                        // update mouse down location
                        mMouseDownEvent.setDevicePoint(event.devicePoint());
                    }
                }
            }
            // highlight thumb while the mouse hovers over the scroll bar
            else if (mThumbColor.equals(ViScrollBar.THUMB_COLOR)) {
                // The bar switches only from the normal color, so continued hovering causes a
                // single redraw.
                mThumbColor = ViScrollBar.THUMB_COLOR_HIGHLIGHT;
                setNeedsRedraw(true);
                getScene().redraw();
            }
        }
    }

    @Override
    public void mouseUp(ViMouseEvent event) {
        // check if scroll bar is enabled
        if (mEnabled) {
            // Any release ends the drag, even one outside the thumb.
            mMouseDownEvent = null;
        }
    }

    @Override
    public void mouseLeave(ViMouseEvent event) {
        // check if scroll bar is enabled
        if (mEnabled && mMouseDownEvent == null && mThumbColor.equals(ViScrollBar.THUMB_COLOR_HIGHLIGHT)) {
            // The highlight is kept during a drag, so leaving mid-drag does not dim the thumb.
            mThumbColor = ViScrollBar.THUMB_COLOR;
            setNeedsRedraw(true);
            getScene().redraw();
        }
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // check if scroll bar is enabled
        if (mEnabled) {
            // check for empty path
            if (mThumbPath == null) {
                // No path exists until updateThumb has run once.
                return;
            }

            // fill background
            setBackgroundColor(mThumbColor, gc);
            // The thumb is half transparent. Opacity is restored so later drawing is unaffected.
            setDrawingOpacity(0.5, gc);
            setAntialiasing(true, gc);
            fillPath(mThumbPath, gc);
            setAntialiasing(false, gc);
            setDrawingOpacity(1.0, gc);
        }
    }

    /** Returns true if the thumb moved. */
    private boolean moveThumb(int inPixels) {
        // Maps a pixel drag to a value: (thumb top + delta) / free travel. Example: a bar 100 high
        // with a thumb 20 high gives a gap of 80, and a top of 40 dragged 8 pixels gives 0.6. A
        // thumb filling the bar (gap 0) never moves.
        ViRect bounds = getBounds();

        // calculate value
        double gap = bounds.size.height - mThumbRect.size.height;
        if (gap > 0) {
            double value = (inPixels + mThumbRect.point.y) / gap;

            // check if moved off top or bottom
            if (value < 0.0) {
                setValue(0.0f);
                // Clamped moves return false, so the anchor is not advanced. The thumb stays at
                // the edge until the pointer comes back past the last anchor.
                return false;
            } else if (value > 1.0) {
                setValue(1.0f);
                return false;
            }

            // set value if needed
            if (value != getValue()) {
                setValue(value);
                return true;
            }
        }

        // return that the thumb did not move
        return false;
    }

    /**
     * Update the thumb's size and position based on the scroll bar's value and
     * the scroll bar's page size.
     */
    private void updateThumb() {
        // Example: a bar 200 high with page size 0.25 and value 0.5 gives a thumb 50 high with its
        // top at 75.
        ViRect bounds = getBounds();

        // calculate width
        double width = bounds.size.width;

        // calculate height
        double height = bounds.size.height * mPageSize;

        // calculate left side
        double left = 0.0f;

        // calculate top side
        double top = (bounds.size.height - (bounds.size.height * mPageSize)) * mValue;

        // create thumb rect
        mThumbRect = new ViRect(left, top, width, height);

        // adjust thumb path
        adjustThumbPath();

        // set needs redraw
        setNeedsRedraw(true);
        getScene().redraw();
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        setBounds(frame.clone(true, true, false, false));
    }

    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);

        // update thumb
        updateThumb();
    }

    /**
     * Rebuild the thumb's path as a rounded shape around the thumb rect.
     */
    private void adjustThumbPath() {
        // get radius
        float radius = (float) (getBounds().size.width / 2.0);

        // allocate or reset path
        if (mThumbPath == null) {
            mThumbPath = new ViPath(this);
        } else {
            mThumbPath.clear();
        }

        // draw path
        mThumbPath.moveToPoint(new ViPoint(mThumbRect.point.x, mThumbRect.point.y + radius));
        // The arc radius is half the bar width, so each end is a semicircle spanning the full
        // width.
        mThumbPath.addArc(radius * 2.0f, radius * 2.0f, 180.0f, -180.0f, false);
        mThumbPath.addLineToPoint(
                new ViPoint(ViRect.right(mThumbRect), ViRect.bottom(mThumbRect) - radius * 2.0f));
        mThumbPath.addArc(radius * 2.0f, radius * 2.0f, 0.0f, -180.0f, false);
        mThumbPath.closePath();
    }

    @Override
    public ViSize defaultSize() {
        return null;
    }

    public double getValue() {
        return mValue;
    }

    /**
     * Listeners are notified on every enabled call, even when the clamped value is unchanged. For
     * example, 1.3 is stored as 1.0.
     */
    public void setValue(double value) {
        // check if scroll bar is enabled
        if (mEnabled) {
            // store value within 0.0f and 1.0f
            mValue = Math.min(1.0, Math.max(0.0, value));

            // update thumb
            updateThumb();

            // notify listeners
            notifyListeners();
        } else {
            // While disabled, the value is forced to 0 with no thumb update or notification.
            mValue = 0.0f;
        }
    }

    public double getPageSize() {
        return mPageSize;
    }

    /**
     * Re-applying the current value redraws the thumb again and notifies listeners. While
     * disabled, it resets the value to 0.
     */
    public void setPageSize(double value) {
        // set page size
        mPageSize = Math.min(1.0, Math.max(0.0, value));

        // update thumb
        updateThumb();

        // set value to force the thumb to move into a valid location
        setValue(getValue());
    }

    /**
     * Disabling stops drawing and input handling but does not redraw by itself.
     */
    public void disable() {
        mEnabled = false;
    }

    public void enable() {
        mEnabled = true;
    }

    public void addListener(ViModifyListener listener) {
        // A listener already registered is not added twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ViModifyListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        for (ViModifyListener listener : mListeners) {
            listener.modified(new ViEvent(this));
        }
    }

}
