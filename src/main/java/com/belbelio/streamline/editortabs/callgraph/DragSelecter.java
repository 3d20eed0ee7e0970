/*
 * Turns a left-button drag on the call graph panel into a selection rectangle, scrolling the panel
 * when the pointer leaves the visible canvas. A mouse down the panel accepts as a drag select
 * records the start; the first move after it schedules a timer task on the display that repeats
 * every 50 ms until the button is released. Each tick scrolls toward the pointer's side, shifts
 * the stored pointer by the distance actually scrolled, and reports the rectangle to the panel
 * when it changed. Events are converted to canvas coordinates by adding the panel origin, and all
 * drag state is shared between the listeners and the task under one lock.
 */
package com.belbelio.streamline.editortabs.callgraph;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Registers itself as mouse and mouse-move listener on the panel in the constructor, so creating
 * one is enough to enable drag selection.
 */
public class DragSelecter implements MouseListener, MouseMoveListener
{
    private enum ScrollDirection
    {
        NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST, NONE
    }

    private static final int SCROLL_INCREMENT_MILLIS = 50;

    /**
     * Upper bound on how many scroll increments one tick may move when ticks arrive late.
     */
    private static final int MAX_SCROLL_DISTANCE_MULTIPLIER = 5;

    private CallGraphPanel mPanel;

    private MouseEvent mMouseDownEvent = null;

    private MouseEvent mMouseMoveEvent = null;

    private Display mDisplay;

    private Runnable mDragSelectRunnable;

    private ScrollDirection mScrollDirection = ScrollDirection.NONE;

    private long mLastScrollTime = 0;

    /**
     * Set on button release; the timer task then makes one final report and stops rescheduling.
     */
    private boolean mMouseUp = false;

    private Object mThreadSynchronization = new Object();

    private Rectangle mLastDragSelection = new Rectangle(0, 0, 0, 0);

    public DragSelecter(CallGraphPanel panel)
    {
        Control mouseEventWidget = panel;
        mouseEventWidget.addMouseListener(this);
        mouseEventWidget.addMouseMoveListener(this);

        mPanel = panel;

        // Display.getCurrent gives the display only on its UI thread, so this object must be
        // constructed there for timerExec to work.
        mDisplay = Display.getCurrent();

        mDragSelectRunnable = new Runnable()
        {
            public void run()
            {
                // make sure only one thread is running at a time
                synchronized (mThreadSynchronization)
                {
                    doDragSelectTask();

                    // The task reschedules itself while the button is held, so exactly one chain
                    // of ticks runs per drag.
                    if (mMouseUp == false)
                    {
                        mDisplay.timerExec(SCROLL_INCREMENT_MILLIS, this);
                    }
                    else
                    {
                        // make sure mMouseDownEvent and mouseMoveEvent are set to null so thread doesn't
                        // restart accidentally from use of isDragSelecting() function
                        mMouseDownEvent = null;
                        mMouseMoveEvent = null;
                    }
                }
            }
        };
    }

