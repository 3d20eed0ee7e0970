package com.belbelio.streamline.widget.lightweight.outline;

import com.belbelio.streamline.gcwrapper.GC;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * One column of a {@link BlockOutline}: its identity, title, cells, width, visibility and sort
 * criteria.
 */
public class BlockColumn
{
    /** The widest a column sizes itself unless told otherwise. */
    public static final int DEFAULT_MAX_WIDTH = 400;
    /** At most this many rows are measured when a column works out its preferred width. */
    private static final int MAX_ROWS_MEASURED = 1000;

    private final int mID;
    private final String mName;
    private final String mToolTip;
    private IBlockCell mRowCell;
    private final BlockHeaderCell mHeaderCell = new BlockHeaderCell();
    private boolean mVisible = true;
    private boolean mPrimary;
    private int mWidth = -1;
    private int mPreferredWidth = -1;
    private int mDefaultPreferredWidth = -1;
    private int mMaxWidth = DEFAULT_MAX_WIDTH;
    private int mSortSequence = -1;
    private boolean mSortAscending = true;

    /**
     * @param _id the column's identity, kept in saved configurations
     * @param _name the title
     * @param _toolTip the header's tool tip, or null
     * @param _rowCell the cell that draws this column in every row
     */
    public BlockColumn(int _id, String _name, String _toolTip, IBlockCell _rowCell)
    {
        mID = _id;
        mName = _name == null ? "" : _name; //$NON-NLS-1$
        mToolTip = _toolTip;
        mRowCell = _rowCell;
    }

    public int getID()
    {
        return mID;
    }

    public String getName()
    {
        return mName;
    }

    public String getToolTip()
    {
        return mToolTip;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public void setVisible(boolean _visible)
    {
        mVisible = _visible;
    }

    /**
     * @return true for the column that carries the hierarchy indent and disclosure controls
     */
    public boolean isPrimary()
    {
        return mPrimary;
    }

    public void setPrimary(boolean _primary)
    {
        mPrimary = _primary;
    }

    public IBlockCell getRowCell(BlockRow _row)
    {
        return mRowCell;
    }

    public void drawRowCell(GC _gc, Rectangle _bounds, BlockRow _row, boolean _selected, boolean _active)
    {
        getRowCell(_row).drawCell(_gc, _bounds, _row, this, _selected, _active);
    }

    public void drawHeaderCell(GC _gc, Rectangle _bounds)
    {
        mHeaderCell.drawCell(_gc, _bounds, null, this, false, false);
    }

    public Point getPreferredHeaderSize()
    {
        return mHeaderCell.getPreferredSize(null, this);
    }

    /**
     * @return the current width, or -1 before the column was sized
     */
    public int getWidth()
    {
        return mWidth;
    }

    /**
     * Sets the width and has the outline's header drawn again.
     */
    public void setWidth(BlockOutline _outline, int _width)
    {
        mWidth = _width;
        if (_outline != null && _outline.getHeader() != null)
        {
            _outline.getHeader().repaint();
        }
    }

    /**
     * @return the width set by the user or a configuration; else the default preferred width;
     *         else the widest of the header and the measured cells, at most the maximum width
     */
    public int getPreferredWidth(BlockOutline _outline)
    {
        if (mPreferredWidth != -1)
        {
            return mPreferredWidth;
        }
        if (mDefaultPreferredWidth != -1)
        {
            return mDefaultPreferredWidth;
        }
        int width = getPreferredHeaderSize().x;
        BlockOutlineModel model = _outline.getModel();
        int count = Math.min(model.getRowCount(), MAX_ROWS_MEASURED);
        for (int i = 0; i < count; i++)
        {
            BlockRow row = model.getRowAtIndex(i);
            width = Math.max(width, getRowCell(row).getPreferredSize(row, this).x + model.getIndentWidth(row, this));
        }
        return Math.min(width, mMaxWidth);
    }

    public void setPreferredWidth(int _width)
    {
        mPreferredWidth = _width;
    }

    public int getDefaultPreferredWidth()
    {
        return mDefaultPreferredWidth;
    }

    /**
     * @return the column's place among the sorting columns, 0 first, or -1 when it does not sort
     */
    public int getSortSequence()
    {
        return mSortSequence;
    }

    public boolean isSortAscending()
    {
        return mSortAscending;
    }

    public void setSortCriteria(int _sequence, boolean _ascending)
    {
        mSortSequence = _sequence;
        mSortAscending = _ascending;
    }
}
