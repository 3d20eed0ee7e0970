/*
 * Builds a JFace wizard page with two side-by-side outlines: the left one lists the events of the
 * PMUs chosen on the previous page and can be filtered, and the right one holds the events the
 * user has picked. Double-click and drag from the left outline hand events to the right one, and
 * dropping onto the left outline removes the right outline's current selection. createControl
 * seeds the selected list from the default BarmanConfiguration, setVisible rebuilds the available
 * list and prunes deselected PMUs on each showing, and getProcessorsAndEvents turns the selected
 * rows back into per-PMU configurations. The page counts as complete only while the selected list
 * has rows, and getNextPage may divert to a DWT page for the ITM backend.
 */
package com.belbelio.streamline.barmancfg.wizard;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DataStorageBackend;
import com.belbelio.streamline.barmancfg.wizard.events.AvailableProcessorPmuRow;
import com.belbelio.streamline.barmancfg.wizard.events.PmuAvailableEventsOutline;
import com.belbelio.streamline.barmancfg.wizard.events.PmuSelectedEventsOutline;
import com.belbelio.streamline.barmancfg.wizard.events.ProcessorPmuCell;
import com.belbelio.streamline.barmancfg.wizard.events.ProcessorPmuEventPair;
import com.belbelio.streamline.barmancfg.wizard.events.ProcessorPmuEventRow;
import com.belbelio.streamline.barmancfg.wizard.events.SelectedEventsOutlineModel;
import com.belbelio.streamline.barmancfg.wizard.events.SelectedProcessorPmuRow;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmuEventDescription;
import com.belbelio.streamline.counterconfig.CountersMessages;
import com.belbelio.streamline.utility.SWTUtils;
import com.belbelio.streamline.utility.io.LocalObjectTransfer;
import com.belbelio.streamline.widget.FilterField;
import com.belbelio.streamline.widget.outline.IOutlineModelListener;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A wizard page where events are listed and the user can select which ones
 * should be enabled.
 */
public class BarmanSelectEventsPage extends WizardPage
{
    /**
     * Passed to the WizardPage constructor as the page name.
     */
    public static final String PAGE_NAME = "PAGE_3"; //$NON-NLS-1$
    public static final String PAGE_TITLE = BarmanWizardMessages.PAGE_3_TITLE;

    // Selects all rows of the focused outline on command key + A
    protected static final KeyListener SELECT_ALL_LISTENER = new KeyListener()
    {
        @Override
        public void keyPressed(final KeyEvent e)
        {
            // The unmodified accelerator ignores how modifiers alter the typed character, so the
            // natural key can be compared with the plain letter 'A'.
            final int accelerator = SWTKeySupport.convertEventToUnmodifiedAccelerator(e);
            final KeyStroke keyStroke = SWTKeySupport.convertAcceleratorToKeyStroke(accelerator);

            // A stroke made only of modifier keys is incomplete and is skipped.
            if (keyStroke.isComplete())
            {
                // The modifiers must equal the command key exactly, so command+Shift+A does not
                // select all.
                if ((keyStroke.getModifierKeys() == WorkspaceUtils.getCommandKey())
                        && (keyStroke.getNaturalKey() == 'A'))
                {
                    final Object source = e.getSource();
                    // One listener instance serves both outlines, so it acts on whichever outline
                    // raised the event and ignores any other source.
                    if (source instanceof Outline)
                    {
                        ((Outline)source).getModel().select();
                    }
                }
            }
        }

        @Override
        public void keyReleased(final KeyEvent e)
        {
        }
    };

