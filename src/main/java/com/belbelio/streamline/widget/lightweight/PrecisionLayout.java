/*
 * Each call builds a fresh Grid from the visible children: column widths, row heights, their
 * minimums and which columns and rows grab. Preferred and minimum sizes just sum these, while
 * layout first spreads the target's surplus or shortage over grabbing columns and rows with
 * distribute, then places children cell by cell. Nothing is cached, so changes to children or the
 * column count take effect on the next call.
 */
package com.belbelio.streamline.widget.lightweight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

/**
 * Places children in a grid with a fixed number of columns, filled row by row. Each column is as
 * wide as its widest child and each row as tall as its tallest; spare space goes in equal parts
 * to the columns and rows with a grabbing child, and a shortage is taken from them down to their
 * minimums. Children without {@link PrecisionLayoutData} take their preferred size.
 */
public class PrecisionLayout implements IBlockLayout
{
    private int mColumns = 1;

    public PrecisionLayout setColumns(int _columns)
    {
        mColumns = Math.max(1, _columns);
        return this;
    }

    private static PrecisionLayoutData dataOf(Block _child)
    {
        Object data = _child.getLayoutData();
        // Children without PrecisionLayoutData get default data: no hints, no fill, no grab.
        return data instanceof PrecisionLayoutData ? (PrecisionLayoutData) data : new PrecisionLayoutData();
    }

    private static List<Block> visibleChildren(Block _target)
    {
        List<Block> children = new ArrayList<>();
        for (Block child : _target.getChildren())
        {
            if (child.isVisible())
            {
                children.add(child);
            }
        }
        return children;
    }

    private static Point preferredOf(Block _child)
    {
        PrecisionLayoutData data = dataOf(_child);
        // Hints go to the child and then override whatever size it returns in that direction.
        Point size = _child.getPreferredSize(data.getWidthHint(), data.getHeightHint());
        if (data.getWidthHint() != -1)
        {
            size.x = data.getWidthHint();
        }
        if (data.getHeightHint() != -1)
        {
            size.y = data.getHeightHint();
        }
        return size;
    }

    private static Point minimumOf(Block _child)
    {
        PrecisionLayoutData data = dataOf(_child);
        Point preferred = preferredOf(_child);
        // A minimum never exceeds the preferred size; with no minimum set, the preferred size is
        // the minimum.
        return new Point(data.getMinimumWidth() != -1 ? Math.min(data.getMinimumWidth(), preferred.x) : preferred.x,
                data.getMinimumHeight() != -1 ? Math.min(data.getMinimumHeight(), preferred.y) : preferred.y);
    }

    /**
     * The grid's column widths and row heights, from preferred or minimum sizes, and which grab.
     */
    private final class Grid
    {
        final List<Block> mChildren;
        final int mRows;
        /**
         * Sized from mColumns when the Grid is built, so the column count is read per computation.
         */
        final int[] mWidths = new int[mColumns];
        final int[] mMinWidths = new int[mColumns];
        final boolean[] mGrabColumns = new boolean[mColumns];
        final int[] mHeights;
        final int[] mMinHeights;
        final boolean[] mGrabRows;

        Grid(Block _target)
        {
            mChildren = visibleChildren(_target);
            // Rounds up: 5 children in 2 columns make 3 rows.
            mRows = (mChildren.size() + mColumns - 1) / mColumns;
            mHeights = new int[mRows];
            mMinHeights = new int[mRows];
            mGrabRows = new boolean[mRows];
            for (int i = 0; i < mChildren.size(); i++)
            {
                Block child = mChildren.get(i);
                int column = i % mColumns;
                int row = i / mColumns;
                Point preferred = preferredOf(child);
                Point minimum = minimumOf(child);
                PrecisionLayoutData data = dataOf(child);
                mWidths[column] = Math.max(mWidths[column], preferred.x);
                mMinWidths[column] = Math.max(mMinWidths[column], minimum.x);
                mHeights[row] = Math.max(mHeights[row], preferred.y);
                mMinHeights[row] = Math.max(mMinHeights[row], minimum.y);
                // One grabbing child is enough to make its whole column grab.
                mGrabColumns[column] |= data.isGrabHorizontal();
                mGrabRows[row] |= data.isGrabVertical();
            }
        }
    }

