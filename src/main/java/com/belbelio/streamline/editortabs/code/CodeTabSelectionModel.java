/*
 * Tracks which instruction counter and image the Code tab shows, loads the disassembly and source
 * annotation data for that pair in the background, and resolves a partial selection request into
 * concrete instruction and source-line bitsets. Every state change runs through
 * doNotificationLockedUpdate, which applies the change under the model lock and then reports the
 * counter and resolved properties to the notification callback when something changed.
 * lockedRecomputeState finds or creates an ActiveDataSet for the current (source, image) pair in
 * an LRU cache of soft references. A new data set hands a task factory to the loader consumer, and
 * when the task finishes it stores the result and calls back into recomputeActiveImageProperties.
 * SelectionRequest stores its resolved ActiveSelection, so later resolutions reuse it.
 */
package com.belbelio.streamline.editortabs.code;

import static com.belbelio.utils.NullChecking.equalsNullable;
import static com.belbelio.utils.NullChecking.neverNull;
import static com.belbelio.utils.function.Throwing.closeAllIfCloseable;
import static com.belbelio.utils.function.Throwing.closeIfClosableAndDiscardException;

import com.belbelio.databinding.ObservableLastSelectionFromListMapValue;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.editortabs.InstructionCountersViewModel;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleInstructionRowDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleSourceLineDataProperties;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations.InstructionRange;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterModel;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.icounters.InstructionCounterCodeColumnsWithMetadata;
import com.belbelio.utils.collections.LRUCache;
import com.belbelio.utils.collections.Pair;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.databinding.observable.list.ComputedList;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.services.IDisposable;

/**
 * Maintains the lazy loading of data for instruction counter(Code tab) symbols/sources/lines data.
 * It encapsulates the complexity of trying to resolve data (and managing to use the loaded data) depending the actual
 * proposed selection from various views tied to Code tab's outline/Code editor.
 */
public final class CodeTabSelectionModel implements IDisposable {
    /**
     * Produced by ActiveDataSet.createComputeTask for the loader consumer. run performs the
     * blocking load and publishes the result, and cancel cancels the owning data set and drops any
     * data it already loaded.
     */
    public interface IComputeActiveDataSetTask {
        void run();

        void cancel();
    }

    /**
     * Second stage selection request which is our 'normalized' representation used for the computation of the data
     * selection used for our Code tab views
     *
     * @param selectedInstructions Computed selected instructions
     * @param selectedLineNos Computed selected line numbers
     */
    public record ActiveSelection(@NonNull ImageFile imageFile, @NonNull BitSet selectedInstructions,
            @Nullable SourceFile sourceFile, @NonNull BitSet selectedLineNos,
            @Nullable ReferencedSymbol lastSelectedSymbol) {}

    /**
     * Value passed to the notification callback: the counter source, its loaded annotation data
     * and the resolved selection. Because selection is mutable and takes part in equals and
     * hashCode, changing it also changes equality.
     */
    public static final class ActiveImageProperties {
        public final @NonNull IInstructionCounterSource source;
        public final @NonNull ISamplesReportDataForDisasmAndSourceAnnotations activeDataSet;
        public @NonNull ActiveSelection selection;

        public ActiveImageProperties(@NonNull IInstructionCounterSource source,
                @NonNull ISamplesReportDataForDisasmAndSourceAnnotations activeDataSet,
                @NonNull ActiveSelection selection) {
            this.source = source;
            this.activeDataSet = activeDataSet;
            this.selection = selection;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // Equality compares all three fields by value, but the outer model decides whether to
            // notify by reference identity, so this is only used by outside callers.
            if (obj instanceof ActiveImageProperties that) {
                return Objects.equals(activeDataSet, that.activeDataSet)
                        && Objects.equals(selection, that.selection) && Objects.equals(source, that.source);
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return Objects.hash(activeDataSet, selection, source);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "ActiveImageProperties [source=" + source + ", activeDataSet=" + activeDataSet
                    + ", selection=" + selection + "]";
        }
    }

