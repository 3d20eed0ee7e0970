/*
 * Scrolls a stack of subviews vertically by moving this view's bounds origin to follow a
 * FractionalScrollBar, whose selection and thumb are fractions of the content height. Scroll bar
 * changes arrive through modified, which turns the selection into a pixel offset and redraws the
 * scene; setFrame and updateScrollBar size the thumb to the visible fraction. When subview frames
 * change, childViewFrameHasChanged lays out the scene's containers again and can keep an anchor
 * view visible. While dragging, autoScroll and updateAutoScroll step the selection at a fixed
 * speed and reschedule themselves through a UITask that calls run, until completeMove clears the
 * scroll anchor.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.editortabs.timeline.FractionalScrollBar;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * A view that scrolls its subviews vertically with a fractional scroll bar.
 *
 */
public class ScrollView2 extends ViView implements ViModifyListener, Runnable {
    private FractionalScrollBar mScrollBar;
    private TimelineScene mScene;
    /**
     * Last content bottom seen by childViewFrameHasChanged; bringSubviewIntoView also divides by
     * it to turn a pixel bottom into a selection fraction.
     */
    private double mPreviousContentBottom = 0;
    /**
     * Set to -1 while no container is snapped, so any real bottom of a later snapped container
     * counts as a change.
     */
    private double mPreviousSnappedContainerBottom = 0;
    /**
     * Sum of subview heights; it replaces the content bottom as the scroll extent while a scroll
     * anchor view is set, and scales the auto-scroll speed.
     */
    private double mContentHeight = 0;
    private boolean mUpdateWithSubviewChanges = false;
    private boolean mStickyScrollPosition = false;
    private ContainerView mAnchorView = null; // When the content changes, this view is scrolled back into view.
    private ContainerView mScrollAnchorView = null; // When auto scroll happens, this view should be pinned to the mouse.
    private UITask mTask = null;
    private boolean mAutoScrolling = false;
    /**
     * 1 scrolls down and -1 up, as tested in updateAutoScroll; 0 until the first auto-scroll step.
     */
    private int mAutoScrollDirection = 0;

    /**
     * 0 means there is no previous step, so the next step has a zero time delta.
     */
    private long mPanTime = 0; // time of the last pan step.
    private static final int AUTO_SCROLL_PIXELS_PER_SECOND = 200;

    public ScrollView2(ViView parentView, ViRect frame, TimelineScene scene) {
        super(parentView);
        mScene = scene;
        mScrollBar = new FractionalScrollBar(getScene().getCanvas(), SWT.VERTICAL | SWT.NO_FOCUS);
        mScrollBar.addModifyListener(this);
        registerForMouseScrollEvents();
        init(frame);
    }

    @Override
    public void dispose() {
        if (mScrollBar != null) {
            mScrollBar.dispose();
            mScrollBar = null;
        }
        // Cancelling the pending task keeps run from firing after the scroll bar is gone.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        super.dispose();
    }

    /**
     * Update both the view frame and the size of internal drawing canvas.
     */
    public void setFrame(ViRect frame) {
        super.setFrame(frame);

        // Layout the internal scroll bar.
        ViRect bounds = getBounds().clone();
        setBounds(frame.clone(true, true, false, false));
        ViRect scrollBarFrame = new ViRect();
        scrollBarFrame.point.x = ViRect.right(getBounds()) - mScrollBar.getPreferredSize().width;
        scrollBarFrame.point.y = parent().translateY(getFrame().point.y);
        scrollBarFrame.size.width = mScrollBar.getPreferredSize().width;
        scrollBarFrame.size.height = getBounds().size.height;
        mScrollBar.setFrame(scrollBarFrame);
        updateScrollBar(bounds);
    }

    public void updateScrollBar(ViRect originalBounds) {
        double bottom = calculateContentBottom();
        // Thumb is the visible fraction: a 300 px high view over content ending at 1200 gives
        // 0.25.
        mScrollBar.setThumb(getBounds().size.height / bottom);
        if (hasStickyPosition()) {
            // Sticky mode keeps the same top pixel: an old top of 600 over a bottom of 1200 gives
            // selection 0.5.
            mScrollBar.setSelection(originalBounds.point.y / bottom);
        } else {
            // The sum is read after setThumb, so it uses the new thumb, and the same selection is
            // set again against that thumb.
            double originalPosition = (mScrollBar.getSelection() + mScrollBar.getThumb());
            mScrollBar.setSelection((originalPosition) - mScrollBar.getThumb());
        }
    }

