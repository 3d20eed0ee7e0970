package com.belbelio.streamline.widget.outline;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;

/**
 * One row of an outline. Rows form a tree through their children; an open row shows its children
 * below it in the owning {@link OutlineModel}.
 *
 * @param <C> the column type
 */
public abstract class Row<C extends Column<C>>
{
    private OutlineModel<C> mOwner;
    private Row<C> mParent;
    private List<Row<C>> mChildren;
    private boolean mOpen;

    /**
     * @return the model this row belongs to, or null before it is added to one
     */
    public OutlineModel<C> getOwner()
    {
        return mOwner;
    }

    void setOwner(OutlineModel<C> _owner)
    {
        mOwner = _owner;
        if (mChildren != null)
        {
            for (Row<C> child : mChildren)
            {
                child.setOwner(_owner);
            }
        }
    }

    public Row<C> getParent()
    {
        return mParent;
    }

    /**
     * @return 0 for a top-level row, 1 for its children, and so on
     */
    public int getDepth()
    {
        int depth = 0;
        for (Row<C> parent = mParent; parent != null; parent = parent.mParent)
        {
            depth++;
        }
        return depth;
    }

    /**
     * @return the rows from the top-level ancestor down to this row
     */
    @SuppressWarnings("unchecked")
    public Row<C>[] getPath()
    {
        Row<C>[] path = new Row[getDepth() + 1];
        Row<C> row = this;
        for (int i = path.length - 1; i >= 0; i--)
        {
            path[i] = row;
            row = row.mParent;
        }
        return path;
    }

    /**
     * @return true when this row may hold children, so it gets a disclosure control; by default
     *         when it has any
     */
    public boolean canHaveChildren()
    {
        return hasChildren();
    }

    public boolean hasChildren()
    {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * @return the children, or null when the row has none
     */
    public List<Row<C>> getChildren()
    {
        return mChildren;
    }

    public int getChildCount()
    {
        return mChildren == null ? 0 : mChildren.size();
    }

    public Row<C> getChild(int _index)
    {
        return mChildren == null || _index < 0 || _index >= mChildren.size() ? null : mChildren.get(_index);
    }

    /**
     * Appends a child. It is not shown in the model until this row opens, or until it is added to
     * the model explicitly.
     */
    public void addChild(Row<C> _child)
    {
        if (mChildren == null)
        {
            mChildren = new ArrayList<>();
        }
        _child.mParent = this;
        _child.setOwner(mOwner);
        mChildren.add(_child);
    }

    /**
     * Takes a child away from this row.
     */
    public void removeChild(Row<C> _child)
    {
        if (mChildren != null && mChildren.remove(_child))
        {
            _child.mParent = null;
        }
    }

    public boolean isOpen()
    {
        return mOpen;
    }

    /**
     * Opens or closes the row; the owning model shows or hides its descendants.
     */
    public void setOpen(boolean _open)
    {
        if (mOpen != _open)
        {
            mOpen = _open;
            if (mOwner != null)
            {
                mOwner.rowOpenStateChanged(this);
            }
        }
    }

    /**
     * Opens every ancestor, so this row is shown.
     */
    public void disclose()
    {
        for (Row<C> parent = mParent; parent != null; parent = parent.mParent)
        {
            parent.setOpen(true);
        }
    }

    /**
     * @return true when _row is a strict ancestor of this row
     */
    public boolean isDescendentOf(Row<C> _row)
    {
        for (Row<C> parent = mParent; parent != null; parent = parent.mParent)
        {
            if (parent == _row)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the background for this row, or null for the outline's default
     */
    public Color getBackgroundColor(Device _device, boolean _selected, boolean _active)
    {
        return null;
    }

    /**
     * @return the tallest preferred cell height of the visible columns
     */
    public int getPreferredHeight(List<C> _columns)
    {
        int height = 0;
        for (C column : _columns)
        {
            if (column.isVisible())
            {
                Point size = column.getRowCell(this).getPreferredSize(this, column);
                height = Math.max(height, size.y);
            }
        }
        return height;
    }

    public abstract String getDataAsText(C _column);

    public abstract long getDataAsLong(C _column);

    public abstract double getDataAsDouble(C _column);

    /**
     * Stores a value edited in _column.
     */
    public abstract void setData(C _column, Object _data);
}
