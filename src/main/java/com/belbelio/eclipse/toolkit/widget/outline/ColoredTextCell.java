package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.Rectangle;

/**
 * A text cell over a bar, coloured by heat, that fills the row's percentage of the cell.
 */
public abstract class ColoredTextCell extends TextCell
{
    public ColoredTextCell(int _hAlignment, ColumnCompareType _compareType)
    {
        super(_hAlignment, _compareType);
    }

    /**
     * @return the share, 0 to 100, of _row shown by the bar
     */
    public abstract double getPercentage(Row _row);

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, com.belbelio.streamline.widget.outline.Row<Column> _row, Column _column,
            boolean _selected, boolean _active)
    {
        if (!_selected && _row instanceof Row)
        {
            double percentage = Math.max(0, Math.min(100, getPercentage((Row) _row)));
            int width = (int) Math.round((_bounds.width - 2 * H_MARGIN) * percentage / 100.0);
            if (width > 0)
            {
                _gc.setBackground(Colors.heat(percentage));
                _gc.fillRectangle(_bounds.x + H_MARGIN, _bounds.y + V_MARGIN, width, _bounds.height - 2 * V_MARGIN);
            }
        }
        super.drawCell(_gc, _bounds, _row, _column, _selected, _active);
    }
}