    /**
     * Returns 0 when there are no subviews.
     */
    private double calculateContentBottom() {
        double height = 0;
        for (ViView v : mSubviews) {
            height = Math.max(height, ViRect.bottom(v.getFrame()));
        }
        return height;
    }

    /**
     * Unlike the bottom, this ignores gaps between subviews and where they sit.
     */
    private void calculateContentHeight() {
        double height = 0;
        for (ViView v : mSubviews) {
            height += v.getFrame().size.height;
        }
        mContentHeight = height;
    }

    /**
     * Scroll the view according to the scroll bars.
     */
    public void modified(ViEvent event) {
        ViRect bounds = getBounds().clone();
        if (mScrollAnchorView == null) {
            // Example: bottom 1200 and selection 0.25 put the top at 300 px; the result is then
            // rounded to whole pixels.
            bounds.point.y = calculateContentBottom() * mScrollBar.getSelection();
        } else {
            bounds.point.y = mContentHeight * mScrollBar.getSelection();
        }
        bounds.point.y = Math.round(bounds.point.y);
        if ((event.eventObject != null) && (event.eventObject.getDescriptor() != null)) {
            // Only scroll bar moves tagged as mouse input release the scene's snapped container.
            if (event.eventObject.getDescriptor().equals("by_mouse")) {
                mScene.setSnappedContainer(null);
            }
        }
        setBounds(bounds);
        setNeedsRedraw(true);
        getScene().redraw();
    }

    /**
     * Called when the frame of a subview has changed.
     */
    public void childViewFrameHasChanged(ViView childView) {
        calculateContentHeight();
        double contentBottom = calculateContentBottom();
        // Content height is refreshed every time, but relayout is skipped while a drag anchor is
        // set or updates are turned off.
        if (updatesWithSubviewChanges() && mScrollAnchorView == null) {
            boolean snapUpdate = false;
            if (mScene.getSnappedContainer() != null) {
                if (ViRect.bottom(mScene.getSnappedContainer().getFrame()) != mPreviousSnappedContainerBottom) {
                    snapUpdate = true;
                    mPreviousSnappedContainerBottom = ViRect.bottom(mScene.getSnappedContainer().getFrame());
                }
            } else {
                mPreviousSnappedContainerBottom = -1;
            }
            // Containers are laid out again only when the content bottom or the snapped
            // container's bottom actually moved.
            if ((contentBottom != mPreviousContentBottom) || snapUpdate) {
                mPreviousContentBottom = contentBottom;
                mScene.layoutContainers();
                if (mAnchorView != null) {
                    bringSubviewIntoView(mAnchorView);
                }
                mScene.redraw();
            }
        }
    }

    private void bringSubviewIntoView(ViView view) {
        // Only scrolls down, and only when the view ends below the visible bottom; view bottom
        // 900, content 1200 and thumb 0.25 give selection 0.75 - 0.25 = 0.5, aligning the two
        // bottoms.
        if (ViRect.bottom(view.getFrame()) > ViRect.bottom(getBounds())) {
            mScrollBar.setSelection((ViRect.bottom(view.getFrame()) / mPreviousContentBottom) - mScrollBar.getThumb());
        }
    }

    public void autoScroll(int direction) {
        if (mScrollAnchorView != null) {
            long currentTime = System.currentTimeMillis();
            double delta = 0;
            if (mPanTime != 0) {
                delta = (double)(currentTime-mPanTime)/1000.0;
            }
            mPanTime = currentTime;
            // Speed in selection units: 200 px/s over 1000 px of content for 0.1 s gives 0.02.
            double distance = (double) AUTO_SCROLL_PIXELS_PER_SECOND / (double)mContentHeight * delta;
            // The anchor's screen y is captured before scrolling so updateAutoScroll can pin it
            // there afterwards.
            double currentY = translateY(mScrollAnchorView.getFrame().point.y);
            // A zero distance, as on the first step after resetPanTime, stops auto scrolling
            // without scheduling another step.
            if (distance != 0) {
                updateAutoScroll(direction, distance, currentY);
            } else {
                mAutoScrolling = false;
            }
        } else {
            mAutoScrolling = false;
        }
    }