    /**
     * First stage selection request which is an 'incomplete' representation of our desired selection request
     */
    public final static class SelectionRequest {
        @NonNull
        private final ImageFile selectedImage;
        @Nullable
        private final Set<@NonNull Symbol> selectedSymbols;
        @Nullable
        private final SourceFile selectedSourceFile;
        @Nullable
        private final BitSet selectedLineNos;
        /** Additional symbol, for disambiguation purposes */
        @Nullable
        private final ReferencedSymbol selectedSymbol;

        /**
         * Filled lazily by asActiveImageProperties and reused on later calls. It is excluded from
         * equals and hashCode, so a fresh request compares equal to an already resolved one.
         */
        @Nullable
        private ActiveSelection currentSelection;

        /** Helper method to populate the instruction range of a give symbol into a bitset */
        private static void populateInstructionRange(@NonNull BitSet selectedInstructions, @NonNull Symbol symbol) {
            final InstructionRange instructionRange = symbol.instructionRange;
            if (instructionRange == null) {
                assert false;
                return;
            }
            final long rangeStart = Math.min(instructionRange.fromIndex(), Integer.MAX_VALUE);
            final long rangeEnd =
                    Math.min(instructionRange.count() + instructionRange.fromIndex(), Integer.MAX_VALUE);
            if (rangeStart < rangeEnd) {
                selectedInstructions.set(Math.toIntExact(rangeStart), Math.toIntExact(rangeEnd));
            }
        }

        /**
         * Resolves a line-based selection into instructions: each selected line number of 1 or
         * more is looked up in the loaded data by source file uid, and every instruction index
         * mapped to that line is set. Lines that are unknown to the loaded data contribute
         * nothing.
         */
        private static void populateInstructionsFromLines(
                @NonNull ISamplesReportDataForDisasmAndSourceAnnotations loadedData,
                @NonNull BitSet selectedInstructions, @NonNull SourceFile selectedSourceFile,
                @NonNull BitSet selectedLineNos) {
            selectedLineNos.stream().forEach(lineNo -> {
                if (lineNo < 1) {
                    return;
                }
                final ISampleSourceLineDataProperties properties =
                        loadedData.getSourceLocationDataPropertiesFor(selectedSourceFile.uid, lineNo);
                if (properties == null) {
                    return;
                }
                // Indexes outside 0..Integer.MAX_VALUE are dropped because they cannot be stored
                // in a BitSet.
                for (long index : properties.getCorrespondingInstructionIndexes()) {
                    if ((index >= 0) && (index <= Integer.MAX_VALUE)) {
                        selectedInstructions.set((int) index);
                    }
                }
            });
        }

        /**
         * Walks the symbol's instruction range in the loaded data and records the original source
         * line of every instruction that belongs to the chosen file. If no file is chosen yet, the
         * first instruction with a source location picks it. The chosen file is returned, and the
         * caller passes it in for the next symbol, so all symbols share one file. For example,
         * with no file given and symbols in a.c and b.c, a.c is picked first and the lines from
         * b.c are skipped.
         */
        @Nullable
        private static SourceFile populateLineNos(@NonNull ISamplesReportDataForDisasmAndSourceAnnotations loadedData,
                @NonNull Symbol symbol, @Nullable SourceFile selectedSourceFile,
                @NonNull BitSet selectedLineNos) {
            final InstructionRange instructionRange = symbol.instructionRange;
            if (instructionRange == null) {
                assert false;
                return selectedSourceFile;
            }
            /* Single-element holder so that the lambda can update the chosen source file */
            final SourceFile[] result = { selectedSourceFile };
            loadedData.forEachInstruction(instructionRange.fromIndex(), instructionRange.count(), false,
                    (index, accessor) -> {
                        ISampleInstructionRowDataProperties properties = accessor.getRowProperties();
                        // Only instruction and label rows carry source locations. DATA and NONE
                        // rows are skipped, and any other row type throws an AssertionError, so a
                        // new row type must be handled here explicitly.
                        switch (properties.getRowType()) {
                        case ARM32:
                        case ARM64:
                        case SYMBOL_LABEL:
                        case THUMB: {
                            final SourceLocation origSourceLocation = properties.getOriginalSourceLocation();
                            if (origSourceLocation != null) {
                                if (result[0] == null) {
                                    result[0] = origSourceLocation.sourceFile;
                                }
                                final SourceFile sf = neverNull(result[0]);
                                if (sf.equals(origSourceLocation.sourceFile)) {
                                    if (origSourceLocation.lineNo > 0) {
                                        selectedLineNos.set(origSourceLocation.lineNo);
                                    } else {
                                        /* ignore */
                                    }
                                } else {
                                    /* Use only the first file which we find instructions for */
                                }
                            }
                            break;
                        }
                        case DATA: {
                            /* ignore */
                            /* Discard data symbol instructions, as they have no associated source* information anyway */
                            break;
                        }
                        case NONE: {
                            break;
                        }
                        default:
                            throw new AssertionError(properties.getRowType());
                        }
                        // Continuing
                        return true;
                    });
            return result[0];
        }