    /**
     * Seeds the selected list from a configuration: for each processor it adds a PMU parent row,
     * then one child row per configured event ID, then a cycle-counter row if cycles are sampled.
     * For example, a processor with events {3, 8} and cycle sampling on yields one PMU row and
     * three event rows, with the cycle counter last. Each child is linked to its parent through
     * addChild and also added to the model itself.
     */
    public static void fillSelectedEvents(@NonNull final SelectedEventsOutlineModel selectedModel, @NonNull BarmanConfiguration barmanConfiguration)
    {
        for (final BarmanProcessorConfiguration procConfig : barmanConfiguration.getProcessors())
        {
            final ProcessorPmu pmu = procConfig.getProcessorPmu();
            final SelectedProcessorPmuRow pmuRow = new SelectedProcessorPmuRow(pmu);

            // The parent row goes in before its children, so the model holds it when they are
            // added.
            selectedModel.addRow(pmuRow);

            for (@NonNull
            final Integer event : procConfig.getEvents())
            {
                // The configured ID is looked up in the PMU's event map; an ID missing from that
                // map would hand null to neverNull.
                @NonNull
                final ProcessorPmuEventDescription eventDescription = NullChecking.neverNull(pmu.getEvents().get(event));
                final ProcessorPmuEventPair pair = new ProcessorPmuEventPair(pmu, eventDescription);
                final ProcessorPmuEventRow row = new ProcessorPmuEventRow(pair, selectedModel);
                pmuRow.addChild(row);
                selectedModel.addRow(row);
            }

            // The cycle counter is held as a flag, not among the event IDs, so its row is built
            // separately from the map entry under CYCLE_COUNTER_KEY.
            if (procConfig.isSampleCycleCounter())
            {
                @NonNull
                final ProcessorPmuEventDescription eventDescription =
                        NullChecking.neverNull(pmu.getEvents().get(ProcessorPmuEventDescription.CYCLE_COUNTER_KEY));
                final ProcessorPmuEventPair pair = new ProcessorPmuEventPair(pmu, eventDescription);
                final ProcessorPmuEventRow row = new ProcessorPmuEventRow(pair, selectedModel);
                pmuRow.addChild(row);
                selectedModel.addRow(row);
            }
        }
    }

    /**
     * Reverses fillSelectedEvents: it walks every row, skips PMU rows, and groups event IDs by
     * PMU, turning cycle-counter rows into a flag instead of an ID. For example, rows for events 5
     * and 9 plus the cycle counter on one PMU give a single configuration with flag true and IDs
     * {5, 9}.
     */
    protected static @NonNull List<@NonNull BarmanProcessorConfiguration> extractProcessorsAndEvents(
            @NonNull final OutlineModel<SimpleColumn> model)
    {
        final Map<ProcessorPmu, Set<@NonNull Integer>> pmuEvents = new HashMap<>();
        final Map<ProcessorPmu, Boolean> pmuCycleCounters = new HashMap<>();

        for (final Row<SimpleColumn> pRow : model.getRows())
        {
            if (pRow instanceof ProcessorPmuEventRow)
            {
                final ProcessorPmuEventRow eRow = (ProcessorPmuEventRow)pRow;
                final ProcessorPmuEventPair event = eRow.getEvent();
                final ProcessorPmu pmu = event.getPmu();
                Set<@NonNull Integer> eventsSet = pmuEvents.get(pmu);

                // The set is created before the cycle-counter check, so a PMU whose only row is
                // the cycle counter still gets an empty set and a key in both maps.
                if (eventsSet == null)
                {
                    eventsSet = new HashSet<>();
                    pmuEvents.put(pmu, eventsSet);
                }

                if (event.isCycleCounter())
                {
                    // TRUE overwrites an earlier FALSE, and the putIfAbsent below never replaces
                    // an earlier TRUE. Either row order, cycle then event 5 or event 5 then cycle,
                    // ends as TRUE with {5}.
                    pmuCycleCounters.put(pmu, Boolean.TRUE);
                }
                else
                {
                    pmuCycleCounters.putIfAbsent(pmu, Boolean.FALSE);
                    eventsSet.add(NullChecking.neverNull(event.getEvent().getEventID()));
                }
            }
        }

        // Every branch above puts a key for the PMU into both maps, so their sizes match.
        assert pmuEvents.size() == pmuCycleCounters.size();
        final List<@NonNull BarmanProcessorConfiguration> result = new ArrayList<>();

        // Output order follows HashMap iteration, not row order, and a PMU with no event rows
        // yields no configuration.
        for (final Map.Entry<ProcessorPmu, Boolean> pmuCycleCountersEntry : pmuCycleCounters.entrySet())
        {
            final ProcessorPmu pmu = NullChecking.neverNull(pmuCycleCountersEntry.getKey());
            result.add(new BarmanProcessorConfiguration(pmu, NullChecking.neverNull(pmuCycleCountersEntry.getValue()),
                    NullChecking.neverNull(pmuEvents.get(pmu))));
        }

        return result;
    }

