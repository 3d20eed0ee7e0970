package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.streamline.widget.outline.IColumnCompareType;

/**
 * How the rows of a {@link Column} sort: by their text, or by their value as a whole number.
 */
public final class ColumnCompareType implements IColumnCompareType<Column>
{
    public static final ColumnCompareType TEXT = new ColumnCompareType(IColumnCompareType.TEXT());
    public static final ColumnCompareType INTEGER = new ColumnCompareType(IColumnCompareType.INTEGER());

    private final IColumnCompareType<Column> mCompare;

    private ColumnCompareType(IColumnCompareType<Column> _compare)
    {
        mCompare = _compare;
    }

    @Override
    public int compare(Column _column, com.belbelio.streamline.widget.outline.Row<Column> _one,
            com.belbelio.streamline.widget.outline.Row<Column> _two)
    {
        return mCompare.compare(_column, _one, _two);
    }
}
