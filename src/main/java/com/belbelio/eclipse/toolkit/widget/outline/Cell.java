/*
 * Adapts a cell written against this package's Row, Outline and OriginGraphics to the generic
 * ICellMouseHandler<Column> interface. Each overriding default casts the generic row to Row and
 * forwards to the matching abstract method or to handleClick, so any row handed in must be a Row,
 * or the cast throws ClassCastException. Implementers supply drawing, preferred size, tool tip and
 * comparison and may override handleClick; double click, mouse move and mouse up do nothing by
 * default.
 */
package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.outline.ICellMouseHandler;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A cell written against the non-generic outline: it draws through {@link OriginGraphics}, gives
 * its tool tip from the row and column alone and takes a single click. The defaults let the
 * generic outline drive it.
 */
public interface Cell extends ICellMouseHandler<Column>
{
    void drawCell(OriginGraphics _gc, Rectangle _bounds, Row _row, Column _column, boolean _selected, boolean _active);

    Point getPreferredSize(Row _row, Column _column);

    String getToolTipText(Row _row, Column _column);

    int compare(Column _column, Row _one, Row _two);

    /**
     * @return true when the click was used and the outline should not select
     */
    default boolean handleClick(Outline _outline, Point _where, int _stateMask, int _button, Rectangle _bounds, Row _row,
            Column _column)
    {
        // By default no click is used, so the outline goes on to select.
        return false;
    }

    @Override
    default void drawCell(GC _gc, Rectangle _bounds, com.belbelio.streamline.widget.outline.Row<Column> _row, Column _column,
            boolean _selected, boolean _active)
    {
        // Wraps the raw SWT GC in an OriginGraphics at origin 0, 0 before drawing.
        drawCell(new OriginGraphics(_gc.getRaw(true), 0, 0), _bounds, (Row) _row, _column, _selected, _active);
    }

    @Override
    default Point getPreferredSize(com.belbelio.streamline.widget.outline.Row<Column> _row, Column _column)
    {
        return getPreferredSize((Row) _row, _column);
    }

    @Override
    default String getToolTipText(com.belbelio.streamline.widget.outline.Outline<Column> _outline, Point _where,
            com.belbelio.streamline.widget.outline.Row<Column> _row, Column _column)
    {
        // The outline and mouse position are dropped; the tip depends only on row and column.
        return getToolTipText((Row) _row, _column);
    }

    @Override
    default int compare(Column _column, com.belbelio.streamline.widget.outline.Row<Column> _one,
            com.belbelio.streamline.widget.outline.Row<Column> _two)
    {
        return compare(_column, (Row) _one, (Row) _two);
    }

    @Override
    default boolean handleCellMouseDown(com.belbelio.streamline.widget.outline.Outline<Column> _outline, Point _where,
            int _stateMask, int _button, com.belbelio.streamline.widget.outline.Row<Column> _row, Column _column)
    {
        // The cast happens only after the instanceof check, as && stops early; with any other
        // outline the click is not used. The cell's bounds are fetched from the outline so
        // handleClick can tell where in the cell the click fell.
        return _outline instanceof Outline && handleClick((Outline) _outline, _where, _stateMask, _button,
                _outline.getCellBounds(_row, _column), (Row) _row, _column);
    }

    @Override
    default boolean handleCellMouseDoubleClick(com.belbelio.streamline.widget.outline.Outline<Column> _outline, Point _where,
            int _stateMask, int _button, com.belbelio.streamline.widget.outline.Row<Column> _row, Column _column)
    {
        // Double clicks are never used by the cell, so the outline handles them.
        return false;
    }

    @Override
    default void handleCellMouseMove(com.belbelio.streamline.widget.outline.Outline<Column> _outline, Point _where,
            int _stateMask)
    {
    }

    @Override
    default void handleCellMouseUp(com.belbelio.streamline.widget.outline.Outline<Column> _outline, Point _where,
            int _stateMask)
    {
    }
}
