/*
 * Pairs the state before a change with the state after it; UndoManager returns the old item on
 * undo and the new item on redo.
 */
package com.belbelio.streamline.editortabs.timeline.undo;

public class UndoCompoundItem {
    private UndoItem mOldItem;
    private UndoItem mNewItem;

    public UndoCompoundItem(UndoItem oldItem, UndoItem newItem) {
        setOldItem(oldItem);
        setNewItem(newItem);
    }

    public UndoItem getOldItem() {
        return mOldItem;
    }

    public void setOldItem(UndoItem oldItem) {
        mOldItem = oldItem;
    }

    public UndoItem getNewItem() {
        return mNewItem;
    }

    public void setNewItem(UndoItem newItem) {
        mNewItem = newItem;
    }
}