    private void updateAutoScroll(int direction, double distance, double currentY) {
        mScrollBar.setSelection(mScrollBar.getSelection() + (distance * direction));
        ViRect frame = mScrollAnchorView.getFrame().clone();
        // Converting the saved screen y back into scrolled coordinates keeps the dragged view
        // under the mouse.
        frame.point.y = translateScreenY(currentY);
        mScrollAnchorView.setFrame(frame);
        mAutoScrollDirection = direction;
        // Steps are rescheduled only while the thumb has room left in the current direction.
        if (direction == 1 && (mScrollBar.getSelection() + mScrollBar.getThumb() < 1) || (direction == -1 && mScrollBar.getSelection() > 0)) {
            mAutoScrolling = true;
            mScene.setSnappedContainer(null);
            // At most one task stays pending: the previous one is cancelled before a new one
            // replaces it.
            if (mTask != null) {
                mTask.cancel();
            }
            mTask = new UITask(this);
            // About 17 ms between steps, roughly sixty steps a second.
            mTask.schedule(17, TimeUnit.MILLISECONDS);
        }
    }

    public void run() {
        autoScroll(mAutoScrollDirection);
    }

    public void completeMove() {
        // Clearing the anchor makes modified use the content bottom again and lets
        // childViewFrameHasChanged relayout.
        mAutoScrolling = false;
        mScrollAnchorView = null;
    }

    /**
     * Draw the scroll view background.
     */
    public void draw(GC gc, ViRect inRect) {
        setBackgroundColor(new ViColor(0.49, 0.49, 0.49), gc);
        fillRectangle(getBounds(), gc);
    }

    public int getAutoScrollDirection() {
        return mAutoScrollDirection;
    }

    public double getScrollValue() {
        return mScrollBar.getSelection();
    }

    public void setScrollValue(double value) {
        mScrollBar.setSelection(value);
    }

    public boolean isScrollBarVisible() {
        return mScrollBar.getVisibility();
    }

    public boolean updatesWithSubviewChanges() {
        return mUpdateWithSubviewChanges;
    }

    public void setUpdateWithSubviewChanges(boolean updateWithSubviewChanges) {
        this.mUpdateWithSubviewChanges = updateWithSubviewChanges;
    }

    public ViSize getScrollbarPreferredSize() {
        return mScrollBar.getPreferredSize();
    }

    /**
     * Has a sticky position means will scroll such that the Y coordinate of content is kept the same.
     */
    public boolean hasStickyPosition() {
        return mStickyScrollPosition;
    }

    /**
     * Set that having a sticky position will cause the scroll position to keep the Y of the content stable.
     * @param stickPosition - boolean indicating whether a stick position should be used.
     */
    public void setStickPosition(boolean stickPosition) {
        this.mStickyScrollPosition = stickPosition;
    }

    public ContainerView getAnchorView() {
        return mAnchorView;
    }

    public void setAnchorView(ContainerView anchorView) {
        this.mAnchorView = anchorView;
    }

    public ContainerView getScrollAnchorView() {
        return mScrollAnchorView;
    }

    public void setScrollAnchorView(ContainerView scrollAnchorView) {
        this.mScrollAnchorView = scrollAnchorView;
    }

    public boolean isAutoScrolling() {
        return mAutoScrolling;
    }

    public void resetPanTime() {
        mPanTime = 0;
    }

    public void mouseScroll(ViMouseEvent event) {
        // Shift turns the wheel into horizontal scrolling, 20 px per unit with the sign reversed.
        if ((event.stateMask() & SWT.SHIFT) != 0) {
            mScene.adjustHScroller(event.scroll() * -20);
        } else if (((event.stateMask() & SWT.CONTROL) != 0) || ((event.stateMask() & SWT.COMMAND) != 0)) {
            // Control or Command zooms one step, only when the wheel amount exceeds 2 in either
            // direction and the zoom limit isn't reached.
            if (event.scroll() > 2) {
                if (!mScene.getZoomController().isAtMaxZoom()) {
                    mScene.getZoomController().setScale(mScene.getZoomController().getNextScaleUp());
                }
            } else if (event.scroll() < -2) {
                if (!mScene.getZoomController().isAtMinZoom()) {
                    mScene.getZoomController().setScale(mScene.getZoomController().getNextScaleDown());
                }
            }
        } else {
            // Each wheel unit moves a tenth of the thumb: thumb 0.25 and scroll 3 lower the
            // selection by 0.075, so positive values scroll up.
            mScrollBar.setSelection(mScrollBar.getSelection() - (event.scroll() * (mScrollBar.getThumb() / 10)));
            mScene.setSnappedContainer(null);
        }
        getScene().redraw();
    }
}
