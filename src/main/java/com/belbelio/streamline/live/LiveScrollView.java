/*
 * Scrolls its subviews vertically by moving this view's bounds origin to follow a
 * FractionalScrollBar, whose selection and thumb are fractions of the content extent. When the
 * scroll bar changes, modified() sets bounds.y to the content extent times the selection and
 * redraws. When a child frame changes, the content height is recomputed; if subview updates are
 * enabled and no scroll anchor is set, the thumb is resynced and the anchor view is kept visible.
 * While a scroll anchor view is being moved, autoScroll advances the selection at a fixed pixel
 * rate and re-places the anchor. It then reschedules itself through a UITask that calls run(),
 * until an edge is reached or completeMove clears the anchor.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.editortabs.timeline.FractionalScrollBar;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.GC;

public class LiveScrollView extends ViView implements ViModifyListener, Runnable
{
    private FractionalScrollBar mScrollBar;

    private LiveScene mScene;

    /**
     * Last content bottom seen by childViewFrameHasChanged; bringSubviewIntoView divides by it, so
     * it must be set before that call.
     */
    private double mPreviousContentBottom = 0;

    /**
     * Sum of subview heights, used instead of the bottom extent whenever a scroll anchor view is
     * set, both in modified() and for the auto-scroll rate.
     */
    private double mContentHeight = 0;

    private boolean mUpdateWithSubviewChanges = false;

    private boolean mStickyScrollPosition = false;

    /**
     * View kept visible by bringSubviewIntoView after the content bottom changes.
     */
    private LiveGraphContainerView mAnchorView = null;

    /**
     * View being dragged; while non-null, scrolling maps the selection through mContentHeight and
     * subview changes no longer resync the scroll bar.
     */
    private LiveGraphContainerView mScrollAnchorView = null;

    private UITask mTask = null;

    private boolean mAutoScrolling = false;

    /**
     * Last direction passed to updateAutoScroll, 1 for down and -1 for up as tested there; run()
     * reuses it.
     */
    private int mAutoScrollDirection = 0;

    /**
     * Millisecond time of the previous autoScroll step; 0 means there was no previous step.
     */
    private long mPanTime = 0;

    private static final int AUTO_SCROLL_PIXELS_PER_SECOND = 200;

    public LiveScrollView(ViView parentView, ViRect frame, LiveScene scene)
    {
        super(parentView);
        mScene = scene;

        mScrollBar = new FractionalScrollBar(getScene().getCanvas(), 524800);
        mScrollBar.addModifyListener(this);

        registerForMouseScrollEvents();
        init(frame);
    }

    @Override
    public void dispose()
    {
        if (mScrollBar != null) {
            mScrollBar.dispose();
            mScrollBar = null;
        }
        // Cancelling the pending task keeps run() from firing on a disposed view.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        super.dispose();
    }

    @Override
    public void setFrame(ViRect frame)
    {
        super.setFrame(frame);

        // The old bounds are captured before being replaced so updateScrollBar can restore the
        // previous y offset when the position is sticky.
        ViRect bounds = getBounds().clone();
        setBounds(frame.clone(true, true, false, false));

        ViRect scrollBarFrame = new ViRect();
        // The scroll bar is pinned to the right edge of the bounds, and its y is converted through
        // the parent.
        scrollBarFrame.point.x = ViRect.right(getBounds()) - mScrollBar.getPreferredSize().width;
        scrollBarFrame.point.y = parent().translateY(getFrame().point.y);
        scrollBarFrame.size.width = mScrollBar.getPreferredSize().width;
        scrollBarFrame.size.height = getBounds().size.height;
        mScrollBar.setFrame(scrollBarFrame);

        // With zero height the thumb would be 0, so the scroll bar is left alone until the view
        // has a height.
        if (getBounds().size.height > 0) {
            updateScrollBar(bounds);
        }
    }

    public void updateScrollBar(ViRect originalBounds)
    {
        double contentBottom = calculateContentBottom();

        // Thumb is the visible fraction: a height of 200 over a content bottom of 800 gives 0.25.
        mScrollBar.setThumb(getBounds().size.height / contentBottom);
        if (hasStickyPosition()) {
            // Keeps the same pixel offset: an old y of 400 with a content bottom of 800 gives a
            // selection of 0.5.
            mScrollBar.setSelection((originalBounds.point.y) / contentBottom);
        }
        else {
            double currentSelection = mScrollBar.getSelection();
            double currentThumb = mScrollBar.getThumb();
            double end = currentSelection + currentThumb;
            mScrollBar.setSelection(end - mScrollBar.getThumb());
        }
    }

    /**
     * Lowest bottom edge of any subview, so gaps between subviews count; 0 with no subviews.
     */
    private double calculateContentBottom()
    {
        double height = 0;
        for (ViView v : mSubviews) {
            height = Math.max(height, ViRect.bottom(v.getFrame()));
        }
        return height;
    }

    /**
     * Adds heights only, ignoring positions and gaps, unlike calculateContentBottom.
     */
    private void calculateContentHeight()
    {
        double height = 0;
        for (ViView v : mSubviews) {
            height += v.getFrame().size.height;
        }
        mContentHeight = height;
    }

    @Override
    public void modified(ViEvent event)
    {
        ViRect bounds = getBounds().clone();
        if (mScrollAnchorView == null) {
            // Example: a content bottom of 1000 with a selection of 0.3 moves the bounds to y 300,
            // rounded below to whole pixels.
            bounds.point.y = calculateContentBottom() * mScrollBar.getSelection();
        }
        else {
            bounds.point.y = (mContentHeight * mScrollBar.getSelection());
        }
        bounds.point.y = Math.round(bounds.point.y);
        setBounds(bounds);

        setNeedsRedraw(true);

        getScene().redraw();
    }

    @Override
    public void childViewFrameHasChanged(ViView childView)
    {
        // Recomputed on every child change, whatever the flags, because autoScroll and modified()
        // read it.
        calculateContentHeight();
        if (updatesWithSubviewChanges() && mScrollAnchorView == null) {
            double contentBottom = calculateContentBottom();
            // Only a changed bottom resyncs and redraws; moves that keep the extent do nothing
            // more.
            if (contentBottom != mPreviousContentBottom) {
                mPreviousContentBottom = contentBottom;

                updateScrollBar(getBounds());

                if (mAnchorView != null) {
                    bringSubviewIntoView(mAnchorView);
                }
                mScene.redraw();
            }
        }
    }

    private void bringSubviewIntoView(ViView view)
    {
        // When the view's bottom is below the visible bottom, the selection is set so the two
        // bottoms line up: a bottom of 900, content 1000 and thumb 0.2 give selection 0.7, showing
        // 700 to 900.
        if (ViRect.bottom(view.getFrame()) > ViRect.bottom(getBounds())) {
            mScrollBar.setSelection(ViRect.bottom(view.getFrame()) / mPreviousContentBottom
                    - mScrollBar.getThumb());
        }
    }

    public void autoScroll(int direction)
    {
        if (mScrollAnchorView != null) {
            long currentTime = System.currentTimeMillis();
            double delta = 0;
            if (mPanTime != 0) {
                // Seconds since the previous step; the first call after resetPanTime gets 0, so
                // distance is 0 and auto-scrolling stops without scheduling.
                delta = (currentTime - mPanTime) / 1000.0;
            }
            mPanTime = currentTime;
            // Converts 200 pixels per second into a selection fraction: content 2000 high and 0.05
            // s elapsed give 0.005.
            double distance = ((double)AUTO_SCROLL_PIXELS_PER_SECOND) / mContentHeight * delta;
            // The anchor's position is captured before the selection moves so it can be restored
            // to the same place afterwards.
            double currentY = translateY(mScrollAnchorView.getFrame().point.y);
            
            if (distance != 0) {
                updateAutoScroll(direction, distance, currentY);
            }
            else {
                mAutoScrolling = false;
            }
        }
        else {
            mAutoScrolling = false;
        }
    }

    private void updateAutoScroll(int direction, double distance, double currentY)
    {
        // Moves the selection by the step, signed by direction.
        mScrollBar.setSelection(mScrollBar.getSelection() + distance * direction);
        ViRect frame = mScrollAnchorView.getFrame().clone();
        frame.point.y = translateScreenY(currentY);
        mScrollAnchorView.setFrame(frame);

        mAutoScrollDirection = direction;
        // Reschedules only while there is room to scroll: down while the thumb's end is below 1,
        // up while the selection is above 0.
        if ((direction == 1 && (mScrollBar.getSelection() + mScrollBar.getThumb()) < 1.0)
                || (direction == -1 && mScrollBar.getSelection() > 0)) {
            mAutoScrolling = true;
            // The previous task is cancelled so only one step is pending at a time.
            if (mTask != null) {
                mTask.cancel();
            }
            mTask = new UITask(this);
            mTask.schedule(17, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void run()
    {
        // Task callback; continues in the last direction, and after completeMove it only clears
        // mAutoScrolling.
        autoScroll(mAutoScrollDirection);
    }

    public void completeMove() {
        // Leaves mTask in place; if it still fires, autoScroll sees no anchor and only clears the
        // flag.
        mAutoScrolling = false;
        mScrollAnchorView = null;
    }


    @Override
    public void draw(final GC gc, ViRect inRect)
    {
        setBackgroundColor(new ViColor(0.49, 0.49, 0.49), gc);
        fillRectangle(getBounds(), gc);
    }

    public int getAutoScrollDirection()
    {
        return mAutoScrollDirection;
    }

    public double getScrollValue()
    {
        return mScrollBar.getSelection();
    }

    public void setScrollValue(double value)
    {
        mScrollBar.setSelection(value);
    }

    public boolean isScrollBarVisible()
    {
        return mScrollBar.getVisibility();
    }

    public boolean updatesWithSubviewChanges()
    {
        return mUpdateWithSubviewChanges;
    }

    public void setUpdateWithSubviewChanges(boolean updateWithSubviewChanges)
    {
        mUpdateWithSubviewChanges = updateWithSubviewChanges;
    }

    public ViSize getScrollbarPreferredSize()
    {
        return mScrollBar.getPreferredSize();
    }

    public boolean hasStickyPosition()
    {
        return mStickyScrollPosition;
    }

    public void setStickPosition(boolean value)
    {
        mStickyScrollPosition = value;
    }

    public LiveGraphContainerView getAnchorView()
    {
        return mAnchorView;
    }

    public void setAnchorView(LiveGraphContainerView view)
    {
        mAnchorView = view;
    }

    public LiveGraphContainerView getScrollAnchorView()
    {
        return mScrollAnchorView;
    }

    public void setScrollAnchorView(LiveGraphContainerView scrollAnchorView)
    {
        mScrollAnchorView = scrollAnchorView;
    }

    public boolean isAutoScrolling() {
        return mAutoScrolling;
    }

    public void resetPanTime() {
        mPanTime = 0;
    }

    @Override
    public void mouseScroll(ViMouseEvent event)
    {
        // Each scroll unit moves a tenth of the thumb, and positive values move up: thumb 0.2 and
        // scroll 3 lower the selection by 0.06.
        mScrollBar.setSelection(mScrollBar.getSelection() - event.scroll() * (mScrollBar.getThumb() / 10));
        getScene().redraw();
    }
}
