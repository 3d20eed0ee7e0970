package com.belbelio.streamline.widget.lightweight.outline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts rows by the sort criteria of a set of columns: the column with the lowest sort sequence
 * decides first, ties go to the next one.
 */
public final class BlockRowSorter
{
    private BlockRowSorter()
    {
    }

    /**
     * Sorts _rows in place. Columns without a sort sequence (-1) are ignored; with none sorting,
     * the order is left alone.
     */
    public static void sort(List<BlockColumn> _columns, List<BlockRow> _rows)
    {
        List<BlockColumn> sortColumns = new ArrayList<>();
        for (BlockColumn column : _columns)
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
        sortColumns.sort(Comparator.comparingInt(BlockColumn::getSortSequence));
        _rows.sort((_one, _two) -> {
            for (BlockColumn column : sortColumns)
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