        /**
         * Fully specified request: asActiveImageProperties takes the lines as given and derives
         * instructions only from the symbol ranges, which is the fast path.
         */
        public SelectionRequest(@NonNull ImageFile selectedImage, @NonNull Set<@NonNull Symbol> selectedSymbols,
                @NonNull SourceFile selectedSourceFile, @NonNull BitSet selectedLineNos,
                @Nullable ReferencedSymbol selectedSymbol) {
            assert !selectedSymbols.isEmpty();
            assert !selectedLineNos.isEmpty();
            this.selectedImage = selectedImage;
            this.selectedSymbols = selectedSymbols;
            this.selectedSourceFile = selectedSourceFile;
            this.selectedLineNos = selectedLineNos;
            this.selectedSymbol = selectedSymbol;
        }

        /**
         * Symbol-only request: lines are derived from the instructions, restricted to
         * selectedSourceFile when one is given, or to the first file found otherwise.
         */
        public SelectionRequest(@NonNull ImageFile selectedImage, @NonNull Set<@NonNull Symbol> selectedSymbols,
                @Nullable SourceFile selectedSourceFile, @Nullable ReferencedSymbol selectedSymbol) {
            assert !selectedSymbols.isEmpty();
            this.selectedImage = selectedImage;
            this.selectedSymbols = selectedSymbols;
            this.selectedSourceFile = selectedSourceFile;
            this.selectedLineNos = null;
            this.selectedSymbol = selectedSymbol;
        }

        /**
         * Line-only request: instructions are derived from the lines through the loaded data's
         * line-to-instruction mapping.
         */
        public SelectionRequest(@NonNull ImageFile selectedImage, @NonNull SourceFile selectedSourceFile,
                @NonNull BitSet selectedLineNos, @Nullable ReferencedSymbol selectedSymbol) {
            assert !selectedLineNos.isEmpty();
            this.selectedImage = selectedImage;
            this.selectedSourceFile = selectedSourceFile;
            this.selectedLineNos = selectedLineNos;
            this.selectedSymbols = null;
            this.selectedSymbol = selectedSymbol;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            // Compares the five request fields only. When setSelectionRequest receives an equal
            // request, it still stores the new object but reports no selection change.
            if (obj instanceof SelectionRequest that) {
                return selectedImage.equals(that.selectedImage)
                        && equalsNullable(selectedSymbols, that.selectedSymbols)
                        && equalsNullable(selectedSourceFile, that.selectedSourceFile)
                        && equalsNullable(selectedLineNos, that.selectedLineNos)
                        && equalsNullable(selectedSymbol, that.selectedSymbol);
            }
            return false;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return Objects.hash(selectedImage, selectedLineNos, selectedSourceFile, selectedSymbols,
                    selectedSymbol);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return String.format(
                    "SelectionRequest [selectedImage=%s, selectedSymbols=%s, selectedSourceFile=%s, selectedLineNos=%s, selectedSymbol=%s]",
                    selectedImage, selectedSymbols, selectedSourceFile, selectedLineNos, selectedSymbol);
        }

