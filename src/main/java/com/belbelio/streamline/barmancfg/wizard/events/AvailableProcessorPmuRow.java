/*
 * Builds the row for one processor in the list of events that can be chosen, with a child row for
 * each of its events that passes the filter.
 */
package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;
import com.belbelio.streamline.counterconfig.outline.BaseRow;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A processor of the available list, with the events that match the filter as its children.
 */
public class AvailableProcessorPmuRow extends BaseRow {
    private final @NonNull ProcessorPmu pmu;

    public AvailableProcessorPmuRow(@NonNull ProcessorPmu pmu, @NonNull SelectedEventsOutlineModel selectedModel,
            @Nullable Pattern filter) {
        this.pmu = pmu;
        // Every event row shares the selected model so it can grey itself once selected. The row
        // is still made before filtering, because its shown text (the name, plus the hex ID unless
        // it is the cycle counter) is what the filter tests.
        for (ProcessorPmuEventDescription description : pmu.getEvents().values()) {
            final ProcessorPmuEventRow row = new ProcessorPmuEventRow(new ProcessorPmuEventPair(pmu, description),
                    selectedModel);
            // find, not matches, so a pattern matching anywhere in the text or in the event
            // comment keeps the row; a null filter keeps every event. A processor with no matching
            // events still gets a row.
            if (filter == null || filter.matcher(row.getDataAsText(null)).find()
                    || filter.matcher(description.getComment()).find()) {
                addChild(row);
            }
        }
        // Opened so the matching events show without expanding the processor.
        setOpen(true);
    }

    public @NonNull ProcessorPmu getPmu() {
        return pmu;
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    @Override
    public String getDataAsText(SimpleColumn column) {
        return pmu.getCoreName();
    }
}
