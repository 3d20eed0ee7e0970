package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

/**
 * A simple fractional scroll bar
 */
public class FractionalScrollBar extends ViEventObject {

    /** Event Descriptors */
    public static final String EVENT_DESCRIPTOR_BY_MOUSE = "by_mouse";

    /*
     * Variables
     */
    private Slider mSlider;
    private double mValue;
    private double mThumb;
    private ViSize mPreferredSize;
    private Vector<ViModifyListener> mModifyListeners = new Vector<ViModifyListener>();

    public FractionalScrollBar(final Composite container, int style) {
        super("FractionalScrollBar");

        mSlider = new Slider(container, style);

        /* set the maximum size */
        mSlider.setMaximum(Integer.MAX_VALUE - 1);

        // Measured once, right after the slider is created.
        mPreferredSize = computePreferredSize();

        mSlider.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                // Turns the integer position back into a fraction of the current maximum and marks
                // the change as coming from the mouse.
                setSelectionValue((double) getSWTSlider().getSelection() / (double) getSWTSlider().getMaximum(), true);
            }
        });

    }

    /**
     * @see com.belbelio.streamline.vision.ViObject#dispose()
     */
    public void dispose() {
        mSlider.dispose();
    }

    /*
     * Methods
     */
    private double restrictValue(double toRestrict) {
        // Clamps to [0, 1 - thumb] so the thumb's far edge never passes 1.0; with thumb 0.25, a
        // value of 0.9 becomes 0.75.
        return Math.min(1.0 - mThumb, Math.max(0.0, toRestrict));
    }

    /* set paging and increment */
    private void adjustIncrementAndPaging() {
        // The page step is one thumb width and the line step a fifth of it, each at least 1; with
        // maximum 1000 and thumb 0.25 these are 250 and 50.
        mSlider.setPageIncrement((int) Math.max(1, mSlider.getMaximum() * mThumb));
        mSlider.setIncrement((int) Math.max(1, mSlider.getMaximum() * (mThumb * 0.2)));
    }

    public void setMaximum(double value) {
        double max = Math.max(0.0, Math.min(1.0, value));

        /* set the maximum */
        max = Math.ceil((Integer.MAX_VALUE - 1) * max);
        // This scales the initial integer maximum, not the current one, so repeated calls
        // do not compound; a value of 0.5 always gives half of the initial maximum.
        mSlider.setMaximum((int) max);

        /* adjust increments */
        adjustIncrementAndPaging();
    }

    public double getMaximum() {
        return 1.0;
    }

    /**
     * The value is clamped first, and listeners fire before the slider moves, so during the
     * callbacks the slider still shows the old position.
     */
    public void setSelection(double position) {

        /* set the value and inform the listeners */
        setSelectionValue(position);

        /* set the slider */
        mSlider.setSelection((int) Math.ceil(mValue * mSlider.getMaximum()));
    }

    /*
     * Set the new selection value and fires the events. Possibly for internal
     * use only.
     */
    protected void setSelectionValue(double value) {
        setSelectionValue(value, false);
    }

    /*
     * Set the new selection value and fires the events. Possibly for internal
     * use only.
     */
    protected void setSelectionValue(double value, boolean fromMouse) {
        mValue = restrictValue(value);

        /* fire event */
        informListenersOfChange(fromMouse);
    }

    public double getSelection() {
        return mValue;
    }

    public double getThumb() {
        return mThumb;
    }

    public Slider getSWTSlider() {
        return mSlider;
    }

    public void setThumb(double value) {
        // The stored thumb is kept in [0, 1] and also bounds every later selection through
        // restrictValue.
        mThumb = Math.max(Math.min(value, 1.0), 0.0);

        /* set thumb */
        mSlider.setThumb((int) (value * mSlider.getMaximum()));

        /* adjust increments */
        adjustIncrementAndPaging();

        /* disable the scroll bar if the (mThumb = 1.0) */
        if (mThumb == 1.0) {
            mSlider.setEnabled(false);
        } else {
            mSlider.setEnabled(true);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        mSlider.setBounds(x, y, width, height);
    }

    public void setBounds(Rectangle rect) {
        mSlider.setBounds(rect);
    }

    public void setFrame(ViRect aFrame) {
        mSlider.setBounds((int) Math.round(aFrame.point.x), (int) Math.round(aFrame.point.y),
                (int) Math.round(aFrame.size.width), (int) Math.round(aFrame.size.height));

    }

    public void addListener(int eventType, Listener listener) {
        mSlider.addListener(eventType, listener);
    }

    public void setIncrement(int increment) {
        mSlider.setIncrement(increment);
    }

    public void setPageIncrement(int incrementPage) {
        mSlider.setPageIncrement(incrementPage);
    }

    public void addModifyListener(ViModifyListener listener) {
        mModifyListeners.addElement(listener);
    }

    public void removeModifyListener(ViModifyListener listener) {
        mModifyListeners.removeElement(listener);
    }

    public ViSize getPreferredSize() {
        return mPreferredSize;
    }

    /**
     * Gets the visibility
     * 
     * @return the visibility
     */
    public boolean getVisibility() {
        return mSlider.getVisible();
    }

    /**
     * Sets the visibility
     * 
     * @param visible
     *            the visibility to set
     */
    public void setVisibility(boolean visible) {
        mSlider.setVisible(visible);
    }

    /*
     * Informs the listeners of a change
     */
    private void informListenersOfChange(boolean fromMouse) {
        ViEvent event = new ViEvent(this);

        // The descriptor is set on this scroll bar, not on the event, and is reset to null for
        // programmatic changes so an earlier mouse flag does not carry over.
        if (fromMouse) {
            setDescriptor(EVENT_DESCRIPTOR_BY_MOUSE);
        } else {
            setDescriptor(null);
        }

        // A listener that adds or removes listeners from inside modified() makes the Vector
        // iterator throw ConcurrentModificationException.
        for (ViModifyListener listener : mModifyListeners) {
            listener.modified(event);
        }
    }

    /* compute the preferred size */
    private ViSize computePreferredSize() {
        ViSize size = new ViSize();

        size.width = mSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        size.height = mSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;

        return size;
    }

}