        /**
         * Resolves the request into an ActiveSelection only on the first call; after that, the
         * stored selection is returned even when different loaded data is passed. A new
         * ActiveImageProperties object is built on every call, so identity comparisons by callers
         * always see a change once data is available.
         */
        private @NonNull ActiveImageProperties asActiveImageProperties(@NonNull IInstructionCounterSource source,
                @NonNull ISamplesReportDataForDisasmAndSourceAnnotations loadedData) {
            ActiveSelection currentSelection = this.currentSelection;
            if (currentSelection == null) {
                final BitSet selectedInstructions = new BitSet();
                SourceFile selectedSourceFile = this.selectedSourceFile;
                BitSet selectedLineNos = this.selectedLineNos;
                final Set<Symbol> selectedSymbols = this.selectedSymbols;
                if (selectedSymbols != null) {
                    // The caller already supplied the file and lines, so only the symbol
                    // instruction ranges are needed and the loaded data is not scanned.
                    if (selectedSourceFile != null && selectedLineNos != null) {
                        /* fast path */
                        /*
                         * We can delegate the work directly based on the 'distilled' info from previous
                         * rows in the Code tab
                         */
                        for (Symbol symbol : selectedSymbols) {
                            populateInstructionRange(selectedInstructions, symbol);
                        }
                    } else {
                        /* Path of symbols with source-lines info not yet loaded */
                        selectedLineNos = new BitSet();
                        for (Symbol symbol : selectedSymbols) {
                            /*
                             * Go through each instruction checking the info and figuring out which
                             * instruction/lines make up for our selection of symbols
                             */
                            populateInstructionRange(selectedInstructions, symbol);
                            selectedSourceFile = populateLineNos(loadedData, symbol, selectedSourceFile,
                                    selectedLineNos);
                        }
                    }
                } else {
                    if (selectedSourceFile != null && selectedLineNos != null) {
                        populateInstructionsFromLines(loadedData, selectedInstructions, selectedSourceFile,
                                selectedLineNos);
                    } else {
                        // Every constructor supplies either symbols or both a file and lines, so
                        // this branch is reached only if arguments annotated as non-null were
                        // null.
                        throw new AssertionError();
                    }
                }
                // The resolved selection is stored in both the local variable and the field, so
                // the next call skips resolution.
                this.currentSelection = currentSelection = new ActiveSelection(selectedImage,
                        selectedInstructions, selectedSourceFile, selectedLineNos, selectedSymbol);
            }
            return new ActiveImageProperties(source, loadedData, currentSelection);
        }
    }

    /**
     * Represents one load of annotation data for a (source, image) pair at a given data
     * generation. It is an inner class so that it can notify the enclosing model. A non-null
     * cancellationPredicate means the load has not completed or been cancelled yet;
     * lockedReplaceLoadedData clears it, which ends that state for good. dsLock guards
     * cancellationPredicate and writes to loadedData.
     */
    public final class ActiveDataSet {
        private final @NonNull IInstructionCounterSource currentSource;
        private final @NonNull ImageFile currentImage;
        private final long currentGeneration;
        private @Nullable CancellationPredicate cancellationPredicate;
        private final @NonNull Object dsLock = new Object();
        private @Nullable ISamplesReportDataForDisasmAndSourceAnnotations loadedData = null;

        public ActiveDataSet(@NonNull IInstructionCounterSource currentSource, @NonNull ImageFile currentImage,
                long currentGeneration) {
            this.currentSource = currentSource;
            this.currentImage = currentImage;
            this.currentGeneration = currentGeneration;
            this.cancellationPredicate = new CancellationPredicate();
        }

        /**
         * Cancels any running computation, drops and closes the loaded data, and if data had been
         * present, recomputes the outer properties. When the selected data set is cancelled, those
         * properties become null. Callers such as clearCachedActiveData already hold the outer
         * lock; Java monitors are reentrant, so the nested locked update runs on the same thread.
         */
        public void cancel() {
            final boolean changed;
            synchronized (dsLock) {
                final CancellationPredicate cancellationPredicate = this.cancellationPredicate;
                if (cancellationPredicate != null) {
                    cancellationPredicate.cancel();
                }
                // Clearing the predicate here makes later createComputeTask calls return null and
                // makes a running task discard its result.
                changed = lockedReplaceLoadedData(null);
            }
            if (changed) {
                recomputeActiveImageProperties(this);
            }
        }

