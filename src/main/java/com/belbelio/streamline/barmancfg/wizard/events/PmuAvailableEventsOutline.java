package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.counterconfig.BaseCountersOutline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.widgets.Composite;

/**
 * The processors and their events that can be selected; events not yet selected can be dragged.
 */
public class PmuAvailableEventsOutline extends BaseCountersOutline {
    public PmuAvailableEventsOutline(Composite parent, @NonNull OutlineModel<SimpleColumn> model) {
        super(parent, model, false);
    }

    @Override
    protected boolean isRowDraggable(Row<SimpleColumn> row) {
        return row instanceof ProcessorPmuEventRow && ((ProcessorPmuEventRow) row).isEnabled();
    }
}
