package com.belbelio.streamline.widget.outline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts rows by the sort criteria of a set of columns: the column with the lowest sort sequence
 * decides first, ties go to the next one.
 */
public final class RowSorter
{
    private RowSorter()
    {
    }

    /**
     * Sorts _rows in place. Columns without a sort sequence (-1) are ignored; with none sorting,
     * the order is left alone.
     */
    public static <C extends Column<C>> void sort(List<C> _columns, List<Row<C>> _rows)
    {
        List<C> sortColumns = new ArrayList<>();
        for (C column : _columns)
        {
            if (column.getSortSequence() != -1)
            {
                sortColumns.add(column);
            }
        }
        if (sortColumns.isEmpty() || _rows.size() < 2)
        {
            return;
        }
        sortColumns.sort(Comparator.comparingInt(Column::getSortSequence));
        _rows.sort((_one, _two) -> {
            for (C column : sortColumns)
            {
                int result = column.getRowCell(_one).compare(column, _one, _two);
                if (result != 0)
                {
                    return column.isSortAscending() ? result : -result;
                }
            }
            return 0;
        });
    }
}
