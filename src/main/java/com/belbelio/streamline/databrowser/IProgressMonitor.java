package com.belbelio.streamline.databrowser;

/**
 * Told when the progress of a capture's analysis changes.
 */
public interface IProgressMonitor
{
    void progressUpdated();
}
