/*
 * Keeps two stacks of before/after pairs with a size limit. Pushing adds to the undo stack and
 * clears the redo stack. Undo and redo move the top pair between the stacks and set the current
 * item to its old or new side. They then notify the registered listeners, which read it through
 * getCurrent().
 */
package com.belbelio.streamline.editortabs.timeline.undo;

import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;
import java.util.Vector;

// implements undo and redo functionality
public class UndoManager extends ViEventObject {
    /**
     * When a push makes 21 entries, the oldest entry is dropped, so at most 20 remain.
     */
    private static final int MAX_UNDO_SIZE = 20;
    private ArrayList<UndoCompoundItem> mUndoStack = new ArrayList<UndoCompoundItem>();
    private ArrayList<UndoCompoundItem> mRedoStack = new ArrayList<UndoCompoundItem>();

    private Vector<ViModifyListener> mModifyListeners = new Vector<ViModifyListener>();
    private UndoItem mCurrentItem;

    public UndoManager() {
        super("Undo/Redo");
    }

    public void addToUndoStack(UndoItem item, UndoItem item2) {
        mUndoStack.add(new UndoCompoundItem(item, item2));
        if (mUndoStack.size() > MAX_UNDO_SIZE)
            mUndoStack.remove(0);

        mRedoStack.clear();
    }

    public void undo() {
        // The bottom entry is never undone: with stack [A, B], undo moves B to redo and sets
        // current to B's old item, and with only [A] nothing happens.
        if (mUndoStack.size() > 1) {
            int topPos = mUndoStack.size() - 1;

            mCurrentItem = mUndoStack.get(topPos).getOldItem();

            mRedoStack.add(mUndoStack.get(topPos));
            mUndoStack.remove(topPos);

            notifyListeners();
        }

    }

    public void redo() {
        if (!mRedoStack.isEmpty()) {
            int topPos = mRedoStack.size() - 1;

            // Redo restores the new side of the pair most recently undone and puts that pair back
            // on the undo stack.
            mCurrentItem = mRedoStack.get(topPos).getNewItem();

            mUndoStack.add(mRedoStack.get(topPos));
            mRedoStack.remove(topPos);

            notifyListeners();
        }
    }

    public UndoItem getCurrent() {
        return mCurrentItem;
    }

    // register a modify listener
    public void registerListener(ViModifyListener modifyListener) {
        mModifyListeners.addElement(modifyListener);
    }

    // unregister a modify listener
    public void unregisterListener(ViModifyListener modifyListener) {
        mModifyListeners.removeElement(modifyListener);
    }

    /**
     * The current item is left as it was, and no listener is notified.
     */
    public void reset() {
        mUndoStack.clear();
        mRedoStack.clear();
    }

    /**
     * This drops the top pair without notifying listeners and without touching the redo stack.
     */
    public void popUndoStack() {
        if (mUndoStack.size() > 0)
            mUndoStack.remove(mUndoStack.size() - 1);
    }

    private void notifyListeners() {
        ViEvent event = new ViEvent(this);

        // propagate event to listeners
        for (ViModifyListener lis : mModifyListeners)
            lis.modified(event);
    }

    public UndoCompoundItem getTopUndoItem() {
        if (mUndoStack.size() > 0)
            return mUndoStack.get(mUndoStack.size() - 1);

        return null;
    }

    /**
     * This returns the live list, so changes by a caller affect the manager's history.
     */
    public ArrayList<UndoCompoundItem> getUndoItems() {
        return mUndoStack;
    }

}