        @Nullable
        protected IComputeActiveDataSetTask createComputeTask(@NonNull IProgressMonitorFactory progressMonitorFactory) {
            synchronized (dsLock) {
                final CancellationPredicate cancellationPredicate = this.cancellationPredicate;
                if (cancellationPredicate == null) {
                    return null;
                }
                return new IComputeActiveDataSetTask() {
                    @Override
                    public void cancel() {
                        ActiveDataSet.this.cancel();
                    }

                    @Override
                    public void run() {
                        ISamplesReportDataForDisasmAndSourceAnnotations result = null;
                        try {
                            // The captured predicate is the one that cancel() triggers, so
                            // cancelling the data set reaches this computation.
                            result = currentSource.getActiveReportData().computeDisasmAndSourceData(
                                    currentImage.uid, true, cancellationPredicate, progressMonitorFactory);
                        } catch (Throwable t) {
                            try {
                                closeAllIfCloseable(Arrays.asList(result));
                            } catch (Exception e) {
                                /* ignore */
                            }
                            // A failure is logged and treated as a null result, so the data set
                            // ends up with no data and the selection properties stay null.
                            StdLog.error(StreamlinePlugin.getInstance(),
                                    "Failed to compute Code tab data", t);
                            result = null;
                        }
                        final boolean changed;
                        synchronized (dsLock) {
                            // A predicate that is still non-null means no cancel happened during
                            // the computation, so the result is kept. Otherwise the fresh result
                            // is closed so it is not left open.
                            if (ActiveDataSet.this.cancellationPredicate != null) {
                                changed = lockedReplaceLoadedData(result);
                            } else {
                                changed = lockedReplaceLoadedData(null);
                                closeIfClosableAndDiscardException(result);
                            }
                        }
                        // Notification happens after dsLock is released, so dsLock is never held
                        // while waiting for the outer lock, while cancel() can take dsLock with
                        // the outer lock already held.
                        if (changed) {
                            recomputeActiveImageProperties(ActiveDataSet.this);
                        }
                    }
                };
            }
        }

        /**
         * Caller must hold dsLock. It always marks the load as finished by clearing the predicate,
         * closes the previous data, and reports whether the data reference changed.
         */
        private boolean lockedReplaceLoadedData(@Nullable ISamplesReportDataForDisasmAndSourceAnnotations newLoadedData) {
            final ISamplesReportDataForDisasmAndSourceAnnotations oldLoadedData = this.loadedData;
            final boolean changed = oldLoadedData != newLoadedData;
            cancellationPredicate = null;
            loadedData = newLoadedData;
            closeIfClosableAndDiscardException(oldLoadedData);
            return changed;
        }
    }

    /**
     * Guards every outer field below that changes after construction; changes are made through
     * doNotificationLockedUpdate.
     */
    private final @NonNull Object lock = new Object();
    /** Currently selected counter */
    private @Nullable InstructionCounterCodeColumnsWithMetadata selectedCounter;
    /**
     * Yields the last counter selected for the current source from the extracted counter list; its
     * changes reach selectedCounterListener.
     */
    private final @NonNull ObservableLastSelectionFromListMapValue<IInstructionCounterSource, InstructionCounterCodeColumnsWithMetadata> selectedCounterProperty;
    private final @NonNull IValueChangeListener<@Nullable InstructionCounterCodeColumnsWithMetadata> selectedCounterListener;
    /** Currently selected image. It is used as key for selectionRequests */
    private @Nullable ImageFile selectedImageFile;
    /**
     * Latest request for each image, kept after the user switches images so that returning to an
     * image restores its selection. Entries are replaced but never removed.
     */
    private final @NonNull Map<@NonNull ImageFile, @NonNull SelectionRequest> selectionRequests =
            new HashMap<>();

    /**
     * Holds at most one data set per (source, image) pair. Soft references let the garbage
     * collector drop a data set under memory pressure; it is then recreated and reloaded on next
     * access.
     */
    private final @NonNull LRUCache<@NonNull Pair<@NonNull IInstructionCounterSource, @NonNull ImageFile>, @NonNull SoftReference<ActiveDataSet>> cachedActiveData;
    /**
     * Bumped by recomputeFromModel. A cached data set from an older generation is treated as stale
     * and replaced.
     */
    private long currentDataGeneration = 0;
    private @Nullable ActiveDataSet selectedActiveDataSet;
    private @Nullable ActiveImageProperties selectedActiveImageProperties;

