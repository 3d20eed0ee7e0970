package com.belbelio.streamline.editortabs.timeline.common;

import gnu.trove.set.TIntSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A detail panel that selects processes and threads; the other tabs follow its selection.
 */
public interface IProcessSelectionBlock
{
    /** The unique ids of the selected processes and threads; empty for none. */
    @NonNull
    TIntSet getSelectedUIDs();

    /**
     * Selects the processes and threads with these unique ids.
     *
     * @param _notify tell the timeline and the other panels of the change
     */
    void selectUIDs(@NonNull TIntSet _uids, boolean _notify);
}