    public boolean isDragSelecting()
    {
        // A drag counts as in progress only after both a press and at least one move; a press with
        // no move is not yet a drag.
        if (mMouseDownEvent != null && mMouseMoveEvent != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void mouseDown(MouseEvent evt)
    {
        if (evt.button == 1)
        {
            synchronized (mThreadSynchronization)
            {
                // The event is shifted to canvas coordinates before the panel decides whether this
                // press starts a drag select.
                this.adjust(evt);

                if (mPanel.isDragSelect(evt) == true)
                {
                    // start drag selection
                    mMouseDownEvent = evt;
                    mMouseUp = false;
                }
            }
        }
    }

    public void mouseUp(MouseEvent evt)
    {
        if (evt.button == 1)
        {
            synchronized (mThreadSynchronization)
            {
                // Releasing after a move stores the final position and leaves the last report to
                // the timer task; releasing with no move drops the press, and no rectangle is
                // reported.
                if (mMouseDownEvent != null && mMouseMoveEvent != null)
                {
                    this.adjust(evt);

                    mMouseMoveEvent = evt;

                    // stop drag select in a scroll thread
                    mMouseUp = true;
                }
                else if (mMouseDownEvent != null)
                {
                    // turn off mouse down with no mouse move
                    mMouseDownEvent = null;
                }
            }
        }
    }

    public void mouseDoubleClick(MouseEvent e)
    {
    }

    public void mouseMove(MouseEvent evt)
    {
        // Moves are ignored unless a press started a drag and the button is still down.
        if (mMouseDownEvent != null && mMouseUp == false)
        {
            synchronized (mThreadSynchronization)
            {
                // check for need to start scroll

                Point canvasSize = mPanel.getCanvasSize();

                // Sides are judged from the raw widget coordinates against the canvas size, before
                // adjust shifts the event; being inside on both axes leaves NONE and stops
                // scrolling.
                boolean smallerX = evt.x < 0;
                boolean biggerX = evt.x > canvasSize.x;
                boolean smallerY = evt.y < 0;
                boolean biggerY = evt.y > canvasSize.y;

                // make sure these are properly set
                ScrollDirection scrollDirection = ScrollDirection.NONE;

                if (!smallerX && !biggerX && smallerY)
                {
                    // mouse above canvas
                    scrollDirection = ScrollDirection.NORTH;
                }
                else if (biggerX && smallerY)
                {
                    // mouse to right and above canvas
                    scrollDirection = ScrollDirection.NORTHEAST;
                }
                else if (biggerX && !smallerY && !biggerY)
                {
                    // mouse to right of canvas
                    scrollDirection = ScrollDirection.EAST;
                }
                else if (biggerX && biggerY)
                {
                    // mouse to right and below canvas
                    scrollDirection = ScrollDirection.SOUTHEAST;
                }
                else if (!smallerX && !biggerX && biggerY)
                {
                    // mouse below canvas
                    scrollDirection = ScrollDirection.SOUTH;
                }
                else if (smallerX && biggerY)
                {
                    // mouse to left and below canvas
                    scrollDirection = ScrollDirection.SOUTHWEST;
                }
                else if (smallerX && !smallerY && !biggerY)
                {
                    // mouse to left of canvas
                    scrollDirection = ScrollDirection.WEST;
                }
                else if (smallerX && smallerY)
                {
                    // mouse to left and above canvas
                    scrollDirection = ScrollDirection.NORTHWEST;
                }

                mScrollDirection = scrollDirection;

                // Only the first move after the press starts the timer task; later moves just
                // replace the stored position that the task reads.
                boolean isStartOfDragSelect = mMouseDownEvent != null && mMouseMoveEvent == null;

                this.adjust(evt);

                mMouseMoveEvent = evt;

                if (isStartOfDragSelect == true)
                {
                    mDisplay.timerExec(SCROLL_INCREMENT_MILLIS, mDragSelectRunnable);
                }

            }
        }
    }

    private void adjust(MouseEvent evt)
    {
        Point origin = mPanel.getOrigin();

        // Adds the scroll origin so the event is in canvas coordinates; the event object is
        // changed in place.
        evt.x += origin.x;
        evt.y += origin.y;
    }

    private void doDragSelectTask()
    {
        // Milliseconds since the previous tick. mLastScrollTime starts at 0, so the first tick
        // ever sees a very large gap and scrolls at the maximum rate.
        long timeStamp = System.nanoTime() / 1000000;
        long timeElapsed = timeStamp - mLastScrollTime;
        mLastScrollTime = timeStamp;

        if (mMouseUp == false && mMouseMoveEvent != null)
        {
            // ------------------------------------------------------------------------
            // get amount to scroll
            // ------------------------------------------------------------------------
            Point scrollIncrements = mPanel.getScrollIncrements();
            // The scroll rate follows how late the tick is, clamped to between 1 and 5 increments:
            // a 50 ms gap gives 1, a 120 ms gap gives 2.4, and 400 ms gives 5.
            float distanceMultiplier = Math.max(1.0f, Math.min(timeElapsed / (float)SCROLL_INCREMENT_MILLIS,
                    MAX_SCROLL_DISTANCE_MULTIPLIER));

            // ------------------------------------------------------------------------
            // horizontal scroll if required
            // ------------------------------------------------------------------------

            int xChange = 0;

            if (mScrollDirection == ScrollDirection.NORTHWEST || mScrollDirection == ScrollDirection.WEST
                    || mScrollDirection == ScrollDirection.SOUTHWEST)
            {
                // West directions scroll left by the scaled increment, truncated to whole pixels:
                // an increment of 20 at 2.4 gives −48.
                xChange = (int)(-distanceMultiplier * scrollIncrements.x);
            }
            else if (mScrollDirection == ScrollDirection.NORTHEAST || mScrollDirection == ScrollDirection.EAST
                    || mScrollDirection == ScrollDirection.SOUTHEAST)
            {
                xChange = (int)(distanceMultiplier * scrollIncrements.x);
            }

            // ------------------------------------------------------------------------
            // vertical scroll if required
            // ------------------------------------------------------------------------

            int yChange = 0;

            if (mScrollDirection == ScrollDirection.NORTHWEST || mScrollDirection == ScrollDirection.NORTH
                    || mScrollDirection == ScrollDirection.NORTHEAST)
            {
                yChange = (int)(-distanceMultiplier * scrollIncrements.y);
            }
            else if (mScrollDirection == ScrollDirection.SOUTHWEST || mScrollDirection == ScrollDirection.SOUTH
                    || mScrollDirection == ScrollDirection.SOUTHEAST)
            {
                yChange = (int)(distanceMultiplier * scrollIncrements.y);
            }

            // ------------------------------------------------------------------------
            // make scroll
            // ------------------------------------------------------------------------

            Point originBefore = mPanel.getOrigin();

            if (xChange != 0 || yChange != 0)
            {
                mPanel.scroll(xChange, yChange);
            }

            Point originAfter = mPanel.getOrigin();

            // The change is measured from the origin before and after the scroll rather than taken
            // from the request, so the stored pointer moves by exactly what the panel scrolled and
            // stays over the same canvas point.
            int actual_xChange = originAfter.x - originBefore.x;
            int actual_yChange = originAfter.y - originBefore.y;

            mMouseMoveEvent.x += actual_xChange;
            mMouseMoveEvent.y += actual_yChange;
        }

        // ------------------------------------------------------------------------
        // give the view the drag select rectangle
        // ------------------------------------------------------------------------

        Rectangle dragSelection = new Rectangle(0, 0, 0, 0);

        // The rectangle is normalised from the two corners: press at (50,40) and pointer at
        // (20,90) give x 20, y 40, width 30, height 50; width and height are at least 1.
        dragSelection.x = Math.min(mMouseDownEvent.x, mMouseMoveEvent.x);
        dragSelection.y = Math.min(mMouseDownEvent.y, mMouseMoveEvent.y);
        dragSelection.width = Math.max(1, Math.abs(mMouseMoveEvent.x - mMouseDownEvent.x));
        dragSelection.height = Math.max(1, Math.abs(mMouseMoveEvent.y - mMouseDownEvent.y));

        // The panel is told only when the rectangle changed, except that the release is always
        // reported; holding shift at the press is passed on as a flag.
        if (mMouseUp == true || mLastDragSelection == null || mLastDragSelection.equals(dragSelection) == false)
        {
            mPanel.dragSelect(dragSelection, (mMouseDownEvent.stateMask & SWT.SHIFT) != 0, mMouseUp);

            mLastDragSelection.x = dragSelection.x;
            mLastDragSelection.y = dragSelection.y;
            mLastDragSelection.width = dragSelection.width;
            mLastDragSelection.height = dragSelection.height;
        }
    }
}