    /**
     * Receives a factory that the receiver calls with a progress monitor factory to get a task to
     * run, or null when there is nothing to load.
     */
    private final @NonNull Consumer<@NonNull Function<@NonNull IProgressMonitorFactory, @Nullable IComputeActiveDataSetTask>> dataSetLoaderTaskConsumer;
    /**
     * Called with the current counter and resolved image properties, either of which may be null,
     * after each state change that reports a change.
     */
    private final @NonNull BiConsumer<@Nullable InstructionCounterCodeColumnsWithMetadata, @Nullable ActiveImageProperties> notificationCallback;
    private final @NonNull InstructionCountersViewModel instructionCountersViewModel;

    public CodeTabSelectionModel(@NonNull InstructionCountersViewModel instructionCountersViewModel,
            @NonNull Consumer<@NonNull Function<@NonNull IProgressMonitorFactory, @Nullable IComputeActiveDataSetTask>> dataSetLoaderTaskConsumer,
            @NonNull BiConsumer<@Nullable InstructionCounterCodeColumnsWithMetadata, @Nullable ActiveImageProperties> notificationCallback) {
        this.instructionCountersViewModel = instructionCountersViewModel;
        this.dataSetLoaderTaskConsumer = dataSetLoaderTaskConsumer;
        this.notificationCallback = notificationCallback;

        final IInstructionCounterModel instructionCounterModel =
                instructionCountersViewModel.getInstructionCounterModel();
        // Counts the distinct images behind known symbols across all sources to size the cache.
        // For example, 3 sources and 4 images give a capacity of 12, one slot per pair. toIntExact
        // throws if the product exceeds the int range.
        final long distinctImageCount = instructionCounterModel.getInstructionCounterSources().stream()
                .flatMap(s -> s.getSymbols().stream()).filter(r -> !r.isUnknown())
                .map(r -> r.getReferencedSymbol().symbol.image).distinct().count();
        this.cachedActiveData = new LRUCache<>(Math
                .toIntExact(distinctImageCount * instructionCounterModel.getInstructionCounterSources().size()));

        final IObservableValue<@Nullable IInstructionCounterSource> currentSelectedSource =
                instructionCountersViewModel.propertyCurrentSelectedSource();
        // Being a ComputedList, it recalculates when the current-source observable read inside
        // calculate changes, and it yields no counters when no source is selected.
        final IObservableList<@NonNull InstructionCounterCodeColumnsWithMetadata> extractedInstructionCounters =
                new ComputedList<InstructionCounterCodeColumnsWithMetadata>() {
                    @Override
                    protected List<@NonNull InstructionCounterCodeColumnsWithMetadata> calculate() {
                        final ArrayList<InstructionCounterCodeColumnsWithMetadata> result =
                                new ArrayList<>();
                        IInstructionCounterSource currentSource =
                                instructionCountersViewModel.propertyCurrentSelectedSource().getValue();
                        if (currentSource != null) {
                            InstructionCounterCodeColumnsWithMetadata.extractSubcolumns(result,
                                    currentSource, currentSource.getInstructionAndSourceLineColumns());
                        }
                        return result;
                    }
                };
        this.selectedCounterProperty =
                new ObservableLastSelectionFromListMapValue<>(currentSelectedSource, extractedInstructionCounters);
        // Seeded before the listener is attached, so the initial recompute below already sees the
        // current counter.
        this.selectedCounter = selectedCounterProperty.getValue();
        // Always returns true, so every counter change is reported even when the data set and
        // properties stay the same.
        this.selectedCounterListener = event -> {
            final InstructionCounterCodeColumnsWithMetadata newCounter = event.diff.getNewValue();
            doNotificationLockedUpdate(() -> {
                this.selectedCounter = newCounter;
                lockedRecomputeState();
                return true;
            });
        };
        this.selectedCounterProperty.addValueChangeListener(selectedCounterListener);
        /* Populate values initially */
        doNotificationLockedUpdate(() -> lockedRecomputeState());
    }

