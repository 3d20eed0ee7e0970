package com.belbelio.streamline.widget.outline;

/**
 * How a cell compares two rows of a column when sorting.
 *
 * @param <C> the column type
 */
public interface IColumnCompareType<C extends Column<C>>
{
    int compare(C _column, Row<C> _one, Row<C> _two);

    /**
     * Compares the rows' text, ignoring case first and then by case.
     */
    static <C extends Column<C>> IColumnCompareType<C> TEXT()
    {
        return (_column, _one, _two) -> {
            String one = _one.getDataAsText(_column);
            String two = _two.getDataAsText(_column);
            if (one == null || two == null)
            {
                return one == null ? (two == null ? 0 : -1) : 1;
            }
            int result = one.compareToIgnoreCase(two);
            return result != 0 ? result : one.compareTo(two);
        };
    }

    /**
     * Compares the rows' long values.
     */
    static <C extends Column<C>> IColumnCompareType<C> INTEGER()
    {
        return (_column, _one, _two) -> Long.compare(_one.getDataAsLong(_column), _two.getDataAsLong(_column));
    }
}
