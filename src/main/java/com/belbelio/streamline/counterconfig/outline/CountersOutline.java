/*
 * An outline of counter rows that also acts as a drag source and reports which available event the
 * mouse is over. Mouse enter, hover, move and scroll events all resolve the row under the pointer,
 * and registered consumers are notified only when the hovered IAvailableEvent changes. They
 * receive null when the pointer is off such a row or leaves the widget. Rows are dragged through
 * the first registered LocalObjectTransfer. The two highlight methods share mHighlighted: each
 * unlights rows that no longer match, clears the set, then rescans the model rows and lights the
 * matches.
 */
package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.common.xml.counters.IAvailableEvent;
import com.belbelio.streamline.common.xml.counters.IConfiguredEvent;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.counterconfig.BaseCountersOutline;
import com.belbelio.streamline.utility.io.LocalObjectTransfer;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Composite;

public class CountersOutline extends BaseCountersOutline {

    /**
     * One instance is registered for track, move and wheel events, so every pointer event passes
     * through the same change filter.
     */
    private class MouseListener implements MouseTrackListener, MouseMoveListener, MouseWheelListener {

        /**
         * Last value sent to the listeners, compared by identity in fireChange; null means no
         * available-event row was under the pointer.
         */
        private @Nullable IAvailableEvent stockCounter = null;

        public MouseListener() {
        }

        /**
         * Enter, hover and scroll all re-run mouseMove, because scrolling can bring a different
         * row under a pointer that has not moved.
         */
        public void mouseEnter(MouseEvent e) {
            mouseMove(e);
        }

        @Override
        public void mouseExit(MouseEvent e) {
            // Leaving the widget reports null, unless null was already the last value reported.
            fireChange(null);
        }

        @Override
        public void mouseHover(MouseEvent e) {
            mouseMove(e);
        }

        @Override
        public void mouseMove(MouseEvent e) {
            final Row<SimpleColumn> overRow = overRow(e);
            // Any other row type, or no row at all, is reported as null.
            if (overRow instanceof IAvailableEventsRow) {
                final IAvailableEventsRow iAvaiableEventsRow = (IAvailableEventsRow) overRow;
                final @NonNull IAvailableEvent data = iAvaiableEventsRow.getData();
                fireChange(data);
            } else {
                fireChange(null);
            }
        }

        @Override
        public void mouseScrolled(MouseEvent e) {
            mouseMove(e);
        }

        private void fireChange(@Nullable IAvailableEvent availableEvent) {
            // Identity check, so moving within one row gives a single notification rather than one
            // per mouse event.
            if (stockCounter != availableEvent) {
                mouseListeners.forEach(l -> l.accept(availableEvent));
                stockCounter = availableEvent;
            }
        }
    }

