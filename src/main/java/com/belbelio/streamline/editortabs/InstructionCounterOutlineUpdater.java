/*
 * Keeps an outline's columns in step with the selected instruction counter source, and remembers
 * each source's column configuration so that switching back to a source restores its layout.
 * Value-change events, model changes, prefer-totals changes and refreshes all go through the
 * synchronized update method, then call the updateOtherUiElements hook. That update saves the
 * outgoing source's configuration, rebuilds the columns from aggregateColumns, repopulates rows
 * through populateOutline, and reapplies any configuration saved for the incoming source.
 * Subclasses supply the columns and the row contents.
 */
package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.editortabs.report.AnalysisOutline;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.IColumnEnum;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class InstructionCounterOutlineUpdater<T extends IExtractable, C extends IColumnEnum<T, Void>>
        implements IValueChangeListener<@Nullable IInstructionCounterSource> {

    protected final @NonNull AnalysisOutline<T> outline;
    /**
     * Saved outline configuration per counter source. An entry is written when a source is left
     * and read when that source is shown again; nothing here removes entries.
     */
    private final @NonNull Map<@NonNull IInstructionCounterSource, @NonNull String> currentColumnConfiguration;
    private @Nullable IInstructionCounterSource currentInstructionCounterSource;
    private boolean currentPreferTotal;

    public InstructionCounterOutlineUpdater(final @NonNull AnalysisOutline<T> outline,
            final @Nullable IInstructionCounterSource instructionCounterSource, final boolean preferTotal) {
        currentColumnConfiguration = new HashMap<>();
        this.outline = outline;
        // A null previous source means there is no configuration to save on the first build.
        this.updateInstructionCounterSource(null, instructionCounterSource, preferTotal);
        this.updateOtherUiElements(instructionCounterSource);
    }

    @Override
    public final void handleValueChange(
            ValueChangeEvent<? extends @Nullable IInstructionCounterSource> event) {
        // The old value's layout is stored before the switch, and the current prefer-totals flag
        // is kept.
        updateInstructionCounterSource(event.diff.getOldValue(), event.diff.getNewValue(), currentPreferTotal);
        updateOtherUiElements(event.diff.getNewValue());
    }

    public final void recomputeFromModelChange(final @Nullable IInstructionCounterSource instructionCounterSource) {
        // The same source is passed as both old and new, so its current layout is saved and then
        // reapplied after the columns are rebuilt, keeping the user's layout across a model
        // change.
        updateInstructionCounterSource(instructionCounterSource, instructionCounterSource, currentPreferTotal);
        updateOtherUiElements(instructionCounterSource);
    }

    public void recomputeFromPreferTotalsChange(final boolean preferTotal) {
        updateInstructionCounterSource(currentInstructionCounterSource, currentInstructionCounterSource, preferTotal);
        updateOtherUiElements(currentInstructionCounterSource);
    }

    public void refresh() {
        updateInstructionCounterSource(currentInstructionCounterSource, currentInstructionCounterSource,
                currentPreferTotal);
        updateOtherUiElements(currentInstructionCounterSource);
    }

    protected void updateOtherUiElements(
            final @Nullable IInstructionCounterSource instructionCounterSource) {

    }

    protected abstract @NonNull Iterable<@NonNull C> aggregateColumns(
            final @Nullable IInstructionCounterSource instructionCounterSource, final boolean preferTotal);

    protected abstract void populateOutline(final @Nullable IInstructionCounterSource instructionCounterSource);

    /**
     * Order matters: the layout is read before the columns it describes are removed, and a saved
     * layout is applied only after the new columns and rows exist. For example, switching from A
     * to B stores A's layout, builds B's columns and applies B's stored layout if one exists; a
     * null source skips the restore.
     */
    private synchronized void updateInstructionCounterSource(
            final @Nullable IInstructionCounterSource previousCounterSource,
            final @Nullable IInstructionCounterSource instructionCounterSource, final boolean preferTotals) {
        if (previousCounterSource != null) {
            assert currentColumnConfiguration != null;
            currentColumnConfiguration.put(previousCounterSource, outline.getConfig());
        }
        outline.getModel().removeAllColumns();
        ColumnUtils.createColumns(outline.getModel(),
                aggregateColumns(instructionCounterSource, preferTotals), null);
        populateOutline(instructionCounterSource);
        if (instructionCounterSource != null) {
            final @Nullable String config = currentColumnConfiguration.get(instructionCounterSource);
            if (config != null) {
                outline.applyConfig(config, false, false);
            }
        }
        // These are recorded last so that refresh and a prefer-totals change replay the same
        // source.
        currentInstructionCounterSource = instructionCounterSource;
        currentPreferTotal = preferTotals;
    }

}
