package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.streamline.gcwrapper.GC;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws a row's text for a column, aligned as given, and sorts by the given compare type.
 */
public class TextCell extends com.belbelio.streamline.widget.outline.TextCell<Column> implements Cell
{
    public TextCell(int _hAlignment)
    {
        this(_hAlignment, ColumnCompareType.TEXT);
    }

    public TextCell(int _hAlignment, ColumnCompareType _compareType)
    {
        super(_hAlignment, _compareType);
    }

    @Override
    public void drawCell(OriginGraphics _gc, Rectangle _bounds, Row _row, Column _column, boolean _selected, boolean _active)
    {
        drawCell(new GC(_gc.getGC()), OriginGraphicsBounds.toDevice(_gc, _bounds),
                (com.belbelio.streamline.widget.outline.Row<Column>) _row, _column, _selected, _active);
    }

    @Override
    public Point getPreferredSize(Row _row, Column _column)
    {
        return getPreferredSize((com.belbelio.streamline.widget.outline.Row<Column>) _row, _column);
    }

    /**
     * Without the outline the cell's width is not known, so no tool tip is given here; the outline
     * asks through {@link #getToolTipText(com.belbelio.streamline.widget.outline.Outline, Point,
     * com.belbelio.streamline.widget.outline.Row, com.belbelio.streamline.widget.outline.Column)}.
     */
    @Override
    public String getToolTipText(Row _row, Column _column)
    {
        return null;
    }

    @Override
    public int compare(Column _column, Row _one, Row _two)
    {
        return compare(_column, (com.belbelio.streamline.widget.outline.Row<Column>) _one,
                (com.belbelio.streamline.widget.outline.Row<Column>) _two);
    }
}
