package com.belbelio.streamline.widget.selection;

import java.util.BitSet;

/**
 * A selection of indexes 0 .. size - 1 in a list, with an anchor for extending by Shift and a
 * caret that keyboard moves start from. Each change is reported to the owner unless notification
 * is switched off. It is a JFace selection too, whose elements are the owner's objects.
 */
public class StdSelection extends ReadOnlyStdSelection
{
    private int mAnchor = -1;
    private int mCaret = -1;
    private boolean mNotify = true;

    public StdSelection(IStdSelectionOwner _owner)
    {
        super(_owner);
    }

    /**
     * A copy of another selection, with the same owner, indexes, anchor, caret and notification
     * setting.
     */
    public StdSelection(StdSelection _other)
    {
        super(_other);
        mAnchor = _other.mAnchor;
        mCaret = _other.mCaret;
        mNotify = _other.mNotify;
    }

    /**
     * Sets the number of selectable indexes; selected indexes past the end are dropped.
     */
    public void setSize(int _size)
    {
        mSize = Math.max(0, _size);
        if (mSelected.length() > mSize)
        {
            apply(clip(mSelected));
        }
        if (mAnchor >= mSize)
        {
            mAnchor = mSize - 1;
        }
        if (mCaret >= mSize)
        {
            mCaret = mSize - 1;
        }
    }

    public boolean canNotify()
    {
        return mNotify;
    }

    public void setNotify(boolean _notify)
    {
        mNotify = _notify;
    }

    /** Selects every index. */
    public void select()
    {
        BitSet bits = new BitSet();
        bits.set(0, mSize);
        apply(bits);
    }

    /**
     * Selects _index, adding to the selection when _add is set, else replacing it. The index
     * becomes the anchor and the caret. An index of -1 with _add clear empties the selection.
     */
    public void select(int _index, boolean _add)
    {
        BitSet bits = _add ? (BitSet) mSelected.clone() : new BitSet();
        if (_index >= 0 && _index < mSize)
        {
            bits.set(_index);
            mAnchor = _index;
            mCaret = _index;
        }
        apply(bits);
    }

    /**
     * Takes the indexes of another selection, and its anchor and caret when it has them.
     */
    public void select(ReadOnlyStdSelection _other)
    {
        BitSet bits = clip(_other.mSelected);
        if (_other instanceof StdSelection)
        {
            mAnchor = ((StdSelection) _other).mAnchor;
            mCaret = ((StdSelection) _other).mCaret;
        }
        else
        {
            mCaret = bits.isEmpty() ? -1 : bits.length() - 1;
            mAnchor = bits.isEmpty() ? -1 : bits.nextSetBit(0);
        }
        apply(bits);
    }

    /** Empties the selection. */
    public void deselect()
    {
        apply(new BitSet());
    }

    public void deselect(int _index)
    {
        BitSet bits = (BitSet) mSelected.clone();
        if (_index >= 0)
        {
            bits.clear(_index);
        }
        apply(bits);
    }

    /**
     * Selects for a mouse press on _index. Bit 1 of _method extends from the anchor (Shift), bit 2
     * toggles the index (the command key); both together add the range to the selection. A plain
     * press on an index that is already part of a larger selection changes nothing yet and
     * returns that index, so a drag can carry the whole selection; the caller selects it alone at
     * mouse up.
     *
     * @return the index to select at mouse up, or -1
     */
    public int selectByMouse(int _index, int _method)
    {
        boolean extend = (_method & 1) != 0;
        boolean toggle = (_method & 2) != 0;
        if (_index < 0 || _index >= mSize)
        {
            if (!extend && !toggle)
            {
                deselect();
            }
            return -1;
        }
        if (extend && mAnchor >= 0)
        {
            BitSet bits = toggle ? (BitSet) mSelected.clone() : new BitSet();
            bits.set(Math.min(mAnchor, _index), Math.max(mAnchor, _index) + 1);
            mCaret = _index;
            apply(bits);
            return -1;
        }
        if (toggle)
        {
            BitSet bits = (BitSet) mSelected.clone();
            bits.flip(_index);
            mAnchor = _index;
            mCaret = _index;
            apply(bits);
            return -1;
        }
        if (mSelected.get(_index) && mSelected.cardinality() > 1)
        {
            mAnchor = _index;
            mCaret = _index;
            return _index;
        }
        select(_index, false);
        return -1;
    }

    /**
     * Moves the caret up one index, extending from the anchor when _extend is set.
     *
     * @param _wrap from the first index, go to the last
     * @return the new caret index
     */
    public int selectUp(boolean _extend, boolean _wrap)
    {
        int from = caret(true);
        int to = from - 1;
        if (to < 0)
        {
            to = _wrap ? mSize - 1 : 0;
        }
        return moveTo(to, _extend);
    }

    /**
     * Moves the caret down one index, extending from the anchor when _extend is set.
     *
     * @param _wrap from the last index, go to the first
     * @return the new caret index
     */
    public int selectDown(boolean _extend, boolean _wrap)
    {
        int from = caret(false);
        int to = from + 1;
        if (to >= mSize)
        {
            to = _wrap ? 0 : mSize - 1;
        }
        return moveTo(to, _extend);
    }

    public int selectToPageUp(int _pageSize, boolean _extend)
    {
        return moveTo(Math.max(0, caret(true) - _pageSize), _extend);
    }

    public int selectToPageDown(int _pageSize, boolean _extend)
    {
        return moveTo(Math.min(mSize - 1, caret(false) + _pageSize), _extend);
    }

    public int selectToHome(boolean _extend)
    {
        return moveTo(0, _extend);
    }

    public int selectToEnd(boolean _extend)
    {
        return moveTo(mSize - 1, _extend);
    }

    /** The caret, or with none the first (_up clear) or last (_up set) selected index. */
    private int caret(boolean _up)
    {
        if (mCaret >= 0 && mCaret < mSize)
        {
            return mCaret;
        }
        if (mSelected.isEmpty())
        {
            return _up ? mSize : -1;
        }
        return _up ? mSelected.nextSetBit(0) : mSelected.length() - 1;
    }

    private int moveTo(int _index, boolean _extend)
    {
        if (mSize == 0 || _index < 0)
        {
            return -1;
        }
        if (_extend && mAnchor >= 0 && mAnchor < mSize)
        {
            BitSet bits = new BitSet();
            bits.set(Math.min(mAnchor, _index), Math.max(mAnchor, _index) + 1);
            mCaret = _index;
            apply(bits);
        }
        else
        {
            select(_index, false);
        }
        return _index;
    }

    private BitSet clip(BitSet _bits)
    {
        BitSet bits = (BitSet) _bits.clone();
        if (bits.length() > mSize)
        {
            bits.clear(mSize, bits.length());
        }
        return bits;
    }

    /** Replaces the selected indexes, telling the owner when they change. */
    private void apply(BitSet _bits)
    {
        if (_bits.equals(mSelected))
        {
            return;
        }
        boolean notify = mNotify && mOwner != null;
        if (notify)
        {
            mOwner.selectionAboutToChange();
        }
        mSelected.clear();
        mSelected.or(_bits);
        if (notify)
        {
            mOwner.selectionDidChange();
        }
    }
}
