/*
 * Shows a CallGraphPanel inside an SWT composite with one horizontal and one vertical Slider, and
 * scrolls it by changing the panel's origin rather than moving the panel. layout() compares the
 * panel's virtual size with the composite's size, then shows or hides each slider and sets its
 * range. It then gives the panel one of four prebuilt FormData sets, so the panel fills whatever
 * room the visible sliders leave. Slider selections and panel resizes both end by passing the
 * current slider selections to setOrigin, and scrollToArea and scroll move the sliders from code
 * and do the same. Content must be set through setContent before scrollToArea or scroll is called,
 * because both read mContent without a null check.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

/**
 * Registered as the listener for slider Selection and FocusIn events and for the content panel's
 * Resize events; handleEvent tells them apart by event type.
 */
public class VirtualScrollPanel extends Composite implements Listener {
    private CallGraphPanel mContent;
    private Slider mXSlider;
    private Slider mYSlider;
    /**
     * Index 0 is used when both sliders are visible, 1 when only the horizontal one is, 2 when
     * only the vertical one is, and 3 when neither is; layout() picks the entry.
     */
    private FormData[] mContentLayoutData;
    /**
     * Index 0 ends at the vertical slider's left edge, for when both sliders show; index 1 spans
     * the full width.
     */
    private FormData[] mXSliderLayoutData;
    private FormData[] mYSliderLayoutData;

    public VirtualScrollPanel(Composite parent) {
        super(parent, SWT.NONE);
        setBackground(Colors.getSystemWhite());

        setLayout(new FormLayout());

        mXSlider = new Slider(this, SWT.HORIZONTAL);
        mXSlider.setMinimum(0);
        // The range stays empty until adjustSliders sets the maximum and thumb from the content's
        // virtual size.
        mXSlider.setMaximum(0);
        mXSlider.setIncrement(20);
        mXSlider.addListener(SWT.Selection, this);
        // A slider that gains focus passes it straight on to the content panel, so keyboard input
        // keeps going to the graph.
        mXSlider.addListener(SWT.FocusIn, this);
        mYSlider = new Slider(this, SWT.VERTICAL);
        mYSlider.setMinimum(0);
        mYSlider.setMaximum(0);
        mYSlider.setIncrement(20);
        mYSlider.addListener(SWT.Selection, this);
        mYSlider.addListener(SWT.FocusIn, this);

        mXSliderLayoutData = new FormData[2];
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        formData.right = new FormAttachment(mYSlider, 0, SWT.LEFT);
        mXSliderLayoutData[0] = formData;

        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        formData.right = new FormAttachment(100, 0);
        mXSliderLayoutData[1] = formData;

        mYSliderLayoutData = new FormData[2];
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(mXSlider, 0, SWT.TOP);
        formData.right = new FormAttachment(100, 0);
        mYSliderLayoutData[0] = formData;

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        formData.right = new FormAttachment(100, 0);
        mYSliderLayoutData[1] = formData;

        mContentLayoutData = new FormData[4];
        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(mXSlider, 0, SWT.TOP);
        formData.right = new FormAttachment(mYSlider, 0, SWT.LEFT);
        mContentLayoutData[0] = formData;

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(mXSlider, 0, SWT.TOP);
        formData.right = new FormAttachment(100, 0);
        mContentLayoutData[1] = formData;

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        formData.right = new FormAttachment(mYSlider, 0, SWT.LEFT);
        mContentLayoutData[2] = formData;

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.bottom = new FormAttachment(100, 0);
        formData.right = new FormAttachment(100, 0);
        mContentLayoutData[3] = formData;

        // The first attachments assume both sliders are visible; adjustSliders swaps them once it
        // knows which sliders are visible.
        mXSlider.setLayoutData(mXSliderLayoutData[0]);
        mYSlider.setLayoutData(mYSliderLayoutData[0]);

        // Nothing is placed yet, because layout() returns at once while no content is set.
        layout();
    }

    public CallGraphPanel getContent() {
        return mContent;
    }

    public Point getIncrements() {
        return new Point(mXSlider.getIncrement(), mYSlider.getIncrement());
    }

    public Point getPageIncrements() {
        return new Point(mXSlider.getPageIncrement(), mYSlider.getPageIncrement());
    }

    /**
     * Builds a new group from the two sliders on every call.
     */
    public FocusGroup getFocusGroup() {
        return new FocusGroup(mXSlider, mYSlider);
    }

    /**
     * The Resize listener is taken off the old panel so that resizing it no longer lays out this
     * composite; passing null only detaches the old panel and skips the relayout.
     */
    public void setContent(CallGraphPanel content) {
        if (mContent != null) {
            mContent.removeListener(SWT.Resize, this);
        }

        mContent = content;
        if (content != null) {
            mContent.addListener(SWT.Resize, this);
            mContent.setOrigin(new Point(0, 0));

            layout();
        }
    }

    public void handleEvent(Event event) {
        switch (event.type) {
        // A resized panel changes how much fits, so the sliders are recomputed before the origin
        // is applied again from their possibly adjusted selections.
        case SWT.Resize:
            layout();
            if (mContent != null) {
                mContent.setOrigin(new Point(mXSlider.getSelection(), mYSlider.getSelection()));
            }
            break;

        case SWT.Selection:
            if (mContent != null) {
                mContent.setOrigin(new Point(mXSlider.getSelection(), mYSlider.getSelection()));
            }
            break;
        case SWT.FocusIn:
            if (mContent != null) {
                mContent.setFocus();
            }
            break;
        }
    }