    /**
     * Replaces every row of the available model with one parent row per PMU; nothing happens while
     * the model is null, as before createControl has run. Copying into a TreeSet lists PMUs in
     * their natural order whatever order the given set has. selectedModel must be non-null
     * whenever eventsModel is, which holds because createControl assigns both.
     */
    private static void fillEventsTable(@NonNull Set<@NonNull ProcessorPmu> pmus, @Nullable OutlineModel<SimpleColumn> eventsModel,
            @Nullable SelectedEventsOutlineModel selectedModel, @Nullable Pattern availableEventsFilterPattern)
    {
        if (eventsModel != null)
        {
            eventsModel.removeAllRows();

            for (final ProcessorPmu pmu : new TreeSet<>(pmus))
            {
                eventsModel.addRow(
                        new AvailableProcessorPmuRow(pmu, NullChecking.neverNull(selectedModel), availableEventsFilterPattern),
                        true);
            }
        }
    }

    /**
     * Created once on demand in getNextPage and reused on later calls.
     */
    private @Nullable
    WizardPage page = null; // Page 4

    private @Nullable
    SelectedEventsOutlineModel selectedModel;

    /**
     * Supplies the data storage backend that getNextPage checks.
     */
    private final @NonNull BarmanSelectConfigOptionsPage configOptionsPage;

    /**
     * Seeds the selected list in createControl and is passed to the DWT page.
     */
    private @NonNull
    BarmanConfiguration defaults;

    /**
     * Cached result of getNextPage, cleared each time this page becomes visible so it is derived
     * again from the current choices.
     */
    private @Nullable IWizardPage nextPage;

    /**
     * Assigned in createControl; null until then, which applyFilter does not allow.
     */
    private @Nullable PmuAvailableEventsOutline outlineAvailable;

    /**
     * Model of the left outline; also assigned in createControl.
     */
    private @Nullable OutlineModel<SimpleColumn> availableModel;

    /**
     * Its pattern is read in setVisible, so createControl must run before the page is shown.
     */
    private @Nullable FilterField mFilterField;

    /**
     * Create the wizard page
     * @param defaults The default values.
     * @param configOptionsPage The configuration options page.
     */
    public BarmanSelectEventsPage(@NonNull BarmanConfiguration defaults,
            @NonNull BarmanSelectConfigOptionsPage configOptionsPage)
    {
        // No page image is given.
        super(PAGE_NAME, PAGE_TITLE, null);
        this.defaults = defaults;
        this.configOptionsPage = configOptionsPage;
    }

