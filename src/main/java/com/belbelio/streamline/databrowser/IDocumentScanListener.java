package com.belbelio.streamline.databrowser;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Hears the Data view's capture list change.
 */
public interface IDocumentScanListener
{
    /**
     * @param _captures every capture found
     * @param _selection the captures to select
     */
    void documentListUpdated(@NonNull List<@NonNull ICapture> _captures, @NonNull List<@NonNull ICapture> _selection);

    /** The captures' look changed (progress, state). */
    void redrawDocuments();

    void scannerBusy(boolean _busy);
}
