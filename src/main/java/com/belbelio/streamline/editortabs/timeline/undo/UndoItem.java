/*
 * Tags a snapshot object with an UndoType, which tells UndoController how to cast and apply it.
 */
package com.belbelio.streamline.editortabs.timeline.undo;

public class UndoItem {
    private UndoType mType;
    private Object mObject;

    public UndoItem(UndoType type, Object object) {
        this.mType = type;
        this.mObject = object;
    }

    public UndoType getType() {
        return mType;
    }

    public Object getObject() {
        return mObject;
    }
}
