package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.utils.LazyConstructor;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Process-wide scanner reached through INSTANCE. The directory scanning thread is created only
 * once a listener exists outside headless mode.
 */
public final class DocumentScanner implements IDocumentScanner {
    private final class SpinnerThread {
        private final @NonNull Object lockObject = new Object();
        private final @NonNull AtomicBoolean spinnerEnabled = new AtomicBoolean(false);
        private final @NonNull AtomicBoolean terminated = new AtomicBoolean(false);
        /**
         * Constructing a SpinnerThread starts the animation thread at once. The LazyConstructor
         * below delays construction until the first listener registers.
         */
        private final @NonNull Thread thread = new Thread(this::run, SpinnerThread.class.getSimpleName());

        public SpinnerThread() {
            // Daemon, so a spinner that is never stopped does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public boolean setSpinnerEnabled(boolean busy) {
            synchronized (lockObject) {
                // Returns true only on a real transition, so callers redraw once per change.
                // Notifying under lockObject is what Object.notify requires, and it makes the
                // waiting loop see the new value.
                if (this.spinnerEnabled.getAndSet(busy) != busy) {
                    // value has changed - wake up thread
                    lockObject.notify();
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * The flag is set before the interrupt so the loop ends whether the thread is waiting or
         * between waits. If the calling thread is interrupted, it stops waiting for the join.
         */
        public void stop() {
            terminated.set(true);
            thread.interrupt();
            // now wait for thread to finish
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        private void run() {
            while (!terminated.get()) {
                try {
                    // wait for spinnerEnabled to be enabled
                    synchronized (lockObject) {
                        if (spinnerEnabled.get()) {
                            // If spinner is enabled, animate every 100 ms
                            lockObject.wait(100);
                        } else {
                            // If spinner is disabled, don't animate until we are woken up
                            lockObject.wait();
                        }
                    }
                    // This runs after every wake, including the one caused by disabling, so views
                    // get a final redraw that clears the spinner.
                    updateSpinners();
                } catch (InterruptedException e) {
                    // Interrupted, so exit thread
                    return;
                }
            }
        }
    }

    public static final @NonNull IDocumentScanner INSTANCE = new DocumentScanner();
    private final @NonNull AtomicReference<CaptureDirectoryScannerThread> captureDirectoryScannerThreadRef = new AtomicReference<>();
    private final @NonNull DocumentScannerCaptureList captureList;
    private final @NonNull AtomicReference<Set<@NonNull File>> capturesToSelectRef = new AtomicReference<>();
    private final @NonNull Set<@NonNull ICapture> docsInProgressOrPlaceholders = new HashSet<>();
    private final @NonNull Set<@NonNull IDocumentScanListener> listeners = new HashSet<>();
    /**
     * Counts nested pause calls; each pause needs a matching resume.
     */
    private final @NonNull AtomicInteger pauseCounter = new AtomicInteger(0);
    private final @NonNull LazyConstructor<SpinnerThread> spinnerThreadRef = new LazyConstructor<>(SpinnerThread::new);
    // all access to this must synchronized via watchList
    private final @NonNull List<@NonNull File> watchList = new ArrayList<>();

    private DocumentScanner() {
        // There are no listeners during construction, so reloading the watch set cannot create the
        // scanner thread or call back into this partly built object.
        captureList = new DocumentScannerCaptureList(ICapture::createCapture,
                this::isDirectoryScannerInterrupted, this::consumeCapturesList);
        // we _don't_ start the capture scanning thread here, it is linked
        // to the number of listeners that have actually been registered.
        // load the directories to watch, and again whenever the stored list changes (the preference
        // page adds or removes one), so that addToWatchSet writes back the list as it stands
        reloadWatchsetFromPreferences();
        StreamlinePreferences.getPreferenceStore().addPropertyChangeListener(event -> {
            if (StreamlinePreferences.DATA_LOCATIONS.equals(event.getProperty())) {
                reloadWatchsetFromPreferences();
            }
        });
    }

    @Override
    public void addDocumentScanListener(@NonNull IDocumentScanListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        // The first listener also lets getCaptureDirectoryScannerThread create the scanner, which
        // update(true) below then does.
        startSpinnerThread();
        // Kick a repaint to update last scanned capture a newly
        // opened views
        update(true);
    }

    @Override
    public void addPlaceholder(@NonNull ICapture capture) {
        addToInProgress(capture);
    }

    @Override
    public void addExcludedCapturePath(@NonNull File capture) {
        // Canonicalised so the exclusion matches however the caller spelled the path. The remove
        // path does the same, so add and remove pair up.
        captureList.addExcludedCapturePath(FileUtils.canonicalise(capture));
    }

    @Override
    public void removeExcludedCapturePath(@NonNull File capture) {
        captureList.removeexcludedCapturePath(FileUtils.canonicalise(capture));
    }

    @Override
    public void addToInProgress(@NonNull ICapture capture) {
        boolean shouldUpdate;
        synchronized (docsInProgressOrPlaceholders) {
            if (docsInProgressOrPlaceholders.add(capture)) {
                // A fresh array is published on each change, so the scan thread never reads the
                // mutable HashSet.
                captureList.setCapturesInProgressAndPlaceholders(docsInProgressOrPlaceholders.toArray(new ICapture[docsInProgressOrPlaceholders.size()]));
                // Something has changed
                shouldUpdate = true;
            } else {
                shouldUpdate = false;
            }
        }

        // The update runs outside the lock, so listeners and the scanner are never called while it
        // is held.
        if (shouldUpdate) {
            // Something has changed
            update(true);
        }
    }

    @Override
    public void addToWatchSet(@NonNull File directory) {
        addToWatchSet(new HashSet<>(Arrays.asList(directory)));
    }

    @Override
    public void addToWatchSet(@NonNull Set<@NonNull File> directories) {
        final @NonNull Set<@NonNull File> directoriesToAdd = new HashSet<>();
        for (@NonNull
        File capturesDirectory : directories) {
            // Canonicalise the directories to watch
            capturesDirectory = FileUtils.canonicalise(capturesDirectory);
            String name = capturesDirectory.getName();
            // A path naming an .apc package, or a path directly inside one, is replaced by the
            // directory containing the package. For example, /data/run.apc and /data/run.apc/x
            // both become /data.
            if (FilePath.getExtension(name).equalsIgnoreCase(".apc")) {
                // Capturesdirectory is a APC package, get the enclosing directory.
                capturesDirectory =
                        FileUtils.canonicalise(NullChecking.neverNull(capturesDirectory.getParentFile()));
            } else {
                @NonNull
                File parent = FileUtils.canonicalise(NullChecking.neverNull(capturesDirectory.getParentFile()));
                if (FilePath.getExtension(parent.getName()).equalsIgnoreCase(".apc")) {
                    // Parent directory is a APC package, get the enclosing directory.
                    capturesDirectory =
                            FileUtils.canonicalise(NullChecking.neverNull(parent.getParentFile()));
                }
            }
            directoriesToAdd.add(capturesDirectory);
        }

        // Existing order is kept and duplicates are skipped. Preferences and the scanner are
        // updated under the same lock, so both see one consistent list.
        synchronized (watchList) {
            for (@NonNull File directory : directoriesToAdd) {
                if (!watchList.contains(directory)) {
                    watchList.add(directory);
                }
            }

            // Inform the capture scanner thread of the new directories
            // and update the preferences
            StreamlinePreferences.setDataLocations(watchList);

            updateScannerWatchList();
        }
    }

    @Override
    public @NonNull List<@NonNull ICapture> getDocuments() {
        return captureList.getCurrentCaptureList();
    }

    @Override
    public @NonNull List<@NonNull File> getWatchList() {
        synchronized (watchList) {
            // The copy is taken under the lock; later watch set changes do not show in the
            // returned list.
            return Collections.unmodifiableList(new ArrayList<>(watchList));
        }
    }

    @Override
    public void pause() {
        pauseCounter.incrementAndGet();
    }

    @Override
    public void reloadWatchsetFromPreferences() {
        setWatchSet(StreamlinePreferences.getDataLocations());
    }

    @Override
    public void removeDocumentScanListener(@NonNull IDocumentScanListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void removeFromInProgress(@NonNull ICapture capture) {
        boolean shouldUpdate;
        synchronized (docsInProgressOrPlaceholders) {
            if (docsInProgressOrPlaceholders.remove(capture)) {
                captureList.setCapturesInProgressAndPlaceholders(docsInProgressOrPlaceholders.toArray(new ICapture[docsInProgressOrPlaceholders.size()]));
                shouldUpdate = true;
            } else {
                shouldUpdate = false;
            }
        }

        if (shouldUpdate) {
            update(true);
            notifyToRedrawDocuments();
        }
    }

    @Override
    public void removePlaceholder(@NonNull ICapture placeholder) {
        removeFromInProgress(placeholder);
    }

    @Override
    public void resume() {
        int currentValue;
        // The compare-and-set loop decrements without going below zero, so concurrent resumes each
        // remove exactly one pause.
        for (;;) {
            currentValue = pauseCounter.get();
            if (currentValue == 0) {
                // Something isn't balanced between pause/resume calls - there
                // is nothing to resume
                return;
            } else {
                if (pauseCounter.compareAndSet(currentValue, currentValue - 1)) {
                    // resume has been balanced with pause
                    break;
                }
            }
        }
        // If we move from 1 to 0 pauses, then we should re-synchronise all
        // the captures
        if (currentValue == 1) {
            update(false);
        }
    }

    @Override
    public void stop() {
        @Nullable
        CaptureDirectoryScannerThread thread = captureDirectoryScannerThreadRef.get();
        if (thread != null) {
            thread.stop();
        }

        spinnerThreadRef.consumeIfAvailable(s -> s.stop());
    }

    @Override
    public void update(boolean force) {
        updateAndSelect(force, null);
    }

    @Override
    public void updateAndSelect(@Nullable List<@NonNull File> capturesToSelect) {
        updateAndSelect(true, capturesToSelect);
    }

    protected void updateSpinners() {
        // TODO: We shouldn't be updating the whole document lists, just the
        // current state of the document scanner plug-in
        notifyToRedrawDocuments();
    }

    private void consumeCapturesList(boolean hasPlaceholdersOrInprogress, @NonNull List<@NonNull ICapture> captures) {
        // This is the callback from the scan. While paused the list is dropped, but a pending
        // selection stays in capturesToSelectRef for a later delivery.
        if (pauseCounter.get() != 0) {
            // there is a pause in place - ignore this callback
            return;
        }

        @Nullable
        Set<@NonNull File> capturesToSelect = capturesToSelectRef.getAndSet(null);
        @NonNull
        List<@NonNull ICapture> selection = new ArrayList<>();
        if (capturesToSelect != null) {
            // Locate the document selections
            for (ICapture capture : captures) {
                if (capturesToSelect.contains(capture.getApcDirectory())) {
                    selection.add(capture);
                }
            }
        }

        @NonNull
        IDocumentScanListener[] listeners = getCurrentListenersArray();
        for (IDocumentScanListener listener : listeners) {
            listener.documentListUpdated(captures, selection);
        }

        // does the current list hold placeholders or is there a capture
        // in progress?
        setSpinnerEnabled(hasPlaceholdersOrInprogress);
    }

    private @Nullable CaptureDirectoryScannerThread getCaptureDirectoryScannerThread() {
        @Nullable
        CaptureDirectoryScannerThread result = this.captureDirectoryScannerThreadRef.get();

        if (result != null) {
            return result;
        }

        if (WorkspaceUtils.isHeadless() || !hasListeners()) {
            // we regard headless mode as the scanner is not interested
            // in monitoring the workspace for activity, so we don't
            // starting watching for captures.
            // Also no listeners means no-one is interested in getting
            // an update if anything changes
            return null;
        }

        // Creation is double-checked under the watchList lock. Of two racing callers only the
        // first creates the thread, and the second returns it. Taking the same lock as setWatchSet
        // keeps the directory snapshot consistent with what the new thread starts with.
        synchronized (watchList) {
            // create our array whilst our thread cannot change it
            // (it uses the same monitor)
            @NonNull
            File @NonNull[] watchArray = watchList.toArray(new File[watchList.size()]);

            result = captureDirectoryScannerThreadRef.get();
            // need to retest now we have the monitor
            if (result != null) {
                return result;
            }

            result = new CaptureDirectoryScannerThread(watchArray, captureList::update, this::updateScannerBusyState);
            captureDirectoryScannerThreadRef.set(result);
            return result;
        }
    }

    private @NonNull IDocumentScanListener @NonNull [] getCurrentListenersArray() {
        // We know there are no null elements in our array
        IDocumentScanListener[] listeners;
        synchronized (this.listeners) {
            listeners =
                    this.listeners.toArray(new IDocumentScanListener[this.listeners.size()]);
        }
        return listeners;
    }

    private boolean hasListeners() {
        boolean result;
        synchronized (listeners) {
            result = !this.listeners.isEmpty();
        }
        return result;
    }

    private boolean isDirectoryScannerInterrupted() {
        @Nullable
        CaptureDirectoryScannerThread thread = captureDirectoryScannerThreadRef.get();
        return thread != null ? thread.interrupted() : false;
    }

    private void notifyToRedrawDocuments() {
        @NonNull
        IDocumentScanListener[] listeners = getCurrentListenersArray();
        for (@NonNull
        IDocumentScanListener listener : listeners) {
            listener.redrawDocuments();
        }
    }

    private void setSpinnerEnabled(boolean busy) {
        // Redraws only when the spinner state actually flips.
        spinnerThreadRef.consumeIfAvailable(s -> {
            if (s.setSpinnerEnabled(busy)) {
                notifyToRedrawDocuments();
            }
        });
    }

    private void setWatchSet(@NonNull List<@NonNull File> watchList) {
        // Paths are canonicalised and deduplicated, keeping first-occurrence order. Unlike
        // addToWatchSet, .apc paths are not mapped to their parent and preferences are not
        // written.
        watchList = watchList.stream().map(FileUtils::canonicalise).distinct().collect(Collectors.toList());

        synchronized (this.watchList) {
            this.watchList.clear();
            this.watchList.addAll(watchList);
            updateScannerWatchList();
        }
    }

    private void startSpinnerThread() {
        if (WorkspaceUtils.isHeadless()) {
            // we are headless, does not make sense to run the spinner thread
            // see getCaptureDirectoryScannerThread()
            return;
        }
        // This will initialise the thread
        spinnerThreadRef.get();
    }

    private void updateAndSelect(boolean force, @Nullable List<@NonNull File> capturesToSelect) {
        // A null or empty selection leaves any pending selection request in place.
        if (capturesToSelect != null && !capturesToSelect.isEmpty()) {
            @NonNull
            Set<@NonNull File> capturesToSelectSet = capturesToSelect
                    .stream().map(FileUtils::canonicalise).collect(Collectors.toSet());

            @Nullable
            Set<@NonNull File> previousSet = capturesToSelectRef.getAndSet(capturesToSelectSet);
            // If we have selected something different, then update
            force |= !NullChecking.equalsNullable(previousSet, capturesToSelectSet);
        }

        @Nullable
        CaptureDirectoryScannerThread directoryScanner = getCaptureDirectoryScannerThread();
        // Without a scanner (headless or no listeners) nothing is rescanned, though a selection
        // stays pending.
        if (directoryScanner != null) {
            // Force a synchronisation of the files
            if (force) {
                captureList.forceUpdate();
            }
            directoryScanner.rescan();
        }
    }

    private void updateScannerBusyState(boolean scannerIsBusy) {
        @NonNull
        IDocumentScanListener[] listeners = getCurrentListenersArray();
        for (@NonNull
        IDocumentScanListener listener : listeners) {
            listener.scannerBusy(scannerIsBusy);
        }
    }

    private void updateScannerWatchList() {
        @Nullable
        CaptureDirectoryScannerThread directoryScanner = getCaptureDirectoryScannerThread();
        if (directoryScanner != null) {
            @NonNull
            File @NonNull[] watchArray = watchList.toArray(new File[watchList.size()]);
            directoryScanner.setScanDirectories(watchArray);
        }
    }
}
