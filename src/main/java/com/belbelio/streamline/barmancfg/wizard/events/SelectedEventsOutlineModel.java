package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The selected events: a row per processor followed by rows of its events.
 */
public class SelectedEventsOutlineModel extends OutlineModel<SimpleColumn> {

    /**
     * Whether the event is selected.
     */
    public boolean contains(@NonNull ProcessorPmuEventPair event) {
        for (Row<SimpleColumn> row : getRows()) {
            if (row instanceof ProcessorPmuEventRow && ((ProcessorPmuEventRow) row).getEvent().equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The row of the processor, or null when none of its events is selected.
     */
    public @Nullable SelectedProcessorPmuRow findPmuRow(@NonNull ProcessorPmu pmu) {
        for (Row<SimpleColumn> row : getRows()) {
            if (row instanceof SelectedProcessorPmuRow && ((SelectedProcessorPmuRow) row).getPmu().equals(pmu)) {
                return (SelectedProcessorPmuRow) row;
            }
        }
        return null;
    }

    /**
     * Adds the event under its processor's row, making that row when needed; a selected event is
     * not added again.
     */
    public void addEvent(@NonNull ProcessorPmuEventPair event) {
        if (contains(event)) {
            return;
        }
        SelectedProcessorPmuRow pmuRow = findPmuRow(event.getPmu());
        if (pmuRow == null) {
            pmuRow = new SelectedProcessorPmuRow(event.getPmu());
            addRow(pmuRow);
        }
        final ProcessorPmuEventRow row = new ProcessorPmuEventRow(event, this);
        pmuRow.addChild(row);
        // Shown again from the top-level rows so the new event appears under its processor
        final List<Row<SimpleColumn>> topLevelRows = new ArrayList<>(getTopLevelRows());
        removeAllRows();
        for (Row<SimpleColumn> each : topLevelRows) {
            each.setOpen(true);
            addRow(each, true);
        }
    }

    /**
     * Removes the rows of processors not in pmus, with their events.
     */
    public void removeRowsForOtherPmus(@NonNull Set<@NonNull ProcessorPmu> pmus) {
        final List<Row<SimpleColumn>> remove = new ArrayList<>();
        for (Row<SimpleColumn> row : getRows()) {
            if (row instanceof SelectedProcessorPmuRow && !pmus.contains(((SelectedProcessorPmuRow) row).getPmu())) {
                remove.add(row);
                remove.addAll(row.getChildren());
            }
        }
        if (!remove.isEmpty()) {
            removeRows(remove);
        }
    }

    /**
     * Removes the selected events, the selected processors with all their events, and processors
     * left without events.
     */
    public void removeSelection() {
        final List<Row<SimpleColumn>> remove = new ArrayList<>();
        for (Row<SimpleColumn> row : getSelectionAsList()) {
            remove.add(row);
            if (row instanceof SelectedProcessorPmuRow) {
                remove.addAll(row.getChildren());
            }
        }
        for (Row<SimpleColumn> row : getRows()) {
            if (row instanceof SelectedProcessorPmuRow && !remove.contains(row)
                    && remove.containsAll(row.getChildren())) {
                remove.add(row);
            }
        }
        for (Row<SimpleColumn> row : remove) {
            final Row<SimpleColumn> parent = row.getParent();
            if (parent != null && !remove.contains(parent)) {
                parent.removeChild(row);
            }
        }
        if (!remove.isEmpty()) {
            deselect();
            removeRows(remove);
        }
    }
}
