/*
 * Keeps a value in 0 .. maximum - thumb and draws it as a thumb along the track, sized by thumb /
 * maximum. Every value change goes through the private setValue, which clamps, repaints and
 * notifies listeners only on a real change. A press beside the thumb pages, a press on it starts
 * tracking, drags map the pointer back to a value, and release ends tracking.
 */
package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A scroll bar block. Its value runs from 0 to maximum - thumb; pressing in the track pages
 * towards the pointer, dragging the thumb tracks it.
 */
public class BlockScrollBar extends Block
{
    /** The bar's thickness in pixels. */
    private static final int THICKNESS = 12;
    private static final int MIN_THUMB = 16;

    /**
     * Told whenever the value of a scroll bar changes.
     */
    public interface IBlockScrollListener
    {
        /**
         * @param _adjustedByUser true when the change came from the mouse
         */
        void scrollBarWasAdjusted(BlockScrollBar _scrollBar, boolean _adjustedByUser);
    }

    private final boolean mHorizontal;
    private final List<IBlockScrollListener> mListeners = new ArrayList<>();
    private long mValue;
    private long mMaximum;
    private long mThumb;
    private int mIncrement = 1;
    /**
     * Set by a press on the thumb and cleared on any release; while set, drags move the value and
     * the thumb paints darker.
     */
    private boolean mTracking;
    /**
     * Distance from the thumb's start to the press, so dragging keeps that grab point under the
     * pointer.
     */
    private int mTrackOffset;

    /**
     * @param _horizontal true for a bar along the bottom, false for one along the side
     * @param _background the track colour
     */
    public BlockScrollBar(boolean _horizontal, Color _background)
    {
        mHorizontal = _horizontal;
        setBackgroundColor(_background);
    }

    public void addScrollListener(IBlockScrollListener _listener)
    {
        if (!mListeners.contains(_listener))
        {
            mListeners.add(_listener);
        }
    }

    public long getValue()
    {
        return mValue;
    }

    /**
     * Sets the value, kept within 0 .. maximum - thumb.
     */
    public void setValue(long _value)
    {
        setValue(_value, false);
    }

    private void setValue(long _value, boolean _byUser)
    {
        // When thumb exceeds maximum the upper bound is negative and the value becomes 0; with
        // maximum 100 and thumb 30, a request for 90 becomes 70.
        long value = Math.max(0, Math.min(_value, mMaximum - mThumb));
        if (value != mValue)
        {
            mValue = value;
            repaint();
            // Iterates a copy so a listener may add listeners while being told.
            for (IBlockScrollListener listener : new ArrayList<>(mListeners))
            {
                listener.scrollBarWasAdjusted(this, _byUser);
            }
        }
    }

    public long getMaximum()
    {
        return mMaximum;
    }

    public void setMaximum(long _maximum)
    {
        mMaximum = Math.max(0, _maximum);
        // Re-clamps the value to the new range; the repaint covers a changed thumb size when the
        // value stays the same.
        setValue(mValue);
        repaint();
    }

    public long getThumb()
    {
        return mThumb;
    }

    public void setThumb(long _thumb)
    {
        mThumb = Math.max(0, _thumb);
        setValue(mValue);
        repaint();
    }

    public int getIncrement()
    {
        return mIncrement;
    }

    public void setIncrement(int _increment)
    {
        mIncrement = Math.max(1, _increment);
    }

    /**
     * @return true while the user drags the thumb
     */
    public boolean isTracking()
    {
        return mTracking;
    }

    @Override
    public Point getPreferredSize(int _widthHint, int _heightHint)
    {
        return mHorizontal ? new Point(Math.max(0, _widthHint), THICKNESS) : new Point(THICKNESS, Math.max(0, _heightHint));
    }

    private int getTrackLength()
    {
        return mHorizontal ? getWidth() : getHeight();
    }

    /**
     * @return the thumb's start and length along the track, in pixels
     */
    private int[] getThumbSpan()
    {
        int track = getTrackLength();
        if (mMaximum <= 0 || mThumb >= mMaximum)
        {
            return new int[] { 0, track };
        }
        // Length is track * thumb / maximum, at least MIN_THUMB or the whole track if shorter:
        // track 200, thumb 50 and maximum 400 give 25.
        int length = (int) Math.max(Math.min(MIN_THUMB, track), (double) track * mThumb / mMaximum);
        long range = mMaximum - mThumb;
        // With those numbers and value 175, start is (200 - 25) * 175 / (400 - 50) = 87.
        int start = (int) ((double) (track - length) * mValue / range);
        return new int[] { start, length };
    }

    @Override
    protected void paintSelf(GC _gc)
    {
        super.paintSelf(_gc);
        if (mMaximum <= mThumb)
        {
            return;
        }
        int[] span = getThumbSpan();
        Rectangle thumb = mHorizontal ? new Rectangle(span[0], 2, span[1], getHeight() - 4)
                : new Rectangle(2, span[0], getWidth() - 4, span[1]);
        // Restores the antialias setting afterwards so later painting with this GC is unaffected.
        int savedAA = _gc.getAntialias();
        _gc.setAntialias(SWT.ON);
        _gc.setBackground(mTracking ? Colors.getDarkGray() : Colors.getGray());
        int arc = Math.min(thumb.width, thumb.height);
        _gc.fillRoundRectangle(thumb.x, thumb.y, thumb.width, thumb.height, arc, arc);
        _gc.setAntialias(savedAA);
    }

    @Override
    protected void mouseDown(Point _where, int _button, int _stateMask, int _count)
    {
        if (_button != 1 || mMaximum <= mThumb)
        {
            return;
        }
        int position = mHorizontal ? _where.x : _where.y;
        int[] span = getThumbSpan();
        if (position < span[0])
        {
            // Pressing before the thumb pages back by the larger of increment and thumb; setValue
            // stops it at 0.
            setValue(mValue - Math.max(mIncrement, mThumb), true);
        }
        else if (position >= span[0] + span[1])
        {
            setValue(mValue + Math.max(mIncrement, mThumb), true);
        }
        else
        {
            mTracking = true;
            mTrackOffset = position - span[0];
            repaint();
        }
    }

    @Override
    protected void mouseDrag(Point _where, int _button, int _stateMask)
    {
        if (!mTracking)
        {
            return;
        }
        int[] span = getThumbSpan();
        // Pixels the thumb can travel; none means it fills the track and no value follows from the
        // pointer.
        int free = getTrackLength() - span[1];
        if (free <= 0)
        {
            return;
        }
        int start = (mHorizontal ? _where.x : _where.y) - mTrackOffset;
        // Inverts getThumbSpan: start * (maximum - thumb) / free, so start 87 with free 175 and
        // range 350 gives 174; setValue clamps drags past either end.
        setValue(Math.round((double) start * (mMaximum - mThumb) / free), true);
    }

    @Override
    protected void mouseUp(Point _where, int _button, int _stateMask, int _count)
    {
        if (mTracking)
        {
            mTracking = false;
            repaint();
        }
    }

    @Override
    protected boolean mouseScrolled(Point _where, int _stateMask, int _amount, boolean _vertical)
    {
        if (mMaximum <= mThumb)
        {
            return false;
        }
        // A positive amount lowers the value: 3 steps of increment 20 move it back 60.
        setValue(mValue - (long) _amount * mIncrement, true);
        return true;
    }
}
