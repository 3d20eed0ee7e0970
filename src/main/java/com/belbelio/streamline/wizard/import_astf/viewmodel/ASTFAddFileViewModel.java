/*
 * View model for a wizard page that keeps an ordered list of ASTF import files, each with a
 * cluster id and a core id. Callers set an action mode (add, remove, up, down) and the computed
 * list applies that action once to the last stored list. It then stores the result and sets the
 * mode back to NONE. Cluster and core id observables are cached per file in two maps, filled
 * lazily by the value properties. Those caches feed the validator, and the multi-core toggle saves
 * or restores ids through a weakly keyed map.
 */
package com.belbelio.streamline.wizard.import_astf.viewmodel;

import com.belbelio.databinding.PropertyOnObservable;
import com.belbelio.streamline.wizard.import_astf.Messages;
import com.belbelio.utils.collections.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.list.ComputedList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.observable.map.WritableMap;
import org.eclipse.core.databinding.observable.value.AbstractObservableValue;
import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.core.databinding.validation.MultiValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ASTFAddFileViewModel {
    /**
     * Action that the computed list applies on its next recalculation; NONE leaves the stored list
     * as it is.
     */
    public enum ASTFFileActions {
        ADD, REMOVE, UP, DOWN, NONE
    }

    /**
     * Files to append on the next ADD; it is read only when the mode is ADD.
     */
    private final @NonNull WritableList<@NonNull ASTFImportFileModel> observableAddNewFiles;
    /**
     * Current table selection used by REMOVE, UP and DOWN; UP and DOWN act only when exactly one
     * file is selected.
     */
    private final @NonNull WritableList<@NonNull ASTFImportFileModel> observableSelectedFiles;
    private final @NonNull ComputedList<@NonNull ASTFImportFileModel> observableAllASTFfiles;
    private final @NonNull WritableList<@NonNull ASTFImportFileModel> observableAstfFilesFromDialogList;
    private final @NonNull WritableValue<@NonNull ASTFFileActions> observableFileActionMode = new WritableValue<>();
    /**
     * Written as a side effect of computing the file list: true when that list has at least one
     * file.
     */
    private final @NonNull WritableValue<@NonNull Boolean> observableValidateFilesPresent =
            new WritableValue<>(Boolean.FALSE, Boolean.TYPE);
    /**
     * True only when every cached cluster and core observable holds a non-null id; files with no
     * cached observable are not checked.
     */
    private @NonNull ComputedValue<@NonNull Boolean> observableValidateClustersAndCoresSet;
    private final @NonNull IObservableValue<@Nullable String> observableTooltipText;
    /**
     * Result of the last calculation and the base the next action is applied to.
     */
    private @NonNull List<@NonNull ASTFImportFileModel> previousList = new ArrayList<>();
    /**
     * One shared observable per file, created on first use by getClusterIdProperty, so every
     * binding for that file sees the same value.
     */
    private final @NonNull IObservableMap<@NonNull ASTFImportFileModel, @NonNull WritableValue<Integer>> clusterIdObservables =
            new WritableMap(ASTFImportFileModel.class, WritableValue.class);
    private final @NonNull IObservableMap<@NonNull ASTFImportFileModel, @NonNull WritableValue<Integer>> coreIdObservables =
            new WritableMap(ASTFImportFileModel.class, WritableValue.class);
    private final @NonNull WritableValue<@NonNull Boolean> multiCoreMode =
            new WritableValue<>(Boolean.FALSE, Boolean.TYPE);

    // A map to save and update cluster and core id during
    // single core and multi-core mode.
    private final @NonNull Map<@NonNull ASTFImportFileModel, @NonNull Pair<Integer, Integer>> clusterAndCoresForMultiCodeMode =
            new WeakHashMap<>();

    public ASTFAddFileViewModel() {
        observableAddNewFiles = new WritableList<>(new ArrayList<>(), ASTFImportFileModel.class);
        observableSelectedFiles = new WritableList<>(new ArrayList<>(), ASTFImportFileModel.class);
        observableAstfFilesFromDialogList = new WritableList<>(new ArrayList<>(), ASTFImportFileModel.class);

        // Set before the computed list exists so the first calculation takes the NONE branch and
        // yields an empty list.
        observableFileActionMode.setValue(ASTFFileActions.NONE);

        observableAllASTFfiles = new ComputedList<ASTFImportFileModel>() {
            @Override
            protected @NonNull List<@NonNull ASTFImportFileModel> calculate() {
                // Works on a copy so previousList stays unchanged until the result is stored at
                // the end.
                final @NonNull List<@NonNull ASTFImportFileModel> astfFiles = new ArrayList<>(previousList);
                switch (observableFileActionMode.getValue()) {
                case REMOVE:
                    // Files are removed by equals, and their cached id observables are dropped so
                    // the validators stop counting them.
                    if (!observableSelectedFiles.isEmpty()) {
                        observableSelectedFiles.stream().forEach(c -> {
                            astfFiles.remove(c);
                            removeFileFromClusterAndCoreIdCaches(c);
                        });
                    }
                    break;
                case ADD:
                    if (!observableAddNewFiles.isEmpty()) {
                        observableAddNewFiles.stream().forEach(c -> {
                            // Duplicates are detected by file name, not by equals; if two new
                            // files share a name, only the first is added, because it is already
                            // in astfFiles when the second is checked.
                            if (astfFiles.stream()
                                    .noneMatch((astfFile) -> astfFile.getFileName().equals(c.getFileName()))) {

                                // In single-core mode a new file starts with cluster 0 and core 0;
                                // in multi-core mode it keeps its own ids.
                                if (!multiCoreMode.getValue()) {
                                    c.setClusterId(0);
                                    c.setCoreId(0);
                                }
                                astfFiles.add(c);
                            }
                        });
                    }
                    break;
                case UP:
                    if (!observableSelectedFiles.isEmpty() && observableSelectedFiles.size() == 1) {
                        // If the selected file is not in the list, indexOf is -1 and indexPrevious
                        // is -2, so nothing moves; for [a,b,c] with c selected, indexes 1 and 2
                        // swap, giving [a,c,b].
                        final int indexOf = astfFiles.indexOf(observableSelectedFiles.get(0));
                        final int indexPrevious = indexOf - 1;
                        if (indexPrevious >= 0) {
                            Collections.swap(astfFiles, indexPrevious, indexOf);
                        }
                    }
                    break;
                case DOWN:
                    if (!observableSelectedFiles.isEmpty() && observableSelectedFiles.size() == 1) {
                        final int indexOf = astfFiles.indexOf(observableSelectedFiles.get(0));
                        final int indexNext = indexOf + 1;
                        // The indexOf check matters here because -1 + 1 is 0 and would pass the
                        // upper bound; for [a,b,c] with a selected the result is [b,a,c], and with
                        // c selected nothing moves.
                        if (indexOf >= 0 && indexNext < astfFiles.size()) {
                            Collections.swap(astfFiles, indexNext, indexOf);
                        }
                    }
                    break;
                case NONE:
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + observableFileActionMode);
                }

                // Stores a separate copy as the base for the next action.
                previousList = astfFiles.stream().collect(Collectors.toList());
                // Resetting the mode means a later recalculation with no new action returns the
                // stored list unchanged, so a single UP is not applied twice.
                observableFileActionMode.setValue(ASTFFileActions.NONE);
                observableValidateFilesPresent.setValue(astfFiles.size() > 0 ? Boolean.TRUE : Boolean.FALSE);

                return astfFiles;
            }
        };

        observableValidateClustersAndCoresSet = new ComputedValue<Boolean>() {
            @Override
            protected Boolean calculate() {
                // An empty cache yields TRUE, so the other validation checks must catch the case
                // of no files.
                for (Map.Entry<ASTFImportFileModel, WritableValue<Integer>> entry : clusterIdObservables.entrySet()) {
                    Integer clusterId = entry.getValue().getValue();
                    if (clusterId == null) {
                        return Boolean.FALSE;
                    }
                }

                for (Map.Entry<ASTFImportFileModel, WritableValue<Integer>> entry : coreIdObservables.entrySet()) {
                    Integer coreId = entry.getValue().getValue();
                    if (coreId == null) {
                        return Boolean.FALSE;
                    }
                }

                return Boolean.TRUE;
            }
        };

        // The tooltip text appears only while the file list is empty; null hides it.
        observableTooltipText = ComputedValue
                .create(() -> observableAllASTFfiles.isEmpty() ? Messages.ImportASTF_AstfFilesToolTip : null);
    }

    public @NonNull ComputedList<@NonNull ASTFImportFileModel> getPropertyAllItems() {
        return observableAllASTFfiles;
    }

    public @NonNull IObservableValue<@Nullable String> getPropertyTooltipText() {
        return observableTooltipText;
    }

    public @NonNull WritableList<@NonNull ASTFImportFileModel> getPropertyNewFilesAdded() {
        return observableAddNewFiles;
    }

    /**
     * Each observable is a fresh value holding the file name at the time of the call; it is not
     * linked to later changes of the model.
     */
    public static @NonNull IValueProperty<@NonNull ASTFImportFileModel, @NonNull String> getFileInputProperty() {
        return new PropertyOnObservable<ASTFImportFileModel, String>(String.class) {
            @Override
            protected @NonNull IObservableValue<@NonNull String> getObservable(@NonNull ASTFImportFileModel source) {
                final WritableValue<@NonNull String> writableValue = new WritableValue<>();
                writableValue.setValue(source.getFileName());
                return writableValue;
            }
        };
    }

    /**
     * Each call creates a new property object, but all of them share clusterIdObservables, so
     * values persist across calls.
     */
    public @NonNull IValueProperty<@NonNull ASTFImportFileModel, @Nullable Integer> getClusterIdProperty() {
        return new PropertyOnObservable<ASTFImportFileModel, Integer>(Integer.class) {
            @Override
            protected @NonNull WritableValue<@Nullable Integer> getObservable(@NonNull ASTFImportFileModel source) {
                // The cached observable starts from the model's current cluster id, which may be
                // null.
                return clusterIdObservables.computeIfAbsent(source,
                        (final @NonNull ASTFImportFileModel s) -> new WritableValue<>(s.getClusterId(), Integer.class));
            }

            @Override
            protected void setProperty(@NonNull ASTFImportFileModel source, @Nullable Integer modelValue) {
                // Updates the shared observable first, then the model, so bound widgets and the
                // model agree.
                super.setProperty(source, modelValue);
                source.setClusterId(modelValue);
            }
        };
    }

    public @NonNull IValueProperty<@NonNull ASTFImportFileModel, @Nullable Integer> getCoreIdProperty() {
        return new PropertyOnObservable<ASTFImportFileModel, Integer>(Integer.class) {
            @Override
            protected @NonNull WritableValue<@Nullable Integer> getObservable(@NonNull ASTFImportFileModel source) {
                // Same lazy caching as the cluster id, keyed by file in coreIdObservables.
                return coreIdObservables.computeIfAbsent(source,
                        (final @NonNull ASTFImportFileModel s) -> new WritableValue<>(s.getCoreId(), Integer.class));
            }

            @Override
            protected void setProperty(@NonNull ASTFImportFileModel source, @Nullable Integer modelValue) {
                super.setProperty(source, modelValue);
                source.setCoreId(modelValue);
            }
        };
    }

    /**
     * In multi-core mode, restores each file's cluster and core ids from the saved values or its file name; in
     * single-core mode, saves them and sets them to 0
     */
    public void resetAllFileClusterCoreValues() {
        if (getMultiCoreMode().getValue()) {
            for (ASTFImportFileModel entry : getPropertyAllItems()) {
                // Gives null when nothing was saved for this file; that pair is passed on as it
                // is.
                final Pair<Integer, Integer> clusterAndCore = clusterAndCoresForMultiCodeMode.get(entry);
                entry.updateClusterAndCoreFromSavedOrFilename(clusterAndCore);

                // Pushes the restored model values into the cached observables so bound widgets
                // and validators see them.
                getClusterIdProperty().setValue(entry, entry.getClusterId());
                getCoreIdProperty().setValue(entry, entry.getCoreId());
            }
            // Cleared so the next switch to single-core mode saves fresh ids.
            clusterAndCoresForMultiCodeMode.clear();
        } else {
            for (ASTFImportFileModel entry : getPropertyAllItems()) {
                // computeIfAbsent keeps the first saved pair, so a second call in single-core mode
                // does not overwrite the real ids with the zeros set below.
                clusterAndCoresForMultiCodeMode.computeIfAbsent(entry, ASTFImportFileModel::getClusterAndCore);
                entry.setClusterId(0);
                entry.setCoreId(0);

                getClusterIdProperty().setValue(entry, 0);
                getCoreIdProperty().setValue(entry, 0);
            }
        }
    }

    public @NonNull WritableList<@NonNull ASTFImportFileModel> getPropertySelectedASTFFiles() {
        return observableSelectedFiles;
    }

    public @NonNull IObservableValue<@NonNull ASTFFileActions> getASTFFileActionMode() {
        return observableFileActionMode;
    }

    /** Whether multi-core mode is enabled */
    public @NonNull IObservableValue<@NonNull Boolean> getMultiCoreMode() {
        return multiCoreMode;
    }

    /**
     * Each call builds a new validator; the order of checks decides the message, e.g. with no
     * files and one negative cached id the non-negative error is reported.
     */
    public @NonNull ValidationStatusProvider getValidationStatusProvider() {
        return new MultiValidator() {
            @Override
            protected IStatus validate() {
                if (!validateClusterCoreIdsNonNegative()) {
                    return ValidationStatus.error(Messages.ImportASTFFile_ClusterAndCoresNonNegative);
                }
                if (!observableValidateFilesPresent.getValue()) {
                    return ValidationStatus.error(Messages.ImportASTF_AtleastOne_ASTF_file);
                }
                if (!observableValidateClustersAndCoresSet.getValue()) {
                    return ValidationStatus.error(Messages.ImportASTF_ClustersAndCoresNotSet);
                }
                return ValidationStatus.ok();
            }
        };
    }

    /** Validates the file remove button */
    public @NonNull IObservableValue<@NonNull Boolean> canEnableRemoveButton() {
        return ComputedValue.create(() -> !observableSelectedFiles.isEmpty());
    }

    /** Validates the Up and Down button */
    public @NonNull IObservableValue<@NonNull Boolean> canEnableUpDownButton() {
        // Enabled only for a single selected file, and never in multi-core mode.
        return ComputedValue.create(() -> {
            // if multicore mode select, disable Up-Down button
            if (multiCoreMode.getValue()) {
                return Boolean.FALSE;
            }
            return !observableSelectedFiles.isEmpty() && observableSelectedFiles.size() == 1;
        });
    }

    public @NonNull IObservableValue<@NonNull Boolean> clustersAndCoreValuesSet() {
        return observableValidateClustersAndCoresSet;
    }

    /** Temporary list of files chosen in the dialog */
    public @NonNull WritableList<@NonNull ASTFImportFileModel> getAstfFilesFromDialogList() {
        return observableAstfFilesFromDialogList;
    }

    /** Validate user-defined cluster and core IDs is non-negative */
    public boolean validateClusterCoreIdsNonNegative() {
        // Null ids pass this check and are caught by the all-set check instead; !(id < 0) accepts
        // zero and positive ids.
        final boolean clusterIdsNonNegative = clusterIdObservables.values().stream()
                .map(AbstractObservableValue::getValue).allMatch(id -> id == null || !(id < 0));
        final boolean coreIdsNonNegative = coreIdObservables.values().stream().map(AbstractObservableValue::getValue)
                .allMatch(id -> id == null || !(id < 0));

        if (clusterIdsNonNegative && coreIdsNonNegative) {
            return true;
        }
        return false;
    }

    /** Replace the temporary list of files with the unique files chosen in the dialog */
    public void addFilesFromDialog(final @NonNull List<@NonNull ASTFImportFileModel> astfFiles) {
        // Duplicates are removed by equals and hashCode, and the input order is not kept.
        HashSet<ASTFImportFileModel> uniqueListOfFiles = new HashSet<>(astfFiles);

        observableAstfFilesFromDialogList.clear();
        observableAstfFilesFromDialogList.addAll(0, uniqueListOfFiles);
    }

    /** Set the mode of file action: add/remove/up/down/none */
    public void setFileActionMode(final @NonNull ASTFFileActions mode) {
        // Setting a mode other than NONE makes the computed list apply that action on its next
        // recalculation.
        observableFileActionMode.setValue(mode);
    }

    /** Remove the file from cluster and core id cache so that the cache is updated after its removal */
    public void removeFileFromClusterAndCoreIdCaches(ASTFImportFileModel file) {
        // Also called from the REMOVE branch of the computed list for each removed file.
        clusterIdObservables.remove(file);
        coreIdObservables.remove(file);
    }

}