    @Override
    public void createControl(final Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns of equal width hold the available and the selected halves.
        composite.setLayout(new GridLayout(2, true));

        Composite compositeAvailable = new Composite(composite, SWT.NONE);
        compositeAvailable.setLayout(new GridLayout(1, true));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(compositeAvailable);

        Composite compositeSelected = new Composite(composite, SWT.NONE);
        compositeSelected.setLayout(new GridLayout(1, true));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(compositeSelected);

        Label labelAvailable = SWTUtils.createLabel(compositeAvailable, BarmanWizardMessages.PAGE_3_LABEL_AVAILABLE_EVENT_LIST,
                BarmanWizardMessages.PAGE_3_TOOLTIP_AVAILABLE_EVENT_LIST, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).applyTo(labelAvailable);

        Composite wrapperAvailable = new Composite(compositeAvailable, SWT.BORDER);
        GridLayoutFactory.fillDefaults().applyTo(wrapperAvailable);

        // Create model for available counters
        final OutlineModel<SimpleColumn> modelAvailable = new OutlineModel<>();
        SimpleColumn columnAvailable = new SimpleColumn(SWT.NONE, BarmanWizardMessages.PAGE_3_LABEL_AVAILABLE_EVENT_LIST,
                BarmanWizardMessages.PAGE_3_TOOLTIP_AVAILABLE_EVENT_LIST);
        columnAvailable.setPrimary(true);
        columnAvailable.setRowCell(new ProcessorPmuCell());
        columnAvailable.setNoMaxWidth();
        modelAvailable.addColumn(columnAvailable);

        // Each filter change rebuilds the available list through applyFilter with the field's
        // current pattern.
        mFilterField = new FilterField(wrapperAvailable, field -> applyFilter(field.getPattern()), CountersMessages.FILTER_WATERMARK,
                CountersMessages.FILTER_TOOLTIP);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mFilterField);

        PmuAvailableEventsOutline outlineAvailable = new PmuAvailableEventsOutline(wrapperAvailable, modelAvailable);
        this.outlineAvailable = outlineAvailable;
        GridDataFactory.fillDefaults().grab(true, true).applyTo(outlineAvailable);
        // The wrapper's width hint is its computed preferred width plus 17.
        GridDataFactory.fillDefaults().grab(true, true).hint(wrapperAvailable.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 17, SWT.DEFAULT)
            .applyTo(wrapperAvailable);
        outlineAvailable.addKeyListener(SELECT_ALL_LISTENER);
        availableModel = modelAvailable;
        // Lazy adjustment is switched off only while applyFilter rebuilds the list.
        outlineAvailable.setAllowLazyAdjust(true);
        outlineAvailable.adjustScrollBarsForContent();
        outlineAvailable.redraw();

        Label labelSelected = SWTUtils.createLabel(compositeSelected, BarmanWizardMessages.PAGE_3_LABEL_SELECTED_EVENT_LIST,
                BarmanWizardMessages.PAGE_3_TOOLTIP_SELECTED_EVENT_LIST, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).applyTo(labelSelected);

        Composite wrapperSelected = new Composite(compositeSelected, SWT.BORDER);
        GridLayoutFactory.fillDefaults().applyTo(wrapperSelected);

        // Create model for selected counters
        final SelectedEventsOutlineModel modelSelected = new SelectedEventsOutlineModel();
        SimpleColumn columnSelected = new SimpleColumn(SWT.NONE, BarmanWizardMessages.PAGE_3_LABEL_SELECTED_EVENT_LIST,
                BarmanWizardMessages.PAGE_3_TOOLTIP_SELECTED_EVENT_LIST);
        columnSelected.setPrimary(true);
        columnSelected.setRowCell(new ProcessorPmuCell());
        columnSelected.setNoMaxWidth();
        modelSelected.addColumn(columnSelected);

        final PmuSelectedEventsOutline outlineSelected = new PmuSelectedEventsOutline(wrapperSelected, modelSelected);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(outlineSelected);
        GridDataFactory.fillDefaults().grab(true, true).hint(wrapperSelected.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 17, SWT.DEFAULT)
            .applyTo(wrapperSelected);
        // On the selected outline, Backspace or Delete with no modifier removes the selected rows,
        // and every other key goes to the shared select-all handling.
        outlineSelected.addKeyListener(new KeyListener()
        {
            @Override
            public void keyPressed(final KeyEvent e)
            {
                // A zero stateMask means no modifier is held, so for example Shift+Delete falls
                // through to the select-all check instead.
                if ((e.stateMask == 0) && ((e.keyCode == SWT.BS) || (e.keyCode == SWT.DEL))) //  Handle backspace and delete
                {
                    outlineSelected.getModel().removeSelection();
                }
                else
                {
                    SELECT_ALL_LISTENER.keyPressed(e);
                }
            }

            @Override
            public void keyReleased(final KeyEvent e)
            {
                SELECT_ALL_LISTENER.keyReleased(e);
            }
        });

