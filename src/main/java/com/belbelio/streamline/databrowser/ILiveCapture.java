package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.analysis.session.SessionProcessor;

/**
 * A capture being written now: it shows as a placeholder in the Data view until it ends.
 */
public interface ILiveCapture extends ICapture
{
    boolean isPlaceholder();

    void setAsPlaceholder();

    /**
     * Reads the finished capture again and stops it being a placeholder.
     */
    void convertPlaceholderToFinal();

    /**
     * @param _processor what stops the capture, or null once it has ended
     */
    void setStopHandler(@Nullable SessionProcessor _processor, @NonNull IProgressObserver _observer);
}
