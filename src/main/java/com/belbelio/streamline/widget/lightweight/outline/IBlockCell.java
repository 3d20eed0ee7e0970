package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.gcwrapper.GC;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws, measures and compares the content of one column in a row, or a column's header when the
 * row is null.
 */
public interface IBlockCell
{
    /**
     * Draws the cell content within _bounds; the background has already been filled.
     */
    void drawCell(GC _gc, Rectangle _bounds, BlockRow _row, BlockColumn _column, boolean _selected, boolean _active);

    /**
     * @return the size the content would like, used for column widths and row heights
     */
    Point getPreferredSize(BlockRow _row, BlockColumn _column);

    /**
     * @return the tool tip for the cell, or null
     */
    String getToolTipText(BlockOutline _outline, BlockRow _row, BlockColumn _column);

    /**
     * Compares the values of two rows in _column, for sorting.
     */
    int compare(BlockColumn _column, BlockRow _one, BlockRow _two);
}