        // Double click moves the selected available events to the selected list
        outlineAvailable.addListener(SWT.MouseDoubleClick, e ->
        {
            // Walks the whole current selection of the available list; PMU parent rows are skipped
            // and only event rows are handed to the selected outline's dropEvent.
            for (final Row<SimpleColumn> row : modelAvailable.getSelectionAsList())
            {
                if (row instanceof ProcessorPmuEventRow)
                {
                    @NonNull
                    final
                    ProcessorPmuEventRow r = NullChecking.neverNull((ProcessorPmuEventRow)row);
                    final @NonNull ProcessorPmuEventPair event = r.getEvent();
                    outlineSelected.dropEvent(event);
                }
            }

            // Repaints the available list after the events have been handed over.
            outlineAvailable.redraw();
        });

        // Of the model's notifications, only added and removed rows are handled: they refresh the
        // available outline's scroll bars and paint, and recompute page completeness from the row
        // count.
        modelSelected.addListener(new IOutlineModelListener<SimpleColumn>()
        {
            @Override
            public void selectionWillChange(final OutlineModel<SimpleColumn> model)
            {
            }

            @Override
            public void selectionDidChange(final OutlineModel<SimpleColumn> model)
            {
            }

            @Override
            public void rowsWillBeRemoved(final OutlineModel<SimpleColumn> model, final Row<SimpleColumn>[] row)
            {
            }

            @Override
            public void rowsWereRemoved(final OutlineModel<SimpleColumn> model, final Row<SimpleColumn>[] row)
            {
                // The available list is repainted whenever the selected list changes, including
                // removals by key or by drop.
                outlineAvailable.adjustScrollBarsForContent();
                outlineAvailable.redraw();
                // Set the page complete once again
                setPageComplete(modelSelected.getRows().size() > 0);
            }

            @Override
            public void rowsAdded(final OutlineModel<SimpleColumn> model, final Row<SimpleColumn>[] row)
            {
                outlineAvailable.adjustScrollBarsForContent();
                outlineAvailable.redraw();
                // Set the page complete once again
                setPageComplete(modelSelected.getRows().size() > 0);
            }

            @Override
            public void sorted(OutlineModel<SimpleColumn> model, boolean wasUserInitiated)
            {
            }

            @Override
            public void sortCleared(OutlineModel<SimpleColumn> model)
            {
            }
        });