    /**
     * Centres the area in the visible view. For example, with a view 400 wide and an area at x
     * 1000, 100 wide, the padding is 300 and the selection becomes 1000 - 150 = 850, so the area
     * appears at 150 to 250. An area wider than the view leaves a negative padding, so the 5-pixel
     * minimum puts it 5 pixels from the left.
     */
    public void scrollToArea(Rectangle area) {
        if (area == null) {
            return;
        }

        // With no slider shown the whole content already fits, so there is nothing to scroll.
        if (!mXSlider.isVisible() && !mYSlider.isVisible()) {
            return;
        }

        Point viewSize = mContent.getSize();
        int xPadding = viewSize.x - area.width;
        int yPadding = viewSize.y - area.height;

        if (mXSlider.isVisible()) {
            mXSlider.setSelection(area.x - Math.max(5, xPadding / 2));
        }

        if (mYSlider.isVisible()) {
            mYSlider.setSelection(area.y - Math.max(5, yPadding / 2));
        }

        // The selections are read back rather than reused, because the slider may have kept a
        // requested value within its range.
        mContent.setOrigin(new Point(mXSlider.getSelection(), mYSlider.getSelection()));
    }

    /**
     * The deltas are relative to the current selections, and the origin follows whatever values
     * the sliders actually kept.
     */
    public void scroll(int xScroll, int yScroll) {
        mXSlider.setSelection(mXSlider.getSelection() + xScroll);
        mYSlider.setSelection(mYSlider.getSelection() + yScroll);

        mContent.setOrigin(new Point(mXSlider.getSelection(), mYSlider.getSelection()));
    }

    @Override
    public void layout() {
        if (mContent == null) {
            return;
        }
        adjustSliders();

        if (mContent != null) {
            // Picks the content attachments to match the slider visibility that adjustSliders has
            // just set.
            if (mXSlider.isVisible() && mYSlider.isVisible()) {
                mContent.setLayoutData(mContentLayoutData[0]);
            } else if (mXSlider.isVisible() && !mYSlider.isVisible()) {
                mContent.setLayoutData(mContentLayoutData[1]);
            } else if (!mXSlider.isVisible() && mYSlider.isVisible()) {
                mContent.setLayoutData(mContentLayoutData[2]);
            } else if (!mXSlider.isVisible() && !mYSlider.isVisible()) {
                mContent.setLayoutData(mContentLayoutData[3]);
            }
        }

        super.layout();
    }

    /**
     * Returns without changes when either size is missing.
     */
    private void adjustSliders() {
        Point size = mContent.getVirtualSize();
        Point availableSize = getSize();
        if (size == null || availableSize == null) {
            return;
        }

        // Showing one slider can shrink the room left for the other
        boolean ySizeAdjusted = false;
        // For example, with 300 by 200 available, a virtual size of 290 by 250 and a 15-pixel
        // slider width, the width first fits. The height does not, so the width drops to 285, and
        // the third check then finds the width too small and takes off the horizontal slider's
        // height as well.
        if (size.x > availableSize.x) {
            availableSize.y -= getSliderHeight();
            ySizeAdjusted = true;
        }
        if (size.y > availableSize.y) {
            availableSize.x -= getSliderWidth();
        }
        if (size.x > availableSize.x && !ySizeAdjusted) {
            availableSize.y -= getSliderHeight();
        }

        mXSlider.setVisible(size.x > availableSize.x);
        mXSlider.setMaximum(size.x);
        // The thumb equals the visible extent, so the largest selection is the virtual size minus
        // what fits on screen.
        mXSlider.setThumb(availableSize.x);
        // A page moves 20 pixels less than the visible extent, keeping some overlap, but never
        // less than 10.
        mXSlider.setPageIncrement(Math.max(10, availableSize.x - 20));
        if (!mXSlider.isVisible()) {
            // A hidden slider goes back to 0, so its axis is not left scrolled when everything
            // fits.
            mXSlider.setSelection(0);
        }

        mYSlider.setVisible(size.y > availableSize.y);
        mYSlider.setMaximum(size.y);
        mYSlider.setThumb(availableSize.y);
        mYSlider.setPageIncrement(Math.max(10, availableSize.y - 20));
        if (!mYSlider.isVisible()) {
            mYSlider.setSelection(0);
        }

        // Only a visible slider gets new attachments; a hidden one keeps whatever it had before.
        if (mXSlider.isVisible()) {
            mXSlider.setLayoutData(mYSlider.isVisible() ? mXSliderLayoutData[0] : mXSliderLayoutData[1]);
        }
        if (mYSlider.isVisible()) {
            mYSlider.setLayoutData(mXSlider.isVisible() ? mYSliderLayoutData[0] : mYSliderLayoutData[1]);
        }
    }

    /**
     * Before the first layout the slider may report a size of 0 by 0, so its preferred size is
     * used instead.
     */
    private int getSliderWidth() {
        Point sizeYSlider = mYSlider.getSize();
        if (sizeYSlider == null || (sizeYSlider.x == 0 && sizeYSlider.y == 0)) {
            sizeYSlider = mYSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        }
        return sizeYSlider.x;
    }

    private int getSliderHeight() {
        Point sizeXSlider = mXSlider.getSize();
        if (sizeXSlider == null || (sizeXSlider.x == 0 && sizeXSlider.y == 0)) {
            sizeXSlider = mXSlider.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        }
        return sizeXSlider.y;
    }
}
