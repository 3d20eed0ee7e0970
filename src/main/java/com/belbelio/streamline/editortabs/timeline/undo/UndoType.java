/*
 * Names the kinds of state an undo entry can restore, with a lookup from a name.
 */
package com.belbelio.streamline.editortabs.timeline.undo;

public enum UndoType {
    CALIPERS, BOOKMARKS, CROSS_SECTION_MARKER, STRING;
    /**
     * The match ignores case, so "calipers" returns CALIPERS, while null or an unknown name
     * returns null.
     */
    public static UndoType get(String name) {
        if (name != null) {
            name = name.toLowerCase();
            for (UndoType value: values()) {
                if (value.name().toLowerCase().equals(name)) {
                    return value;
                }
            }
        }
        return null;
    }
}
