package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor.ColourPreference;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.TextCell;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A cell showing the number a subclass reads from the row: a plain number, a fraction shown as a
 * percentage, or a count with its share. Shares are drawn with a bar before the text, coloured by
 * whether more is better, worse or neither.
 */
public abstract class NumberCell<T> extends TextCell<EnumColumn<T>>
{
    private static final int BAR_GAP = 4;

    private final int mBarWidth;
    private final boolean mPadded;
    private final boolean mValueIsPercent;
    private final @Nullable ColourPreference mColourPreference;
    private final @Nullable Integer mUserRGB;

    /**
     * @param _barWidth the width of the share bar, in pixels
     * @param _padded pad percentages on the left to the width of "100.00"
     * @param _valueIsPercent the value is a fraction (1.0 for all), shown as a percentage
     * @param _colourPreference how the bar is coloured
     * @param _userRGB the bar colour (0xRRGGBB) for a user-defined preference
     */
    protected NumberCell(final int _barWidth, final boolean _padded, final boolean _valueIsPercent, final ColourPreference _colourPreference,
            final @Nullable Integer _userRGB)
    {
        super(SWT.RIGHT, (_column, _one, _two) -> Double.compare(sortValue(_one, _column), sortValue(_two, _column)));
        mBarWidth = _barWidth;
        mPadded = _padded;
        mValueIsPercent = _valueIsPercent;
        mColourPreference = _colourPreference;
        mUserRGB = _userRGB;
    }

    /**
     * A cell with the number alone.
     */
    protected NumberCell(final int _hAlignment, final IColumnCompareType<EnumColumn<T>> _compareType)
    {
        super(_hAlignment, _compareType);
        mBarWidth = 0;
        mPadded = false;
        mValueIsPercent = false;
        mColourPreference = null;
        mUserRGB = null;
    }

    /** The value of the row: a Number or a PercentAndLong; null for none. */
    protected abstract @Nullable Object getValue(ReportRow<T> _row);

    private static <T> double sortValue(final Row<EnumColumn<T>> _row, final EnumColumn<T> _column)
    {
        return _row.getDataAsDouble(_column);
    }

    @SuppressWarnings("unchecked")
    private @Nullable Object valueOf(final Row<EnumColumn<T>> _row)
    {
        return (_row instanceof ReportRow) ? getValue((ReportRow<T>) _row) : null;
    }

    /** The share drawn as a bar, 0 to 1, or -1 for none. */
    private double fractionOf(final @Nullable Object _value)
    {
        if (_value instanceof PercentAndLong)
        {
            return ((PercentAndLong) _value).percent();
        }
        if (mValueIsPercent && (_value instanceof Number))
        {
            return ((Number) _value).doubleValue();
        }
        return -1.0;
    }

    private String textOf(final @Nullable Object _value)
    {
        if (_value instanceof PercentAndLong)
        {
            final PercentAndLong value = (PercentAndLong) _value;
            return NumberUtils.format(value.value()) + "  " + NumberUtils.formatPercentage(value.percent(), mPadded); //$NON-NLS-1$
        }
        if (_value instanceof Number)
        {
            final Number number = (Number) _value;
            if (mValueIsPercent)
            {
                return NumberUtils.formatPercentage(number.doubleValue(), mPadded);
            }
            if ((number instanceof Double) || (number instanceof Float))
            {
                return NumberUtils.format(number.doubleValue(), 2, true);
            }
            return NumberUtils.format(number.longValue());
        }
        return ""; //$NON-NLS-1$
    }

    private Color barColour()
    {
        if (mColourPreference == null)
        {
            return Colors.getDarkGray();
        }
        switch (mColourPreference)
        {
            case higher_is_better:
                return Colors.create(96, 176, 96);
            case lower_is_better:
                return Colors.create(208, 96, 80);
            case user_defined:
                return (mUserRGB != null) ? Colors.create(mUserRGB.intValue()) : Colors.create(96, 140, 200);
            case neutral:
            default:
                return Colors.create(96, 140, 200);
        }
    }

    @Override
    public void drawCell(final GC _gc, final Rectangle _bounds, final Row<EnumColumn<T>> _row, final EnumColumn<T> _column, final boolean _selected,
            final boolean _active)
    {
        final Object value = valueOf(_row);
        final double fraction = fractionOf(value);
        Rectangle textBounds = _bounds;
        if ((fraction >= 0.0) && (mBarWidth > 0))
        {
            final int barHeight = Math.max(2, _bounds.height - 2 * (V_MARGIN + 2));
            final int barY = _bounds.y + (_bounds.height - barHeight) / 2;
            final int barX = _bounds.x + H_MARGIN;
            _gc.setForeground(Colors.getDarkGray());
            _gc.drawRectangle(barX, barY, mBarWidth, barHeight);
            final int filled = (int) Math.round(Math.min(1.0, fraction) * (mBarWidth - 1));
            if (filled > 0)
            {
                _gc.setBackground(barColour());
                _gc.fillRectangle(barX + 1, barY + 1, filled, barHeight - 1);
            }
            final int used = H_MARGIN + mBarWidth + BAR_GAP;
            textBounds = new Rectangle(_bounds.x + used, _bounds.y, Math.max(0, _bounds.width - used), _bounds.height);
        }
        _gc.setForeground(getForegroundColor(_gc.getDevice(), _selected, _active, _row, _column));
        drawText(_gc, getFont(_row, _column), textBounds, textOf(value), getHAlignment());
    }

    @Override
    public Point getPreferredSize(final Row<EnumColumn<T>> _row, final EnumColumn<T> _column)
    {
        final FontInfo info = FontInfo.get(getFont(_row, _column));
        final Object value = valueOf(_row);
        int width = info.getWidth(textOf(value)) + 2 * H_MARGIN;
        if ((fractionOf(value) >= 0.0) && (mBarWidth > 0))
        {
            width += mBarWidth + BAR_GAP;
        }
        return new Point(width, info.getHeight() + 2 * V_MARGIN);
    }
}
