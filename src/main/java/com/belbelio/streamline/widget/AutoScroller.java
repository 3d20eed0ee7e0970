/*
 * Listens to a canvas's mouse events and, while button 1 drags past the edge of its scroll area,
 * steps its sliders every 50 ms on the display timer. handleEvent decides whether a press starts
 * tracking, and track records the direction on each move. run does one step, replays the last move
 * so a drag selection follows the scroll, and schedules itself again while a direction is set.
 * mTimerRunning keeps at most one step pending at a time.
 */
package com.belbelio.streamline.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

/**
 * Scrolls a {@link DirectScrollCanvas} while the user drags with the left button beyond its
 * scroll area, and repeats the last mouse move after each step so a drag selection follows.
 */
public final class AutoScroller implements Listener, Runnable
{
    /** Milliseconds between scroll steps. */
    private static final int INTERVAL = 50;

    private final DirectScrollCanvas mCanvas;
    private boolean mEnabled = true;
    private boolean mTracking;
    private boolean mTimerRunning;
    /**
     * Direction per axis, -1, 0 or 1, set by track and cleared on release or disable.
     */
    private int mDX;
    private int mDY;
    private int mLastX;
    private int mLastY;
    private int mLastStateMask;

    private AutoScroller(DirectScrollCanvas _canvas)
    {
        mCanvas = _canvas;
        _canvas.addListener(SWT.MouseDown, this);
        _canvas.addListener(SWT.MouseMove, this);
        _canvas.addListener(SWT.MouseUp, this);
    }

    /**
     * Starts watching the canvas; it lasts as long as the canvas.
     */
    public static AutoScroller create(DirectScrollCanvas _canvas)
    {
        return new AutoScroller(_canvas);
    }

    public void enable()
    {
        mEnabled = true;
    }

    /**
     * Stops any scrolling and ignores the mouse until enabled again.
     */
    public void disable()
    {
        mEnabled = false;
        mTracking = false;
        mDX = 0;
        mDY = 0;
    }

    @Override
    public void handleEvent(Event _event)
    {
        if (!mEnabled)
        {
            return;
        }
        switch (_event.type)
        {
            case SWT.MouseDown:
                // Tracking starts only on the left button and, for an IAutoScrollArea canvas, only
                // where that canvas accepts the press.
                mTracking = _event.button == 1 && (!(mCanvas instanceof IAutoScrollArea)
                        || ((IAutoScrollArea) mCanvas).isAutoScrollMouseDown(_event.x, _event.y));
                break;
            case SWT.MouseMove:
                if (mTracking && (_event.stateMask & SWT.BUTTON1) != 0)
                {
                    track(_event);
                }
                break;
            case SWT.MouseUp:
                mTracking = false;
                mDX = 0;
                mDY = 0;
                break;
            default:
                break;
        }
    }

    private void track(Event _event)
    {
        mLastX = _event.x;
        mLastY = _event.y;
        mLastStateMask = _event.stateMask;
        Rectangle area = mCanvas instanceof IAutoScrollArea ? ((IAutoScrollArea) mCanvas).getAutoScrollArea()
                : mCanvas.getClientAreaExcludingSliders();
        // The right and bottom edges are exclusive: with area x=10 and width=100, x=9 gives -1,
        // x=110 gives 1, and any x from 10 to 109 gives 0.
        mDX = _event.x < area.x ? -1 : (_event.x >= area.x + area.width ? 1 : 0);
        mDY = _event.y < area.y ? -1 : (_event.y >= area.y + area.height ? 1 : 0);
        if ((mDX != 0 || mDY != 0) && !mTimerRunning)
        {
            mTimerRunning = true;
            mCanvas.getDisplay().timerExec(INTERVAL, this);
        }
    }

    /**
     * One scroll step.
     */
    @Override
    public void run()
    {
        // Cleared first so that the check below, or a later track, can schedule the next step.
        mTimerRunning = false;
        if (mCanvas.isDisposed() || !mEnabled || !mTracking || (mDX == 0 && mDY == 0))
        {
            return;
        }
        boolean moved = step(mCanvas.getHorizontalSlider(), mDX);
        moved |= step(mCanvas.getVerticalSlider(), mDY);
        if (moved)
        {
            mCanvas.wasScrolled();
            Event move = new Event();
            move.x = mLastX;
            move.y = mLastY;
            move.stateMask = mLastStateMask;
            // The saved position and state mask are sent again, so drag handlers see the content
            // that has just scrolled under the mouse.
            mCanvas.notifyListeners(SWT.MouseMove, move);
        }
        if (mTracking && (mDX != 0 || mDY != 0) && !mTimerRunning)
        {
            mTimerRunning = true;
            mCanvas.getDisplay().timerExec(INTERVAL, this);
        }
    }

    private static boolean step(Slider _slider, int _direction)
    {
        if (_direction == 0 || !_slider.getVisible())
        {
            return false;
        }
        int old = _slider.getSelection();
        // Clamped to minimum..maximum-thumb: with min 0, max 100, thumb 20, increment 5, a
        // selection of 78 goes to 80, not 83. At a limit nothing changes and false is returned.
        int value = old + _direction * _slider.getIncrement();
        value = Math.max(_slider.getMinimum(), Math.min(value, _slider.getMaximum() - _slider.getThumb()));
        if (value == old)
        {
            return false;
        }
        _slider.setSelection(value);
        return true;
    }
}
