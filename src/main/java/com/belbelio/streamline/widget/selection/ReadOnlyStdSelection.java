package com.belbelio.streamline.widget.selection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A selection of indexes that cannot be changed through this type: a snapshot when made from
 * another selection. As a JFace selection its elements are the owner's objects at the selected
 * indexes.
 */
public class ReadOnlyStdSelection implements IStructuredSelection
{
    protected final IStdSelectionOwner mOwner;
    protected final BitSet mSelected = new BitSet();
    protected int mSize;

    protected ReadOnlyStdSelection(IStdSelectionOwner _owner)
    {
        mOwner = _owner;
    }

    /**
     * A snapshot of _selection's indexes.
     */
    public ReadOnlyStdSelection(ReadOnlyStdSelection _selection)
    {
        mOwner = _selection.mOwner;
        mSelected.or(_selection.mSelected);
        mSize = _selection.mSize;
    }

    public boolean isSelected(int _index)
    {
        return _index >= 0 && mSelected.get(_index);
    }

    public int firstSelectedIndex()
    {
        return nextSelectedIndex(0);
    }

    /**
     * @return the first selected index at or after _from, or -1
     */
    public int nextSelectedIndex(int _from)
    {
        int index = mSelected.nextSetBit(Math.max(0, _from));
        return index < mSize ? index : -1;
    }

    /** @return how many selected indexes lie before _index */
    public int getCountOfSelectedIndexesBefore(int _index)
    {
        return _index <= 0 ? 0 : mSelected.get(0, _index).cardinality();
    }

    /** @return how many selected indexes lie after _index */
    public int getCountOfSelectedIndexesAfter(int _index)
    {
        return mSelected.get(Math.max(0, _index + 1), Math.max(_index + 1, mSize)).cardinality();
    }

    @Override
    public boolean isEmpty()
    {
        return mSelected.isEmpty();
    }

    @Override
    public Object getFirstElement()
    {
        int index = mSelected.nextSetBit(0);
        return index < 0 || mOwner == null ? null : mOwner.getSelectableObjectAtIndex(index);
    }

    @Override
    public Iterator<Object> iterator()
    {
        return toList().iterator();
    }

    @Override
    public int size()
    {
        return mSelected.cardinality();
    }

    @Override
    public Object[] toArray()
    {
        return toList().toArray();
    }

    @Override
    public List<Object> toList()
    {
        List<Object> list = new ArrayList<Object>(size());
        if (mOwner != null)
        {
            for (int i = mSelected.nextSetBit(0); i >= 0; i = mSelected.nextSetBit(i + 1))
            {
                list.add(mOwner.getSelectableObjectAtIndex(i));
            }
        }
        return list;
    }
}
