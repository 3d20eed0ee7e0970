package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.eclipse.toolkit.widget.OriginGraphics;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.outline.ICell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A column of the non-generic outline. Rows are drawn as left-aligned text until another cell is
 * set.
 */
public class Column extends com.belbelio.streamline.widget.outline.Column<Column>
{
    public Column(int _id, String _name, String _toolTip)
    {
        super(_id, _name, _toolTip, new TextCell(SWT.LEFT));
    }

    /**
     * Lets the column grow as wide as its widest row.
     */
    public void setNoMaxWidth()
    {
        setMaxWidth(Integer.MAX_VALUE);
    }

    /**
     * Draws _row's cell of this column; _bounds are in the document coordinates of _gc.
     */
    public void drawRowCell(OriginGraphics _gc, Rectangle _bounds, Row _row, boolean _selected, boolean _active)
    {
        ICell<Column> cell = getRowCell(_row);
        if (cell instanceof Cell)
        {
            ((Cell) cell).drawCell(_gc, _bounds, _row, this, _selected, _active);
        }
        else
        {
            Rectangle device = OriginGraphicsBounds.toDevice(_gc, _bounds);
            cell.drawCell(new GC(_gc.getGC()), device, _row, this, _selected, _active);
        }
    }
}
