/*
 * Shows the counters and SPE sources of a Configurations model as one flat list, sorted by text
 * and refilled from the model by rebuildConfig. The outline registers itself as the model's
 * listener in the constructor and unregisters when disposed, and each handleReload call schedules
 * a refill on the UI thread. The selection helpers map selected rows back to counters or SPE
 * configurations. deleteSelection changes only the model, and the rows are replaced only by
 * rebuildConfig.
 */
package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.common.xml.counters.IConfiguredEvent;
import com.belbelio.streamline.common.xml.spe.SpeFilterConfiguration;
import com.belbelio.streamline.counterconfig.model.Configurations;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.widgets.Composite;

/**
 * The counters and SPE sources configured on the target, kept in step with the configuration.
 */
public class ConfigurationsOutline extends Outline<SimpleColumn> implements Configurations.IListener {
    private final @NonNull Configurations mConfigurations;

    public ConfigurationsOutline(Composite parent, @NonNull OutlineModel<SimpleColumn> model,
            @NonNull Configurations configurations) {
        super(parent, model, true, false);
        mConfigurations = configurations;
        setPermitDragSelect(true);
        setColumnFill(true);
        setShowColumnLines(false);
        configurations.addListener(this);
        // Without this, the model would keep calling a disposed widget.
        addDisposeListener(e -> configurations.removeListener(this));
        // The first fill shows the configuration as it is when the outline is made.
        rebuildConfig();
    }

    /**
     * Fills the outline again from the configuration, sorted by text, keeping no selection.
     */
    public void rebuildConfig() {
        final OutlineModel<SimpleColumn> model = getModel();
        // Every row is rebuilt from scratch, so without this each refill would add duplicates and
        // the old selection would survive.
        model.removeAllRows();
        final List<@NonNull BaseRow> rows = new ArrayList<>();
        final List<TargetCounter> counters = mConfigurations.getAllCounters().collect(Collectors.toList());
        for (TargetCounter counter : counters) {
            // The threshold is shown only for counters with event-based sampling enabled; for
            // example, enabled with a last value of 10000 gives 10000 and a suffix, while disabled
            // gives 0 and no suffix.
            final int ebs = mConfigurations.ebsIsEnabled(counter) ? mConfigurations.getLastSetEbsValueOrDefault(counter) : 0;
            rows.add(new ConfiguredEventRow(counter, ebs));
        }
        for (SpeFilterConfiguration spe : mConfigurations.getSpeFilterConfigurations()) {
            rows.add(new ConfiguredEventRow(spe));
        }
        final SimpleColumn column = model.getColumnAtIndex(0);
        // The sort is by the first column's text, ignoring case, so counter and SPE rows are mixed
        // by name rather than grouped by kind.
        Collections.sort(rows, Comparator.comparing(row -> row.getDataAsText(column), String.CASE_INSENSITIVE_ORDER));
        for (BaseRow row : rows) {
            model.addRow(row);
        }
        // The row count may have changed, so the scroll range is reset before redrawing.
        adjustScrollBarsForContent();
        redraw();
    }

    /**
     * The configured counters of the selected rows.
     */
    public @NonNull List<@NonNull TargetCounter> getSelectedCounters() {
        final List<@NonNull TargetCounter> result = new ArrayList<>();
        for (Row<SimpleColumn> row : getModel().getSelectionAsList()) {
            // Rows with no counter are SPE rows and are skipped.
            if (row instanceof ConfiguredEventRow && ((ConfiguredEventRow) row).getCounter() != null) {
                result.add(((ConfiguredEventRow) row).getCounter());
            }
        }
        return result;
    }

    /**
     * The configured SPE sources of the selected rows.
     */
    public @NonNull List<@NonNull SpeFilterConfiguration> getSelectedSpes() {
        final List<@NonNull SpeFilterConfiguration> result = new ArrayList<>();
        for (Row<SimpleColumn> row : getModel().getSelectionAsList()) {
            if (row instanceof ConfiguredEventRow && ((ConfiguredEventRow) row).getSpe() != null) {
                result.add(((ConfiguredEventRow) row).getSpe());
            }
        }
        return result;
    }

    /**
     * The configured event of the first selected row, or null.
     */
    public @Nullable IConfiguredEvent getFirstSelectedEvent() {
        for (Row<SimpleColumn> row : getModel().getSelectionAsList()) {
            if (row instanceof ConfiguredEventRow) {
                // This returns on the first configured row in selection order, so when that row is
                // an SPE row the result is null even if a counter row follows.
                return ((ConfiguredEventRow) row).getConfiguredEvent();
            }
        }
        return null;
    }

    /**
     * Removes the selected counters and SPE sources from the configuration.
     */
    public void deleteSelection() {
        final List<@NonNull TargetCounter> counters = getSelectedCounters();
        final List<@NonNull SpeFilterConfiguration> spes = getSelectedSpes();
        // An empty list is never passed to the model.
        if (!counters.isEmpty()) {
            mConfigurations.removeCounters(counters);
        }
        if (!spes.isEmpty()) {
            mConfigurations.removeEvents(spes, Collections.emptyList());
        }
    }

    @Override
    public void handleReload() {
        if (!isDisposed()) {
            // asyncExec runs the refill later on the UI thread, and the check is repeated because
            // the widget can be disposed before the refill runs.
            getDisplay().asyncExec(() -> {
                if (!isDisposed()) {
                    rebuildConfig();
                }
            });
        }
    }
}
