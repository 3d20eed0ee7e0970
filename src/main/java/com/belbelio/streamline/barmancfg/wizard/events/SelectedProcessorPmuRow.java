/*
 * Makes a processor row of the selected list that always accepts children and shows the
 * processor's core name.
 */
package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.counterconfig.outline.BaseRow;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A processor of the selected list, with its selected events as children.
 */
public class SelectedProcessorPmuRow extends BaseRow {
    private final @NonNull ProcessorPmu pmu;

    public SelectedProcessorPmuRow(@NonNull ProcessorPmu pmu) {
        this.pmu = pmu;
        // Opened at creation so newly added events are visible under the processor.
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
