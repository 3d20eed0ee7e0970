/*
 * Draws the column title centred between the margins and clipped to the cell. For the column with
 * sort sequence 0, it also draws a filled triangle at the right that points up when ascending and
 * down when descending. The row arguments are ignored, and compare always returns 0.
 */
package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws a column's title in a {@link BlockHeader}, with a marker for the sort direction of the
 * first sorting column.
 */
public class BlockHeaderCell implements IBlockCell
{
    private static final int H_MARGIN = 4;
    private static final int V_MARGIN = 2;
    /** Room on the right for the sort marker. */
    private static final int SORT_WIDTH = 10;

    private static Font getFont()
    {
        return Fonts.getSmall();
    }

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, BlockRow _row, BlockColumn _column, boolean _selected,
            boolean _active)
    {
        Font font = getFont();
        FontInfo info = FontInfo.get(font);
        int right = _bounds.x + _bounds.width - H_MARGIN;
        Rectangle clipping = _gc.getClipping();
        // Clipping keeps a long title out of the neighbouring cell; the caller's clip is restored
        // at the end.
        _gc.setClipping(clipping.intersection(_bounds));
        _gc.setForeground(Colors.getWidgetForeground());
        if (_column.getSortSequence() == 0)
        {
            // A triangle 7 wide and 4 high, centred vertically; with x 0 and width 100, right is
            // 96 and the triangle spans 88 to 95.
            int x = right - SORT_WIDTH + 2;
            int y = _bounds.y + (_bounds.height - 4) / 2;
            int[] points = _column.isSortAscending() ? new int[] { x, y + 4, x + 7, y + 4, x + 3, y }
                    : new int[] { x, y, x + 7, y, x + 3, y + 4 };
            _gc.setBackground(Colors.getWidgetForeground());
            _gc.fillPolygon(points);
        }
        // The text area always ends before the sort room, so a title does not shift when the
        // sorting changes.
        right -= SORT_WIDTH;
        String name = _column.getName();
        int left = _bounds.x + H_MARGIN;
        // A title wider than the space is pinned to the left margin and clipped on the right; with
        // left 4, right 86 and text 40 wide, x is 25.
        int x = Math.max(left, left + (right - left - info.getWidth(name)) / 2);
        _gc.setFont(font);
        _gc.drawText(name, x, _bounds.y + (_bounds.height - info.getHeight()) / 2, SWT.DRAW_TRANSPARENT);
        _gc.setClipping(clipping);
    }

    @Override
    public Point getPreferredSize(BlockRow _row, BlockColumn _column)
    {
        Point size = FontInfo.get(getFont()).getExtent(_column.getName());
        // For example, a title 50 by 12 gives 68 by 16.
        size.x += 2 * H_MARGIN + SORT_WIDTH;
        size.y += 2 * V_MARGIN;
        return size;
    }

    @Override
    public String getToolTipText(BlockOutline _outline, BlockRow _row, BlockColumn _column)
    {
        return _column.getToolTip() != null ? _column.getToolTip() : _column.getName();
    }

    @Override
    public int compare(BlockColumn _column, BlockRow _one, BlockRow _two)
    {
        return 0;
    }
}
