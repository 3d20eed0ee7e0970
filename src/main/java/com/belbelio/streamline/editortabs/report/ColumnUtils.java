package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.OutlineModel;

import java.text.MessageFormat;

/**
 * Builds the columns of report outlines from their column descriptions, and formats the tool tips
 * of their number cells.
 */
public final class ColumnUtils
{
    private ColumnUtils()
    {
    }

    /**
     * Adds one column per description, in order; the position is the column's id. Columns hidden
     * from the user are added as well, so that they can still be exported.
     */
    public static <T, X> void createColumns(final OutlineModel<EnumColumn<T>> _model, final Iterable<? extends IColumnEnum<T, X>> _columns, final X _data)
    {
        int id = 0;
        for (final IColumnEnum<T, X> column : _columns)
        {
            _model.addColumn(new EnumColumn<>(id++, column, _data));
        }
    }

    public static <T, X> void createColumns(final OutlineModel<EnumColumn<T>> _model, final IColumnEnum<T, X>[] _columns, final X _data)
    {
        for (int id = 0; id < _columns.length; id++)
        {
            _model.addColumn(new EnumColumn<>(id, _columns[id], _data));
        }
    }

    /** As above, for descriptions that need no data. */
    public static <T> void createColumns(final OutlineModel<EnumColumn<T>> _model, final IColumnEnum<T, ?>[] _columns)
    {
        for (int id = 0; id < _columns.length; id++)
        {
            addColumn(_model, id, _columns[id]);
        }
    }

    private static <T, X> void addColumn(final OutlineModel<EnumColumn<T>> _model, final int _id, final IColumnEnum<T, X> _column)
    {
        _model.addColumn(new EnumColumn<>(_id, _column, null));
    }

    /**
     * A value with its share of a total, for example "1,200 of 4,800 (25.00%)".
     */
    public static String doubleTip(final long _total, final long _value)
    {
        final double fraction = (_total != 0) ? ((double) _value / _total) : 0.0;
        return MessageFormat.format(ColumnUtils_LS.DOUBLE_TIP, NumberUtils.format(_value), NumberUtils.format(_total),
                NumberUtils.formatPercentage(fraction, false));
    }

    /**
     * A value with its unit, for example "1,200 cycles".
     */
    public static String doubleTip(final long _value, final String _unit)
    {
        return NumberUtils.format(_value) + ' ' + _unit;
    }

    /**
     * A value with its unit and its share in percent (0 to 100), for example "1,200 cycles (25.00%)".
     */
    public static String percentAmountTip(final long _value, final double _percent, final String _unit)
    {
        return NumberUtils.format(_value) + ' ' + _unit + " (" + NumberUtils.formatPercentage(_percent / 100.0, false) + ')'; //$NON-NLS-1$
    }
}
