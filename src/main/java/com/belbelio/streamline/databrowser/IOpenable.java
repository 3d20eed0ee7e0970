package com.belbelio.streamline.databrowser;

/**
 * Something that can be opened in an editor once its analysis is ready.
 */
public interface IOpenable
{
    /**
     * Opens it later on the UI thread.
     */
    void openAsync();
}
