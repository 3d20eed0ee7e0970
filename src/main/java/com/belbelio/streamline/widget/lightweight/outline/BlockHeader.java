/*
 * Paints each visible column's header cell from left to right, shifted by the outline's horizontal
 * scroll, with a divider line after each one, and turns mouse input into column resizing or
 * sorting. A left press on a divider, when the outline allows resizing, creates a
 * BlockColumnResizeTracker held in mTracker. Drags and the release are passed to that tracker in
 * outline coordinates, and the tracker is dropped on release. A left click that is not on a
 * divider sets the sort. Until setOutline is called, the header paints only its bottom line and
 * ignores the mouse.
 */
package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The column titles above a {@link BlockOutline}, scrolled with it. A click on a title sorts by
 * that column (again to reverse it; with the command key, as a further criterion), and a drag
 * on a divider resizes the column.
 */
public class BlockHeader extends Block
{
    private BlockOutline mOutline;
    /**
     * Holds the resize tracker for the current press, or null when the press was not on a divider;
     * every press resets it.
     */
    private DragTracker mTracker;

    public BlockHeader()
    {
        setBackgroundColor(Colors.getWidgetBackground());
    }

    public void setOutline(BlockOutline _outline)
    {
        mOutline = _outline;
        repaint();
    }

    /**
     * @return how far the outline is scrolled to the left
     */
    private int getScrollOffset()
    {
        return mOutline != null ? mOutline.getViewPortBounds().x : 0;
    }

    @Override
    public Point getPreferredSize(int _widthHint, int _heightHint)
    {
        int height = 0;
        if (mOutline != null)
        {
            for (BlockColumn column : mOutline.getModel().getColumns())
            {
                if (column.isVisible())
                {
                    height = Math.max(height, column.getPreferredHeaderSize().y);
                }
            }
        }
        // The height is the tallest visible header cell plus 2 unless a height hint is given; for
        // example, cells 14 and 18 high give 20. A -1 width hint becomes 0.
        return new Point(Math.max(0, _widthHint), _heightHint != -1 ? _heightHint : height + 2);
    }

    @Override
    protected void paintSelf(GC _gc)
    {
        super.paintSelf(_gc);
        Rectangle area = getLocalBounds();
        int bottom = area.height - 1;
        if (mOutline != null)
        {
            // Starts left of the origin by the scroll offset, so the titles move with the scrolled
            // rows; the width is set for each column.
            Rectangle cell = new Rectangle(-getScrollOffset(), 0, 0, bottom);
            for (BlockColumn column : mOutline.getModel().getColumns())
            {
                if (column.isVisible())
                {
                    cell.width = mOutline.getColumnWidth(column);
                    column.drawHeaderCell(_gc, cell);
                    cell.x += cell.width;
                    _gc.setForeground(Colors.getDivider());
                    _gc.drawLine(cell.x, 0, cell.x, bottom);
                    // Steps past the divider pixel only when column lines are shown; otherwise the
                    // next column starts on the divider.
                    cell.x += mOutline.showColumnLines() ? 1 : 0;
                }
            }
        }
        _gc.setForeground(Colors.getDivider());
        _gc.drawLine(0, bottom, area.width, bottom);
    }

    @Override
    protected void mouseDown(Point _where, int _button, int _stateMask, int _count)
    {
        mTracker = null;
        if (mOutline == null || _button != 1)
        {
            return;
        }
        // Adds the scroll offset to get outline coordinates; for example, x 30 with a scroll of
        // 100 gives 130.
        int x = _where.x + getScrollOffset();
        int divider = mOutline.isColumnResizeAllowed() ? mOutline.overColumnDivider(x) : -1;
        if (divider != -1)
        {
            // The click count is passed on, so a double click gives the column its preferred width
            // at once.
            mTracker = new BlockColumnResizeTracker(mOutline, x, divider, _count);
        }
    }

    @Override
    protected void mouseDrag(Point _where, int _button, int _stateMask)
    {
        if (mTracker != null)
        {
            mTracker.mouseDrag(new Point(_where.x + getScrollOffset(), _where.y), _stateMask);
        }
    }

    @Override
    protected void mouseUp(Point _where, int _button, int _stateMask, int _count)
    {
        if (mTracker != null)
        {
            mTracker.mouseUp(new Point(_where.x + getScrollOffset(), _where.y), _button, _stateMask, _count);
            mTracker = null;
        }
    }

    @Override
    public boolean handleMouseUpWithoutDrag(Point _where, int _button, int _stateMask, int _count)
    {
        if (mOutline == null || _button != 1)
        {
            return false;
        }
        int x = _where.x + getScrollOffset();
        // A release on a divider is consumed without sorting, so ending a resize or a double click
        // never re-sorts.
        if (mOutline.overColumnDivider(x) != -1)
        {
            return true;
        }
        int index = mOutline.overColumnIndex(x);
        if (index < 0)
        {
            return false;
        }
        BlockColumn column = mOutline.getModel().getColumnAtIndex(index);
        // A column that is not yet sorting keeps its last direction; a column that is already
        // sorting flips it, for example from ascending to descending.
        boolean ascending = column.getSortSequence() == -1 ? column.isSortAscending() : !column.isSortAscending();
        // SWT.MOD1 adds the column as a further criterion instead of replacing the current sort.
        mOutline.setSort(column, ascending, (_stateMask & SWT.MOD1) != 0);
        repaint();
        return true;
    }

    @Override
    public String getToolTip(Point _where)
    {
        if (mOutline == null)
        {
            return null;
        }
        int index = mOutline.overColumnIndex(_where.x + getScrollOffset());
        if (index < 0)
        {
            return null;
        }
        BlockColumn column = mOutline.getModel().getColumnAtIndex(index);
        return column.getToolTip() != null ? column.getToolTip() : column.getName();
    }
}
