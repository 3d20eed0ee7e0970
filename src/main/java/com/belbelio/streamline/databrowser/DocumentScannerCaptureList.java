package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.utils.IterUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds the sorted capture list from the scanned directories plus in-progress captures and
 * placeholders. The list is passed to the consumer only when it differs from the last delivered
 * list or an update was forced.
 */
public final class DocumentScannerCaptureList {
    @FunctionalInterface
    public interface ICaptureListConsumer {
        public void consume(boolean hasPlaceholdersOrInProgress, @NonNull List<@NonNull ICapture> captures);
    }

    /**
     * Equal captures can still need a redraw. A placeholder becoming real, or a change in
     * validity, creation time, duration or directory name, each counts as a change.
     */
    private static boolean compareChanged(@NonNull ICapture newCapture,
            @NonNull ICapture currentCapture) {
        if (!newCapture.equals(currentCapture)) {
            // This capture is different directory from that one that we currently have (or is new)
            return true;
        }
        // Capture looks the same - interrogate change to determine whether something has
        // changed, for example a capture has completed and is not possible to connect to it anymore

        // has a placeholder changed to a real capture?
        boolean newIsPlaceholder = newCapture instanceof ILiveCapture
                && ((ILiveCapture) newCapture).isPlaceholder();

        boolean currentIsPlaceholder = currentCapture instanceof ILiveCapture
                && ((ILiveCapture) currentCapture).isPlaceholder();

        if (newIsPlaceholder != currentIsPlaceholder) {
            return true;
        }

        // is the state of our capture different (such as capture just finished?)
        if (newCapture.isValid() != currentCapture.isValid()
                // if the creation date has changed
                || newCapture.getCreatedOnSeconds() != currentCapture.getCreatedOnSeconds()
                // if the duration has changed
                || newCapture.getDurationInTimeUnits() != currentCapture.getDurationInTimeUnits()
                // if the directory name has changed
                || !newCapture.getApcDirectory().getName().equals(currentCapture.getApcDirectory().getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is a position-by-position comparison, so it is only correct when both lists are sorted
     * with the same comparator. A difference in size alone counts as a change.
     */
    private static boolean updateDocumentListAndCheckForChanges(
            @NonNull List<@NonNull ICapture> newCaptureList,
            @NonNull List<@NonNull ICapture> currentCaptureList) {
        // We assumed here that newCaptureList. currentCaptureList are _sorted_ by the same criterion
        int sizeNewCaptureList = newCaptureList.size();
        int sizeCurrentCaptureList = currentCaptureList.size();

        // Do we have a different number of captures?
        if (sizeNewCaptureList != sizeCurrentCaptureList) {
            return true;
        }

        for (int i = 0; i < sizeNewCaptureList; ++i) {
            @NonNull
            ICapture newCapture = newCaptureList.get(i);
            @NonNull
            ICapture currentCapture = currentCaptureList.get(i);
            if (compareChanged(newCapture, currentCapture)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is null until the first setCapturesInProgressAndPlaceholders call, and is then read as
     * an empty set.
     */
    private final @NonNull AtomicReference<@NonNull ICapture[]> capturesInProgressAndPlaceholdersArrayRef = new AtomicReference<>();

    /**
     * CopyOnWriteArrayList lets other threads add or remove exclusions while the scanner reads the
     * list.
     */
    private final @NonNull List<@NonNull File> excludedCapturePaths = new CopyOnWriteArrayList<>();
    private final @NonNull Function<@NonNull File, @Nullable ICapture> captureFactory;
    private final @NonNull AtomicReference<Comparator<@NonNull ICapture>> comparatorRef = new AtomicReference<>();
    private final @NonNull AtomicReference<List<@NonNull ICapture>> currentCaptureListRef = new AtomicReference<>();
    private final @NonNull ICaptureListConsumer documentsListConsumer;
    private final @NonNull BooleanSupplier interruptedSupplier;

    // If this is set to true, then we will force an update to the document list on the next update
    private final @NonNull AtomicBoolean forceUpdate = new AtomicBoolean(false);

    public DocumentScannerCaptureList(@NonNull Function<@NonNull File, @Nullable ICapture> captureFactory, @NonNull BooleanSupplier interruptedSupplier, @NonNull ICaptureListConsumer documentsListConsumer) {
        this.captureFactory = captureFactory;
        this.interruptedSupplier = interruptedSupplier;
        this.documentsListConsumer = documentsListConsumer;
    }

    /**
     * @return the captures list that was retrieved on the last {@link #update(Set)}
     *         call.
     */
    public @NonNull List<@NonNull ICapture> getCurrentCaptureList() {
        @Nullable
        List<@NonNull ICapture> result = currentCaptureListRef.get();
        return result != null ? result : Collections.emptyList();
    }

    public void setCapturesInProgressAndPlaceholders(@NonNull ICapture @NonNull[] capturesInProgressAndPlaceholders ) {
        capturesInProgressAndPlaceholdersArrayRef.set(capturesInProgressAndPlaceholders);
    }

    public void setComparator(@NonNull Comparator<@NonNull ICapture> comparator) {
        this.comparatorRef.set(comparator);
    }

    /**
     * @return returns 'false' if the update was cancelled, which should mean that this method will
     *         be called again at some later time. return 'true' otherwise.
     */
    public boolean update(@NonNull Set<@NonNull File> captureDirectories) {
        @NonNull
        Set<@NonNull ICapture> capturesInProgressAndPlaceholders = getCapturesInProgressAndPlaceholders();

        // In-progress captures and placeholders always head the unsorted list, even if their
        // directory is not scanned. Scanned captures equal to one of them are skipped in
        // createCapture.
        @NonNull
        List<@NonNull ICapture> captures = new ArrayList<>(capturesInProgressAndPlaceholders);
        // identify the documents and if anything changes update all view
        if (!IterUtils.forEachInterruptable(captureDirectories, interruptedSupplier,
                captureDirectory -> createCapture(captureDirectory, capturesInProgressAndPlaceholders, captures))) {
            // Directory scan was interrupted (no further processing required)
            return false;
        }

        // Sort the captures
        Collections.sort(captures, getComparator());

        // Interruption is checked again after each costly step so that a stale result is never
        // published.
        if (interruptedSupplier.getAsBoolean()) {
            // scan interrupted
            return false;
        }

        @NonNull
        List<@NonNull ICapture> currentCaptureList = getCurrentCaptureList();

        // Check whether we need to update the document list
        boolean changed = updateDocumentListAndCheckForChanges(captures, currentCaptureList);

        if (interruptedSupplier.getAsBoolean()) {
            // scan interrupted
            return false;
        }

        // Force an update?
        if (changed || forceUpdate.getAndSet(false)) {
            currentCaptureListRef.set(captures);
            // The consumer receives the same list object that is stored as current. Altering it
            // would corrupt the next change comparison.
            documentsListConsumer.consume(!capturesInProgressAndPlaceholders.isEmpty(), captures);
        }
        return true;
    }

    private void createCapture( @NonNull File captureDirectory,
            @NonNull Set<@NonNull ICapture> capturesInProgressAndPlaceholders,
            @NonNull List<@NonNull ICapture> captures) {

        // This is an exact File.equals match, and DocumentScanner canonicalises every path it
        // excludes.
        if (excludedCapturePaths.contains(captureDirectory)) {
            return;
        }

        try {
            @Nullable
            ICapture capture = captureFactory.apply(captureDirectory);
            if (capture != null) {
                if (!capturesInProgressAndPlaceholders.contains(capture)) {
                    // ignore existing placeholders, they are already in the list
                    captures.add(capture);
                }
            }
        } catch (Throwable t) {
            // we never expected any exception to happen
            StdLog.warning(StreamlinePlugin.getInstance(),
                    "Failed to create capture object for path: " + captureDirectory, t);
            return;
        }
    }

    private @NonNull Set<@NonNull ICapture> getCapturesInProgressAndPlaceholders() {
        @NonNull
        ICapture @Nullable []capturesInProgressAndPlaceHolderArray = capturesInProgressAndPlaceholdersArrayRef.get();
        @NonNull
        Set<@NonNull ICapture> result = new HashSet<>();
        if (capturesInProgressAndPlaceHolderArray != null) {
            result.addAll(Arrays.asList(capturesInProgressAndPlaceHolderArray));
        }
        return result;
    }

    private @NonNull Comparator<@NonNull ICapture> getComparator() {
        @Nullable
        Comparator<@NonNull ICapture> result = this.comparatorRef.get();
        // Without a comparator the captures must be Comparable. Otherwise sorting two or more of
        // them throws ClassCastException.
        return result != null ? result : Comparator.naturalOrder();
    }

    public void forceUpdate() {
        forceUpdate.set(true);
    }

    public void addExcludedCapturePath(@NonNull File copyInProgress) {
    	excludedCapturePaths.add(copyInProgress);
    }

    public void removeexcludedCapturePath(@NonNull File path) {
    	excludedCapturePaths.remove(path);
    }

    public void removeExcludedCapturePaths(@NonNull List<@NonNull File> paths) {

    	excludedCapturePaths.removeAll(paths);
    }
}
