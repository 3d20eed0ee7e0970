package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.counterconfig.outline.BaseRow;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An event row, in the available list (greyed once it is selected) or in the selected list.
 */
public class ProcessorPmuEventRow extends BaseRow {
    private final @NonNull ProcessorPmuEventPair event;
    private final @NonNull SelectedEventsOutlineModel selectedModel;

    public ProcessorPmuEventRow(@NonNull ProcessorPmuEventPair event, @NonNull SelectedEventsOutlineModel selectedModel) {
        this.event = event;
        this.selectedModel = selectedModel;
    }

    public @NonNull ProcessorPmuEventPair getEvent() {
        return event;
    }

    /**
     * A row of the available list is disabled while its event is in the selected list.
     */
    @Override
    public boolean isEnabled() {
        return getOwner() == selectedModel || !selectedModel.contains(event);
    }

    @Override
    public String getDataAsText(SimpleColumn column) {
        final String name = event.getEvent().getConstantName();
        return event.isCycleCounter() ? name : String.format("%s (0x%x)", name, event.getEvent().getEventID()); //$NON-NLS-1$
    }
}
