package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws a column's title in the header, with the sort direction and, for a column with
 * hierarchical children, a control that shows or hides them.
 *
 * @param <C> the column type
 */
public class HeaderCell<C extends Column<C>> implements ICell<C>
{
    private static final int H_MARGIN = 4;
    private static final int V_MARGIN = 2;
    /** Room on the right for the sort marker. */
    private static final int SORT_WIDTH = 10;
    /** Room on the right for the expander; the header's hot spot ends 4 pixels before the edge. */
    private static final int EXPANDER_WIDTH = 16;

    private final C mColumn;
    private boolean mAllowSort = true;
    private Boolean mExpandable;

    public HeaderCell(C _column)
    {
        mColumn = _column;
    }

    public boolean isSortAllowed()
    {
        return mAllowSort;
    }

    public void setAllowSort(boolean _allowSort)
    {
        mAllowSort = _allowSort;
    }

    /**
     * @return whether the header offers to show or hide the column's hierarchical children; by
     *         default when it has any
     */
    public boolean isExpandable()
    {
        if (mExpandable == null)
        {
            return !mColumn.getHierarchicalChildColumns().isEmpty();
        }
        return mExpandable.booleanValue();
    }

    public void setExpandable(boolean _expandable)
    {
        mExpandable = Boolean.valueOf(_expandable);
    }

    /**
     * @return TRUE when all of the column's hierarchical children are visible, FALSE when none is,
     *         MAYBE otherwise
     */
    public Ternary isExpanded()
    {
        List<C> children = mColumn.getHierarchicalChildColumns();
        int visible = 0;
        for (C child : children)
        {
            if (child.isVisible())
            {
                visible++;
            }
        }
        if (visible == 0)
        {
            return Ternary.FALSE;
        }
        return visible == children.size() ? Ternary.TRUE : Ternary.MAYBE;
    }

    private static Font getFont()
    {
        return Fonts.getSmall();
    }

    @Override
    public void drawCell(GC _gc, Rectangle _bounds, Row<C> _row, C _column, boolean _selected, boolean _active)
    {
        boolean expandable = isExpandable();
        Font font = getFont();
        FontInfo info = FontInfo.get(font);
        int right = _bounds.x + _bounds.width - H_MARGIN;
        Rectangle clipping = _gc.getClipping();
        _gc.setClipping(clipping.intersection(_bounds));
        _gc.setFont(font);
        _gc.setForeground(Colors.getWidgetForeground());

        if (expandable)
        {
            right = _bounds.x + _bounds.width - EXPANDER_WIDTH;
            int size = 6;
            int x = right + (12 - size) / 2;
            int y = _bounds.y + (_bounds.height - size) / 2;
            // A right-pointing triangle offers to show the children, a left-pointing one to hide.
            int[] points = isExpanded() == Ternary.FALSE
                    ? new int[] { x, y, x + size, y + size / 2, x, y + size }
                    : new int[] { x + size, y, x, y + size / 2, x + size, y + size };
            _gc.setBackground(Colors.getWidgetForeground());
            _gc.fillPolygon(points);
        }

        if (_column.getSortSequence() == 0)
        {
            int x = right - SORT_WIDTH + 2;
            int y = _bounds.y + (_bounds.height - 4) / 2;
            int[] points = _column.isSortAscending() ? new int[] { x, y + 4, x + 7, y + 4, x + 3, y }
                    : new int[] { x, y, x + 7, y, x + 3, y + 4 };
            _gc.setBackground(Colors.getWidgetForeground());
            _gc.fillPolygon(points);
            right -= SORT_WIDTH;
        }
        else if (_column.getSortSequence() > 0)
        {
            right -= SORT_WIDTH;
        }

        // Each line is centred in the space left of the markers.
        int lineHeight = info.getHeight();
        String name = _column.getName();
        int lines = Math.max(1, new StringTokenizer(name, "\n").countTokens()); //$NON-NLS-1$
        int y = _bounds.y + Math.max(0, (_bounds.height - lines * lineHeight) / 2);
        int left = _bounds.x + H_MARGIN;
        for (StringTokenizer tokenizer = new StringTokenizer(name, "\n"); tokenizer.hasMoreTokens();) //$NON-NLS-1$
        {
            String line = tokenizer.nextToken();
            int width = info.getWidth(line);
            int x = Math.max(left, left + (right - left - width) / 2);
            _gc.drawText(line, x, y, SWT.DRAW_TRANSPARENT);
            y += lineHeight;
        }
        _gc.setClipping(clipping);
    }

    @Override
    public Point getPreferredSize(Row<C> _row, C _column)
    {
        Point size = FontInfo.get(getFont()).getExtent(_column.getName());
        size.x += 2 * H_MARGIN + SORT_WIDTH + (isExpandable() ? EXPANDER_WIDTH : 0);
        size.y += 2 * V_MARGIN;
        return size;
    }

    @Override
    public String getToolTipText(Outline<C> _outline, Point _where, Row<C> _row, C _column)
    {
        String tip = _column.getToolTip();
        return tip != null ? tip : _column.getSanitizedName();
    }

    @Override
    public int compare(C _column, Row<C> _one, Row<C> _two)
    {
        return 0;
    }
}
