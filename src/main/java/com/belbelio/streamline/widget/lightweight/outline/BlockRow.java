package com.belbelio.streamline.widget.lightweight.outline;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;

/**
 * One row of a {@link BlockOutline}. Rows form a tree through their children; an open row shows its children
 * below it in the owning {@link BlockOutlineModel}.
 */
public abstract class BlockRow
{
    private BlockOutlineModel mOwner;
    private BlockRow mParent;
    private List<BlockRow> mChildren;
    private boolean mOpen;

    /**
     * @return the model this row belongs to, or null before it is added to one
     */
    public BlockOutlineModel getOwner()
    {
        return mOwner;
    }

    void setOwner(BlockOutlineModel _owner)
    {
        mOwner = _owner;
        if (mChildren != null)
        {
            for (BlockRow child : mChildren)
            {
                child.setOwner(_owner);
            }
        }
    }

    public BlockRow getParent()
    {
        return mParent;
    }

    /**
     * @return 0 for a top-level row, 1 for its children, and so on
     */
    public int getDepth()
    {
        int depth = 0;
        for (BlockRow parent = mParent; parent != null; parent = parent.mParent)
        {
            depth++;
        }
        return depth;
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
    public List<BlockRow> getChildren()
    {
        return mChildren;
    }

    public int getChildCount()
    {
        return mChildren == null ? 0 : mChildren.size();
    }

    public BlockRow getChild(int _index)
    {
        return mChildren == null || _index < 0 || _index >= mChildren.size() ? null : mChildren.get(_index);
    }

    /**
     * Appends a child. It is not shown in the model until this row opens, or until it is added to
     * the model explicitly.
     */
    public void addChild(BlockRow _child)
    {
        if (mChildren == null)
        {
            mChildren = new ArrayList<>();
        }
        _child.mParent = this;
        _child.setOwner(mOwner);
        mChildren.add(_child);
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
        for (BlockRow parent = mParent; parent != null; parent = parent.mParent)
        {
            parent.setOpen(true);
        }
    }

    /**
     * @return true when _row is a strict ancestor of this row
     */
    public boolean isDescendentOf(BlockRow _row)
    {
        for (BlockRow parent = mParent; parent != null; parent = parent.mParent)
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
    public int getPreferredHeight(BlockOutline _outline, List<BlockColumn> _columns)
    {
        int height = 0;
        for (BlockColumn column : _columns)
        {
            if (column.isVisible())
            {
                Point size = column.getRowCell(this).getPreferredSize(this, column);
                height = Math.max(height, size.y);
            }
        }
        return height;
    }

    public abstract String getDataAsText(BlockColumn _column);
}
