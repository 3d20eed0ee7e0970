/*
 * Shows the selected events grouped by processor and accepts event rows dropped from another
 * outline. Each dropped event goes through dropEvent into the shared SelectedEventsOutlineModel,
 * which skips duplicates, and the outline is then re-adjusted and redrawn.
 */
package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.utility.io.LocalObjectTransfer;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;

/**
 * The selected events, by processor. Event rows dragged from the available list are added.
 */
public class PmuSelectedEventsOutline extends Outline<SimpleColumn> {
    private final @NonNull SelectedEventsOutlineModel selectedModel;

    public PmuSelectedEventsOutline(Composite parent, @NonNull SelectedEventsOutlineModel model) {
        super(parent, model, false, true);
        this.selectedModel = model;
        setColumnFill(true);
        setShowColumnLines(false);

        // Only copy drops are accepted, so the source rows stay where they are.
        final DropTarget dropTarget = new DropTarget(this, DND.DROP_COPY);
        // Accepts rows passed as local objects.
        dropTarget.setTransfer(new Transfer[] { LocalObjectTransfer.get(Row.class) });
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                // Forces a copy on entry and highlights the outline as a drop target until the
                // drag leaves or drops.
                event.detail = DND.DROP_COPY;
                setDropHighlight(true);
            }

            @Override
            public void dragLeave(DropTargetEvent event) {
                setDropHighlight(false);
            }

            @Override
            public void drop(DropTargetEvent event) {
                setDropHighlight(false);
                // Only ProcessorPmuEventRow items are used; processor rows or other objects in the
                // dropped array are ignored.
                if (event.data instanceof Object[]) {
                    for (Object object : (Object[]) event.data) {
                        if (object instanceof ProcessorPmuEventRow) {
                            dropEvent(((ProcessorPmuEventRow) object).getEvent());
                        }
                    }
                }
            }
        });
        // The drop target is disposed along with the outline.
        addDisposeListener(e -> dropTarget.dispose());
    }

    @Override
    public @NonNull SelectedEventsOutlineModel getModel() {
        return selectedModel;
    }

    /**
     * Selects the event, adding it under its processor.
     */
    public void dropEvent(@NonNull ProcessorPmuEventPair event) {
        // addEvent does nothing for an event already selected, so a repeated drop adds no row, but
        // the outline is still adjusted and redrawn.
        selectedModel.addEvent(event);
        adjust();
        redraw();
    }
}