    @Override
    public void dispose() {
        // Cancelling the cached data sets stops their loads and closes the loaded data before the
        // counter listener is detached.
        clearCachedActiveData();
        this.selectedCounterProperty.removeValueChangeListener(selectedCounterListener);
        this.selectedCounterProperty.dispose();
    }

    public @NonNull InstructionCountersViewModel getInstructionCounterViewModel() {
        return instructionCountersViewModel;
    }

    /**
     * Null means no selection to be used
     */
    public @Nullable ActiveImageProperties getSelectedActiveImageProperties() {
        // Read under the lock so that callers on other threads see the value written by the latest
        // locked update.
        synchronized (lock) {
            return selectedActiveImageProperties;
        }
    }

    public @NonNull ObservableLastSelectionFromListMapValue<IInstructionCounterSource, InstructionCounterCodeColumnsWithMetadata> getSelectedCounterProperty() {
        return selectedCounterProperty;
    }

    /**
     * Use to 'touch' data model do a full refresh of state.
     */
    public void recomputeFromModel() {
        // Cancels and closes every cached data set, then bumps the generation so the current
        // counter and image get a fresh data set and a new load. Cancelling the selected set may
        // already send a nested notification with null properties before this update reports its
        // own result.
        doNotificationLockedUpdate(() -> {
            clearCachedActiveData();
            this.currentDataGeneration++;
            return lockedRecomputeState();
        });
    }

    /**
     * Initiates a request to select an image on the disassembly.
     *
     * @param selection Null means no selection to be done
     */
    public void setSelectionRequest(@Nullable SelectionRequest selection) {
        // Stores the request under its image and chooses the cheapest update. Switching or
        // clearing the image triggers a full state recompute. A different request for the same
        // image recomputes only the image properties. An equal request for the same image reports
        // nothing.
        doNotificationLockedUpdate(() -> {
            final boolean changedImage;
            final boolean changedSelection;
            if (selection != null) {
                final SelectionRequest prevSelection =
                        this.selectionRequests.put(selection.selectedImage, selection);
                changedImage = !equalsNullable(selectedImageFile, selection.selectedImage);
                changedSelection = !equalsNullable(prevSelection, selection);
                selectedImageFile = selection.selectedImage;
            } else {
                // Clearing the selection keeps the stored per-image requests, so selecting an
                // image again reuses its last request.
                changedImage = selectedImageFile != null;
                changedSelection = false;
                selectedImageFile = null;
            }
            if (changedImage) {
                /* Either a fully NEW image (data is missing) or an OLD one (data is being loaded) */
                return lockedRecomputeState();
            } else if (changedSelection) {
                /* Only the selection data will need be up to date */
                final ActiveImageProperties prevImageProperties = this.selectedActiveImageProperties;
                // The data set is unchanged, so only the properties are resolved. They stay null
                // while the data is still loading, and the load's completion callback resolves
                // them later.
                selectedActiveImageProperties = lockedRecomputeActiveImageProperties();
                return prevImageProperties != selectedActiveImageProperties;
            } else {
                return false;
            }
        });
    }

    /**
     * Cancels each live cached data set, clears every soft reference, and then empties the cache;
     * references already collected are only cleared.
     */
    private void clearCachedActiveData() {
        for (SoftReference<ActiveDataSet> reference : cachedActiveData.values()) {
            ActiveDataSet val = reference.get();
            if (val != null) {
                val.cancel();
            }
            reference.clear();
        }
        cachedActiveData.clear();
    }

    /**
     * Runs the operation under the lock and copies the counter and properties there, so the
     * callback receives a consistent pair. The callback is invoked after the lock is released,
     * except in updates nested inside another locked update.
     */
    private void doNotificationLockedUpdate(@NonNull BooleanSupplier operation) {
        final boolean changed;
        final @Nullable InstructionCounterCodeColumnsWithMetadata counterValue;
        final @Nullable ActiveImageProperties imagePropertiesValue;
        synchronized (lock) {
            if (operation.getAsBoolean()) {
                counterValue = selectedCounter;
                imagePropertiesValue = selectedActiveImageProperties;
                changed = true;
            } else {
                changed = false;
                counterValue = null;
                imagePropertiesValue = null;
            }
        }
        if (changed) {
            notificationCallback.accept(counterValue, imagePropertiesValue);
        }
    }

