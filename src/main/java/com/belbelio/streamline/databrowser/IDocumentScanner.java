/*
 * Declares a folder-watching capture scanner that reports its capture list to
 * IDocumentScanListener instances. As an IProgressObserver, the object that takes captures through
 * addToInProgress is also the one told through removeFromInProgress when work on a capture ends.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Watches folders for captures.
 */
public interface IDocumentScanner extends IProgressObserver
{
    void addDocumentScanListener(@NonNull IDocumentScanListener _listener);

    void removeDocumentScanListener(@NonNull IDocumentScanListener _listener);

    /**
     * Placeholders let a capture that is still being written, such as an ILiveCapture, appear in
     * the list before a scan finds it.
     */
    void addPlaceholder(@NonNull ICapture _capture);

    void removePlaceholder(@NonNull ICapture _placeholder);

    /** Leaves a folder out of the scan (while it is copied). */
    void addExcludedCapturePath(@NonNull File _capture);

    void removeExcludedCapturePath(@NonNull File _capture);

    void addToInProgress(@NonNull ICapture _capture);

    void addToWatchSet(@NonNull File _directory);

    void addToWatchSet(@NonNull Set<@NonNull File> _directories);

    @NonNull
    List<@NonNull ICapture> getDocuments();

    @NonNull
    List<@NonNull File> getWatchList();

    /** Holds the scan until resume; calls nest. */
    void pause();

    void resume();

    void reloadWatchsetFromPreferences();

    void stop();

    void update(boolean _force);

    /**
     * Unlike update, this takes the files to select, and the list may be null.
     */
    void updateAndSelect(@Nullable List<@NonNull File> _capturesToSelect);
}