        // The available list is a copy-only drag source carrying Row objects through the local
        // object transfer.
        DragSource dragSource = new DragSource(outlineAvailable, DND.DROP_COPY);
        dragSource.setTransfer(new Transfer[] { LocalObjectTransfer.get(Row.class) });
        dragSource.addDragListener(new DragSourceListener()
        {
            @SuppressWarnings("null")
            @Override
            public void dragFinished(DragSourceEvent event)
            {
                // Drag completion is handed to the outline.
                outlineAvailable.dragFinished(event);
            }

            @Override
            public void dragSetData(DragSourceEvent event)
            {
                /*
                 * Provide the data of the requested type.
                 */
                try
                {
                    @NonNull
                    LocalObjectTransfer<Row<SimpleColumn>> transfer = getDragSourceTransfer();
                    // Data is given only for the supported type; for any other requested type doit
                    // is false, which rejects the transfer.
                    if (transfer.isSupportedType(event.dataType))
                    {
                        event.data = transfer.getTransferObjects();
                        event.doit = true;
                    }
                    else
                    {
                        event.doit = false;
                    }
                }
                catch (Exception exception)
                {
                    // Any exception is printed and swallowed, leaving event.data and doit as they
                    // were.
                    exception.printStackTrace();
                }
            }

            @Override
            public void dragStart(DragSourceEvent event)
            {
                try
                {
                    @NonNull
                    LocalObjectTransfer<Row<SimpleColumn>> transfer = getDragSourceTransfer();
                    // The outline is given the event and the transfer when the drag starts.
                    outlineAvailable.setDragStart(event, transfer);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }

            /**
             * @return the LocalObjectTransfer<Row<SimpleColumn>> that is being used
             */
            protected @NonNull
            LocalObjectTransfer<Row<SimpleColumn>> getDragSourceTransfer() throws Exception
            {
                // The array set on this drag source has exactly one element, a
                // LocalObjectTransfer, which the cast below depends on.
                final Transfer @NonNull [] transfers = NullChecking.neverNull(dragSource.getTransfer());

                if (transfers.length > 0)
                {
                    final Transfer transfersItem = transfers[0];
                    return NullChecking.neverNull((LocalObjectTransfer<Row<SimpleColumn>>)transfersItem);
                }
                throw new Exception("No Transfers item found in collection."); //$NON-NLS-1$
            }
        });

        // The selected outline is a move-only drag source with the same transfer type; no drag
        // listener is attached here.
        DragSource dragSource1 = new DragSource(outlineSelected, DND.DROP_MOVE);
        dragSource1.setTransfer(new Transfer[] { LocalObjectTransfer.get(Row.class) });

        // The available list accepts moves, so selected rows can be dragged back to it.
        DropTarget dropTarget = new DropTarget(outlineAvailable, DND.DROP_MOVE);
        dropTarget.setTransfer(new Transfer[] { LocalObjectTransfer.get(Row.class) });
        dropTarget.addDropListener(new DropTargetListener()
        {
            @Override
            public void dragEnter(DropTargetEvent event)
            {
                // Forces the move operation whatever the user's modifier keys request.
                event.detail = DND.DROP_MOVE; // Always move
                outlineAvailable.setDropHighlight(true);
            }

            @Override
            public void dragLeave(DropTargetEvent event)
            {
                outlineAvailable.setDropHighlight(false);
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event)
            {
                event.detail = DND.DROP_MOVE; // Always move
                outlineAvailable.setDropHighlight(true);
            }

            @Override
            public void dragOver(DropTargetEvent event)
            {
                event.detail = DND.DROP_MOVE;
            }

            // Does not read event.data: it removes whatever is selected in the selected model at
            // the moment of the drop, then clears the highlight.
            @Override
            public void drop(DropTargetEvent event)
            {
                // Dropping selected events back onto the available list removes them
                modelSelected.removeSelection();
                outlineAvailable.setDropHighlight(false);
            }

            @Override
            public void dropAccept(DropTargetEvent event)
            {
            }
        });

        // Fill initial lists
        availableModel = modelAvailable;
        // The selected model is stored before seeding, so getProcessorsAndEvents and
        // fillEventsTable can reach it from here on.
        selectedModel = modelSelected;
        // The defaults are loaded only here, once per control creation; later showings only prune
        // rows.
        fillSelectedEvents(NullChecking.neverNull(selectedModel), defaults);
        outlineSelected.adjust();

        // The page control must be set before the initial completeness check below.
        setControl(composite);

        // Disable the next button if there is nothing selected
        setPageComplete(modelSelected.getRows().size() > 0);
    }

    /**
     * Computes the next page lazily and caches it until the page is shown again. With the ITM
     * backend and at least one M-profile PMU selected, it goes to a DWT page that is given the
     * default next page; in every other case, such as an A-profile PMU or a different backend, it
     * returns the default next page.
     */
    @Override
    public IWizardPage getNextPage()
    {
        if (nextPage == null)
        {
            final @NonNull IWizardPage defaultNextPage = NullChecking.neverNull(super.getNextPage());
            nextPage = defaultNextPage;

            // Page 4
            final DataStorageBackend backend = configOptionsPage.getDataStorageBackend();
            // The profile check uses the PMUs chosen on the previous page, not the rows in the
            // selected list.
            final @NonNull Set<@NonNull ProcessorPmu> pmus = getSelectedPmus();

            if ((backend != null) && backend.equals(DataStorageBackend.ITM_INTERFACE))
            {
                boolean hasARProfile = false;
                boolean hasMProfile = false;

                for (final ProcessorPmu pmu : pmus)
                {
                    if (pmu.getProfile().isMProfile())
                    {
                        hasMProfile = true;
                    }
                    else
                    {
                        hasARProfile = true;
                    }
                }

                if (hasMProfile)
                {
                    // With ITM, the code expects M-profile and A/R-profile PMUs never to be
                    // selected together.
                    assert !hasARProfile;

                    // The DWT page keeps the default next page it got when first made, even if
                    // later calls compute it again.
                    if (page == null)
                    {
                        final @NonNull IWizard wizard = NullChecking.neverNull(getWizard());
                        page = new BarmanDWTConfigPage(wizard, defaultNextPage, defaults);
                    }

                    nextPage = page;
                }
            }
        }

        return nextPage;
    }

