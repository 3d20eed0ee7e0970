package com.belbelio.streamline.editortabs.timeline.common.ruler;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

/**
 * A time written on the ruler at every tenth slot, centred on the slot's left edge. Labels of odd
 * decades can be left out when the labels would overlap.
 */
public class TimeLabel
{
    private final long mIndex;
    private final long mX;
    private final String mText;
    private final int mTextWidth;

    /**
     * @param _gc measures the text
     * @param _index the slot the label is at
     * @param _x the x of the slot's left edge
     */
    public TimeLabel(final GC _gc, final long _index, final long _x, final ZoomLevel _zoomLevel, final TimeUnit _timeUnit)
    {
        mIndex = _index;
        mX = _x;
        mText = _timeUnit.formatBin(_index, _zoomLevel, TimeUnit.Style.SYMBOL_UNIT, false);
        _gc.setFont(Fonts.getSmall());
        final Point extent = _gc.stringExtent(mText);
        mTextWidth = extent.x;
    }

    public long getIndex()
    {
        return mIndex;
    }

    public long getX()
    {
        return mX;
    }

    public long getTextLeft()
    {
        return mX - (mTextWidth / 2);
    }

    public long getTextRight()
    {
        return getTextLeft() + mTextWidth;
    }

    /** True for the labels of odd decades (slot 10, 30, 50...). */
    public boolean isOdd()
    {
        return ((mIndex / 10) % 2) != 0;
    }

    /** Writes the label with its top at _top. */
    public void draw(final GC _gc, final int _top)
    {
        _gc.setFont(Fonts.getSmall());
        _gc.setForeground(Colors.getWidgetForeground());
        TextDrawing.drawString(_gc, mText, (int) getTextLeft(), _top, SWT.LEFT);
    }
}
