package com.belbelio.streamline.editortabs.timeline.common;

/**
 * The rows selected in a panel of rows (processes and threads), by row unique id.
 */
public interface IRowSelection
{
    /** Selects a row; the SWT state mask says whether it adds to or extends the selection. */
    void selectRow(int _rowUID, int _stateMask);

    void deselectRows(int[] _rowUIDs);

    boolean isRowSelected(int _rowUID);
}
