package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.gcwrapper.GC;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws, measures and compares the content of one column in a row, or a column's header when the
 * row is null.
 *
 * @param <C> the column type
 */
public interface ICell<C extends Column<C>>
{
    /**
     * Draws the cell content within _bounds; the background has already been filled.
     */
    void drawCell(GC _gc, Rectangle _bounds, Row<C> _row, C _column, boolean _selected, boolean _active);

    /**
     * @return the size the content would like, used for column widths and row heights
     */
    Point getPreferredSize(Row<C> _row, C _column);

    /**
     * @return the tool tip at _where (view coordinates), or null
     */
    String getToolTipText(Outline<C> _outline, Point _where, Row<C> _row, C _column);

    /**
     * Compares the values of two rows in _column, for sorting.
     */
    int compare(C _column, Row<C> _one, Row<C> _two);
}
