/*
 * Lets an implementer allow or refuse a change from one editor tab to another through its boolean
 * result.
 */
package com.belbelio.streamline.plugin;

public interface VetoablePageChangeListener {
    public boolean allowPageChange(EditorTabID currentPage, EditorTabID newPage);
}