    /**
     * Returns null without a counter or image. A cache hit is reused only when it belongs to the
     * current generation. Otherwise a new data set is created, the stale one is cancelled, the new
     * one is cached and its loader is spawned, all while the lock is held.
     */
    private @Nullable ActiveDataSet lockedRecomputeActiveDataSet() {
        final InstructionCounterCodeColumnsWithMetadata currentCounter = this.selectedCounter;
        final ImageFile currentImage = this.selectedImageFile;
        final long currentGeneration = this.currentDataGeneration;
        if (currentCounter == null || currentImage == null) {
            return null;
        }
        final Pair<@NonNull IInstructionCounterSource, @NonNull ImageFile> cacheKey =
                new Pair<>(currentCounter.source, currentImage);
        final SoftReference<ActiveDataSet> cachedEntryRef = cachedActiveData.get(cacheKey);
        final ActiveDataSet cachedEntry = cachedEntryRef != null ? cachedEntryRef.get() : null;
        // For example, an entry from generation 2 when the current generation is 3 after
        // recomputeFromModel is replaced and its load is cancelled.
        if (cachedEntry == null || currentGeneration != cachedEntry.currentGeneration) {
            final ActiveDataSet result =
                    new ActiveDataSet(currentCounter.source, currentImage, currentGeneration);
            if (cachedEntry != null) {
                cachedEntry.cancel();
            }
            cachedActiveData.put(cacheKey, new SoftReference<>(result));
            spawnLoaderTask(result);
            return result;
        }
        return cachedEntry;
    }

    /**
     * Returns null while there is no data set or its data has not loaded yet.
     */
    private @Nullable ActiveImageProperties lockedRecomputeActiveImageProperties() {
        final ActiveDataSet activeDataSet = this.selectedActiveDataSet;
        if (activeDataSet == null) {
            return null;
        }
        final ISamplesReportDataForDisasmAndSourceAnnotations loadedData = activeDataSet.loadedData;
        if (loadedData == null) {
            return null;
        }
        // selectedImageFile is only set in setSelectionRequest, right after that image's request
        // is stored, so every selected image has a request.
        final SelectionRequest request =
                neverNull(this.selectionRequests.get(activeDataSet.currentImage));
        return request.asActiveImageProperties(activeDataSet.currentSource, loadedData);
    }

    /**
     * Processes changes caused by model invalidation or active image changes
     */
    private boolean lockedRecomputeState() {
        // Properties are resolved again only when the data set identity changes. The result is
        // true if either the data set or the properties reference changed.
        final ActiveDataSet prevDataSet = this.selectedActiveDataSet;
        final ActiveImageProperties prevImageProperties = this.selectedActiveImageProperties;
        selectedActiveDataSet = lockedRecomputeActiveDataSet();
        if (prevDataSet != selectedActiveDataSet) {
            selectedActiveImageProperties = lockedRecomputeActiveImageProperties();
        }
        return prevDataSet != selectedActiveDataSet || prevImageProperties != selectedActiveImageProperties;
    }

    /**
     * Called by data generation tasks when finished the asynch operation. We need to process the generated computed
     * stuff.
     * @param changedDataSet - dataSet being processed
     */
    private void recomputeActiveImageProperties(@NonNull ActiveDataSet changedDataSet) {
        // Completions for a data set that is no longer selected are ignored here, for example a
        // load finishing after the user moved to another image. That data set keeps its data in
        // the cache for later reuse.
        doNotificationLockedUpdate(() -> {
            final ActiveImageProperties prevImageProperties = this.selectedActiveImageProperties;
            if (this.selectedActiveDataSet == changedDataSet) {
                selectedActiveImageProperties = lockedRecomputeActiveImageProperties();
            }
            return prevImageProperties != selectedActiveImageProperties;
        });
    }

    /**
     * Passes a factory rather than a task. The task is created only when the consumer invokes the
     * factory, and it is null if the data set was cancelled in the meantime.
     */
    private void spawnLoaderTask(@NonNull ActiveDataSet newTask) {
        this.dataSetLoaderTaskConsumer.accept(newTask::createComputeTask);
    }
}