    private static int sum(int[] _values)
    {
        int total = 0;
        for (int value : _values)
        {
            total += value;
        }
        return total;
    }

    /**
     * Spreads _available - sum(_sizes) over the grabbing entries, never below their minimums.
     */
    private static void distribute(int[] _sizes, int[] _minimums, boolean[] _grab, int _available)
    {
        // Positive extra is surplus to hand out, negative is a shortage to take back.
        int extra = _available - sum(_sizes);
        List<Integer> grabbing = new ArrayList<>();
        for (int i = 0; i < _grab.length; i++)
        {
            if (_grab[i])
            {
                grabbing.add(Integer.valueOf(i));
            }
        }
        // Shrinking stops at an entry's minimum, so repeat over the entries that can still give.
        while (extra != 0 && !grabbing.isEmpty())
        {
            // Splits extra evenly and gives the remainder one unit at a time to the first entries:
            // 10 over 3 gives 4, 3, 3; -10 gives -4, -3, -3.
            int share = extra / grabbing.size();
            int remainder = extra % grabbing.size();
            List<Integer> next = new ArrayList<>();
            int used = 0;
            for (int k = 0; k < grabbing.size(); k++)
            {
                int i = grabbing.get(k).intValue();
                int change = share + (k < Math.abs(remainder) ? Integer.signum(remainder) : 0);
                int size = Math.max(_minimums[i], _sizes[i] + change);
                used += size - _sizes[i];
                _sizes[i] = size;
                // Only entries still above their minimum can give more in the next pass.
                if (extra < 0 && size > _minimums[i])
                {
                    next.add(Integer.valueOf(i));
                }
            }
            // Growth is never clamped, so one pass settles it; used == 0 means no grabbing entry
            // can shrink further, which ends the loop.
            if (extra > 0 || used == 0)
            {
                break;
            }
            // Carries on with what is still short: sizes 50 and 50 with minimums 48 and 20 and
            // extra -10 first become 48 and 45, leaving -3, which the next pass takes from the
            // second entry, ending at 42.
            extra -= used;
            grabbing = next;
        }
    }

    @Override
    public Point getPreferredSize(Block _target, int _widthHint, int _heightHint)
    {
        Grid grid = new Grid(_target);
        // A hint replaces the computed total for its direction.
        return new Point(_widthHint != -1 ? _widthHint : sum(grid.mWidths),
                _heightHint != -1 ? _heightHint : sum(grid.mHeights));
    }

    @Override
    public Point getMinimumSize(Block _target, int _widthHint, int _heightHint)
    {
        Grid grid = new Grid(_target);
        return new Point(_widthHint != -1 ? _widthHint : sum(grid.mMinWidths),
                _heightHint != -1 ? _heightHint : sum(grid.mMinHeights));
    }

    @Override
    public void layout(Block _target)
    {
        Grid grid = new Grid(_target);
        // With no grabbing column the widths stay as computed whatever the target's width.
        distribute(grid.mWidths, grid.mMinWidths, grid.mGrabColumns, _target.getWidth());
        distribute(grid.mHeights, grid.mMinHeights, grid.mGrabRows, _target.getHeight());
        int y = 0;
        for (int row = 0; row < grid.mRows; row++)
        {
            int x = 0;
            for (int column = 0; column < mColumns; column++)
            {
                int index = row * mColumns + column;
                // A short last row ends early.
                if (index >= grid.mChildren.size())
                {
                    break;
                }
                Block child = grid.mChildren.get(index);
                PrecisionLayoutData data = dataOf(child);
                Point preferred = preferredOf(child);
                // Without fill a child keeps its preferred size, capped by the cell, at the cell's
                // top left.
                int width = data.isFillHorizontal() ? grid.mWidths[column] : Math.min(preferred.x, grid.mWidths[column]);
                int height = data.isFillVertical() ? grid.mHeights[row] : Math.min(preferred.y, grid.mHeights[row]);
                child.setBounds(x, y, width, height);
                // Advances by the column width, not the child's, so columns line up across rows.
                x += grid.mWidths[column];
            }
            y += grid.mHeights[row];
        }
    }
}
