package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.gcwrapper.GC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * One column of an outline: its identity, title, cells, width, visibility and sort criteria.
 *
 * @param <C> the concrete column type
 */
public abstract class Column<C extends Column<C>>
{
    /** The widest a column sizes itself unless told otherwise. */
    public static final int DEFAULT_MAX_WIDTH = 400;
    /** At most this many rows are measured when a column works out its preferred width. */
    private static final int MAX_ROWS_MEASURED = 1000;

    private final int mID;
    private final String mName;
    private final String mToolTip;
    private ICell<C> mRowCell;
    private final HeaderCell<C> mHeaderCell;
    private OutlineModel<C> mOwner;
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
     * @param _name the title; a line break makes a two-line header
     * @param _toolTip the header's tool tip, or null
     * @param _rowCell the cell that draws this column in every row
     */
    protected Column(int _id, String _name, String _toolTip, ICell<C> _rowCell)
    {
        mID = _id;
        mName = _name == null ? "" : _name; //$NON-NLS-1$
        mToolTip = _toolTip;
        mRowCell = _rowCell;
        mHeaderCell = new HeaderCell<>(self());
    }

    @SuppressWarnings("unchecked")
    private C self()
    {
        return (C) this;
    }

    public int getID()
    {
        return mID;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * @return the title on one line
     */
    public String getSanitizedName()
    {
        return mName.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getToolTip()
    {
        return mToolTip;
    }

    /**
     * @return the header's tool tip, as {@link #getToolTip()}
     */
    public String getToolTipText()
    {
        return getToolTip();
    }

    /**
     * @return the model the column was added to, or null
     */
    protected OutlineModel<C> getOwner()
    {
        return mOwner;
    }

    void setOwner(OutlineModel<C> _owner)
    {
        mOwner = _owner;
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

    // Hierarchy of columns; a plain column stands alone.

    public boolean isHiddenFromUi()
    {
        return false;
    }

    public boolean isHiddenFromExport()
    {
        return false;
    }

    /**
     * @return true when this column shows a part of its hierarchical parent's value
     */
    public boolean isComponentOfParent()
    {
        return false;
    }

    public C getHierarchicalParentColumn()
    {
        return null;
    }

    public List<C> getHierarchicalChildColumns()
    {
        return Collections.emptyList();
    }

    /**
     * @return the columns that show a part of this column's value, and so need it exported with them
     */
    public List<C> getRequredByColumns()
    {
        List<C> columns = new ArrayList<>();
        for (C child : getHierarchicalChildColumns())
        {
            if (child.isComponentOfParent())
            {
                columns.add(child);
            }
        }
        return columns;
    }

    public ColumnStructureProperties getColumnStructureProperties()
    {
        return null;
    }

    // Cells

    public ICell<C> getRowCell(Row<C> _row)
    {
        return mRowCell;
    }

    public void setRowCell(ICell<C> _cell)
    {
        mRowCell = _cell;
    }

    public HeaderCell<C> getHeaderCell()
    {
        return mHeaderCell;
    }

    public void drawRowCell(GC _gc, Rectangle _bounds, Row<C> _row, boolean _selected, boolean _active)
    {
        getRowCell(_row).drawCell(_gc, _bounds, _row, self(), _selected, _active);
    }

    public void drawHeaderCell(GC _gc, Rectangle _bounds)
    {
        mHeaderCell.drawCell(_gc, _bounds, null, self(), false, false);
    }

    public Point getPreferredHeaderSize()
    {
        return mHeaderCell.getPreferredSize(null, self());
    }

    // Widths

    /**
     * @return the current width, or -1 before the column was sized
     */
    public int getWidth()
    {
        return mWidth;
    }

    public void setWidth(int _width)
    {
        mWidth = _width;
    }

    /**
     * @return the width set by the user or a configuration; else the default preferred width;
     *         else the widest of the header and the measured cells, at most the maximum width
     */
    public int getPreferredWidth(Outline<C> _outline)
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
        OutlineModel<C> model = _outline != null ? _outline.getModel() : mOwner;
        if (model != null)
        {
            int count = Math.min(model.getRowCount(), MAX_ROWS_MEASURED);
            for (int i = 0; i < count; i++)
            {
                Row<C> row = model.getRowAtIndex(i);
                width = Math.max(width, getRowCell(row).getPreferredSize(row, self()).x + model.getIndentWidth(row, self()));
            }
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

    public void setDefaultPreferredWidth(int _width)
    {
        mDefaultPreferredWidth = _width;
    }

    /**
     * @return the widest the column sizes itself; Integer.MAX_VALUE for no limit
     */
    public int getMaxWidth()
    {
        return mMaxWidth;
    }

    public void setMaxWidth(int _width)
    {
        mMaxWidth = _width;
    }

    public void setNoMaxWidth()
    {
        mMaxWidth = Integer.MAX_VALUE;
    }

    // Sorting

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

    @Override
    public String toString()
    {
        return getSanitizedName();
    }
}
