package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Told when the work on a capture ends.
 */
public interface IProgressObserver
{
    void removeFromInProgress(@NonNull ICapture _capture);
}