    /**
     * Rows currently drawn as highlighted; each highlight call replaces its contents.
     */
    private @NonNull Set<@NonNull IAvailableEventsRow> mHighlighted = new HashSet<>();
    /**
     * Consumers notified by MouseListener.fireChange; filled and emptied through
     * addMouseCounterListener and removeMouseCounterListener.
     */
    private @NonNull List<@NonNull Consumer<@Nullable IAvailableEvent>> mouseListeners = new ArrayList<>();
    /**
     * Registers this outline as a copy-only drag source with a single Row transfer, ties the drag
     * source's disposal to the widget, and wires one MouseListener to three listener kinds.
     */
    public CountersOutline(Composite parent, @NonNull OutlineModel<SimpleColumn> model) {
        super(parent, model, true);

        // Set up drag and drop
        final DragSource dragSource = new DragSource(this, DND.DROP_COPY);
        // getDragSourceTransfer reads this array back and uses element zero.
        dragSource.setTransfer(new Transfer[]{LocalObjectTransfer.get(Row.class)});
        dragSource.addDragListener(new DragSourceListener() {

            @Override
            public void dragFinished(DragSourceEvent event) {
                CountersOutline.this.dragFinished(event);
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                try {
                    final @NonNull LocalObjectTransfer<Row<SimpleColumn>> transfer = getDragSourceTransfer();
                    // For an unsupported data type, doit is set to false and no data is supplied.
                    if (transfer.isSupportedType(event.dataType)) {
                        event.data = transfer.getTransferObjects();
                        event.doit = true;
                    } else {
                        event.doit = false;
                    }
                } catch (Exception ex) {
                    // Exceptions are printed and swallowed so they do not escape the drag
                    // listener.
                    ex.printStackTrace();
                }
            }

            @Override
            public void dragStart(DragSourceEvent event) {
                try {
                    final @NonNull LocalObjectTransfer<Row<SimpleColumn>> transfer = getDragSourceTransfer();
                    setDragStart(event, transfer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            private @NonNull LocalObjectTransfer<Row<SimpleColumn>> getDragSourceTransfer() throws Exception {
                // Throws when no transfer is registered; the cast relies on the first transfer
                // being the Row LocalObjectTransfer set in the constructor.
                final @NonNull Transfer @NonNull [] transfers = NullChecking.neverNull(dragSource.getTransfer());
                if (transfers.length > 0) {
                    final Transfer transfer = transfers[0];
                    return NullChecking.neverNull((LocalObjectTransfer<Row<SimpleColumn>>) transfer);
                } else {
                    throw new Exception("No Transfers item found in collection.");
                }
            }

        });
        // The DragSource is a separate widget resource, so it is disposed together with the
        // outline.
        addDisposeListener(e -> dragSource.dispose());
        final MouseListener mouseListener = new MouseListener();
        addMouseMoveListener(mouseListener);
        addMouseTrackListener(mouseListener);
        addMouseWheelListener(mouseListener);
    }

    /**
     * Listeners receive null when the pointer is over no available-event row.
     */
    public void addMouseCounterListener(@NonNull Consumer<@Nullable IAvailableEvent> listener) {
        mouseListeners.add(listener);
    }

    /**
     * @return The stock counters corresponding to the current selection.
     */
    public @NonNull Collection<@NonNull StockCounter> getSelectedStockCounters() {
        // Selected rows that are not StockCounterRow are skipped, so an empty or unrelated
        // selection yields an empty list.
        final ArrayList<@NonNull StockCounter> counters = new ArrayList<>();
        for (Row<SimpleColumn> row : getModel().getSelectionAsList()) {
            if (row instanceof StockCounterRow) {
                final StockCounterRow stockCounterRow = (StockCounterRow) row;
                counters.add(stockCounterRow.getCounter());
            }
        }
        return counters;
    }

    /**
     * @return The SPE events corresponding to the current selection.
     */
    public @NonNull Collection<@NonNull SpeTargetDescription> getSelectedSpeEvents() {
        final ArrayList<@NonNull SpeTargetDescription> speEvents = new ArrayList<>();
        for (Row<SimpleColumn> row : getModel().getSelectionAsList()) {
            // Only SpeTargetDescriptionRow rows contribute; other selected rows are ignored.
            if (row instanceof SpeTargetDescriptionRow) {
                final SpeTargetDescriptionRow spetargetDescriptionrow = (SpeTargetDescriptionRow) row;
                speEvents.add(spetargetDescriptionrow.getTargetDescription());
            }
        }
        return speEvents;
    }

    public void removeMouseCounterListener(@NonNull Consumer<@Nullable StockCounter> listener) {
        // List.remove drops the first equal element and does nothing if the listener was never
        // added.
        mouseListeners.remove(listener);
    }

    public void setHighlighted(@Nullable IConfiguredEvent counter) {
        // derivedFrom is the value of getDerivedFrom on the given configured counter, produced
        // through applyIfNonNull.
        final @Nullable IAvailableEvent derivedFrom = NullChecking.applyIfNonNull(counter, IConfiguredEvent::getDerivedFrom);
        mHighlighted.forEach(row -> {
            // Rows that still match keep their flag and are not redrawn; the scan below re-adds
            // them to the set.
            if (derivedFrom != row.getData()) {
                row.getBaseRow().setHighlighted(false);
                redrawRow(row.getBaseRow());
            }
        });
        mHighlighted.clear();
        final OutlineModel<SimpleColumn> model = getModel();
        for (Row<SimpleColumn> row : model.getRows()) {
            if (row instanceof IAvailableEventsRow) {
                final IAvailableEventsRow cwrow = (IAvailableEventsRow) row;
                // Identity match, and the break stops at the first hit, so at most one row is
                // highlighted. getData is declared non-null, so a null derivedFrom lights no row.
                if (cwrow.getData() == derivedFrom) {
                    mHighlighted.add(cwrow);
                    cwrow.getBaseRow().setHighlighted(true);
                    redrawRow(cwrow.getBaseRow());
                    break;
                }
            }
        }
    }

    public void setHighlightedSources(@NonNull Collection<@NonNull String> sources) {
        mHighlighted.forEach(row -> {
            // A lit row stays lit only if one of its sources is in the new collection. With
            // sources {"a"}, a row with ["a","b"] stays and a row with ["c"] goes dark; an empty
            // collection unlights all.
            if (row.getSources().stream().noneMatch(sources::contains)) {
                row.getBaseRow().setHighlighted(false);
                redrawRow(row.getBaseRow());
            }
        });
        mHighlighted.clear();
        final OutlineModel<SimpleColumn> model = getModel();
        for (Row<SimpleColumn> row : model.getRows()) {
            if (row instanceof IAvailableEventsRow) {
                final IAvailableEventsRow cwrow = (IAvailableEventsRow) row;
                // Unlike setHighlighted, every row sharing at least one source is lit, not just
                // the first.
                if (!cwrow.getSources().stream().noneMatch(sources::contains)) {
                    mHighlighted.add(cwrow);
                    cwrow.getBaseRow().setHighlighted(true);
                    redrawRow(cwrow.getBaseRow());
                }
            }
        }
    }

    @Override
    protected boolean isRowDraggable(Row<SimpleColumn> row) {
        // Only available-event rows whose base row is enabled can be dragged.
        if (!(row instanceof IAvailableEventsRow) || !((IAvailableEventsRow) row).getBaseRow().isEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    public void setSelection(ISelection selection) {
        super.setSelection(selection);
    }

}