    /**
     * @return The list of all selected PMUs and the selected events for each of them
     */
    public @Nullable
    List<@NonNull BarmanProcessorConfiguration> getProcessorsAndEvents()
    {
        // Local copy of the field so the null check also covers the call that follows.
        final OutlineModel<SimpleColumn> model = selectedModel;

        if (model != null)
        {
            return extractProcessorsAndEvents(model);
        }

        // Null only before createControl has created the selected model.
        return null;
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);

        // Each showing rebuilds the available list using the filter pattern in effect.
        if (visible)
        {
            // Regenerate the available events table
            fillEventsTable(NullChecking.neverNull(mFilterField).getPattern());

            // Regenerate the selected events rows
            final @NonNull BarmanSelectProcessorsPage page = NullChecking.neverNull((BarmanSelectProcessorsPage)getPreviousPage());
            // Drops selected rows for PMUs no longer chosen on the previous page, so stale events
            // are not kept.
            if (selectedModel != null)
            {
                selectedModel.removeRowsForOtherPmus(page.getSelectedPmus());
            }

            // Forces getNextPage to re-evaluate against the current backend and PMU choices.
            nextPage = null;
        }
    }

    /**
     * Reads the PMUs from the previous page and passes this page's models on to the static
     * rebuild.
     */
    protected void fillEventsTable(@Nullable Pattern availableEventsFilterPattern)
    {
        final @NonNull Set<@NonNull ProcessorPmu> pmus = getSelectedPmus();
        fillEventsTable(pmus, availableModel, selectedModel, availableEventsFilterPattern);
    }

    /**
     * Rebuilds the available list for a new filter with selection notifications silenced, then
     * restores the prior notification state rather than forcing it on, adjusts the scroll bars
     * once and repaints.
     */
    private void applyFilter(@Nullable Pattern pattern)
    {
        final @NonNull OutlineModel<SimpleColumn> model = NullChecking.neverNull(availableModel);
        final @NonNull PmuAvailableEventsOutline outline = NullChecking.neverNull(outlineAvailable);

        outline.setAllowLazyAdjust(false);

        // modify tree without updating selection
        final boolean canNotify = model.getSelection().canNotify();
        // Silences selection notifications while rows are replaced, so clearing the list does not
        // notify listeners of selection changes.
        model.getSelection().setNotify(false);
        fillEventsTable(pattern);
        // Lazy adjustment is re-enabled before the single explicit scroll-bar adjustment below.
        outline.setAllowLazyAdjust(true);

        // restore notification state, adjust scroll parameters and repaint
        model.getSelection().setNotify(canNotify);
        outline.adjustScrollBarsForContent();
        outline.redraw();
    }

    /**
     * Requires the previous page to be a BarmanSelectProcessorsPage; any other page type makes the
     * cast throw ClassCastException.
     */
    private @NonNull
    Set<@NonNull ProcessorPmu> getSelectedPmus()
    {
        final @NonNull BarmanSelectProcessorsPage page = NullChecking.neverNull((BarmanSelectProcessorsPage)getPreviousPage());
        return NullChecking.neverNull(page.getSelectedPmus());
    }
}
