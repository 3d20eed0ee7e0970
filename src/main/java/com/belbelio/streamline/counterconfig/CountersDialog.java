/*
 * Edits a CounterConfiguration read from an idle target. A filterable outline on the left lists
 * the available stock counters and SPE targets, an outline on the right lists the configured
 * events, and a read-only text shows the description of the event under the pointer.
 * Double-clicks, the Add button and drops on the configured side all go through addSelected, which
 * changes the shared Configurations model. The dialog listens to that model, and each callback
 * ends in handleReload, which refills the available side with the current filter and greys what
 * can no longer be added. configureCounters saves the result to the target only on OK.
 */
package com.belbelio.streamline.counterconfig;

import com.belbelio.streamline.common.xml.counters.IAvailableEvent;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.counterconfig.model.Configurations;
import com.belbelio.streamline.counterconfig.model.CounterConfiguration;
import com.belbelio.streamline.counterconfig.outline.BaseRowCell;
import com.belbelio.streamline.counterconfig.outline.CategoryRow;
import com.belbelio.streamline.counterconfig.outline.ConfigurationsOutline;
import com.belbelio.streamline.counterconfig.outline.CountersOutline;
import com.belbelio.streamline.counterconfig.outline.SpeTargetDescriptionRow;
import com.belbelio.streamline.counterconfig.outline.StockCounterRow;
import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.databrowser.IdleTargetXml;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.utility.io.LocalObjectTransfer;
import com.belbelio.streamline.widget.Error;
import com.belbelio.streamline.widget.FilterField;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The counter configuration dialog: the events the target offers on the left, the events it
 * collects on the right. Events are added by dragging, double-clicking or the Add button;
 * double-clicking a collected counter turns event-based sampling on it on or off. Templates and
 * configuration files are imported, configurations exported, and on OK the configuration is given
 * to the target.
 */
public class CountersDialog extends TitleAreaDialog implements Configurations.IListener {
    private static final String XML_FILTER = "*.xml"; //$NON-NLS-1$

    /**
     * The configuration is edited in place while the dialog is open. Cancel therefore leaves those
     * in-memory changes; it only skips the save in configureCounters.
     */
    private final @NonNull CounterConfiguration mConfig;
    /**
     * These widget fields stay null until createDialogArea builds them, so every user checks them
     * before use.
     */
    private @Nullable CountersOutline mAvailableOutline;
    private @Nullable ConfigurationsOutline mConfigurationsOutline;
    private @Nullable FilterField mFilterField;
    private @Nullable Text mDescription;
    private @Nullable ImportTemplateAction mImportTemplateAction;

    /**
     * Reads the configuration of the target at targetAddress, lets the user change it and gives it
     * back to the target on OK. Errors are shown to the user.
     */
    public static void configureCounters(Shell shell, @NonNull TargetAddressString targetAddress) {
        // try-with-resources closes the target connection after the dialog and any save are done,
        // or when an error is thrown.
        try (IdleTargetXml target = new IdleTargetXml(targetAddress)) {
            final CounterConfiguration config = new CounterConfiguration(target, true);
            final CountersDialog dialog = new CountersDialog(shell, config);
            if (dialog.open() == Window.OK) {
                try {
                    // A failed save gets its own message, so it is told apart from a failed
                    // connection.
                    config.save(true);
                } catch (IOException exception) {
                    Error.show(CountersMessages.UNABLE_TO_SAVE, exception, true);
                }
            }
        } catch (IOException exception) {
            // This catches IOException from opening the target or reading its configuration.
            Error.show(CountersMessages.UNABLE_TO_CONNECT, exception, true);
        }
    }

    public CountersDialog(Shell parentShell, @NonNull CounterConfiguration config) {
        super(parentShell);
        mConfig = config;
        // Resize and maximize are added to the default style so that both outlines can be
        // enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    }

    public @NonNull CounterConfiguration getConfig() {
        return mConfig;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(CountersMessages.DIALOG_TITLE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(CountersMessages.DIALOG_TITLE);
        setMessage(CountersMessages.DIALOG_MESSAGE);
        final Composite area = (Composite) super.createDialogArea(parent);
        final Composite composite = new Composite(area, SWT.NONE);
        // The grid has two equal columns. The toolbar and the description span both, and each
        // event side fills one. The 800x500 hint sets the starting size.
        GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(true).applyTo(composite);
        GridDataFactory.fillDefaults().grab(true, true).hint(800, 500).applyTo(composite);

        // Grid cells are filled in creation order: toolbar, available side, configured side, then
        // the description. Reordering these calls rearranges the layout.
        createToolbar(composite);
        createAvailableSide(composite);
        createConfiguredSide(composite);

        final Text description = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).hint(SWT.DEFAULT, 48).applyTo(description);
        mDescription = description;

        // Adding the listener makes Configurations call handleListenersChanged on it, which leads
        // to handleReload and queues an asynchronous refill. Removing it on dispose stops the
        // model calling into disposed widgets.
        mConfig.getConfigurations().addListener(this);
        composite.addDisposeListener(e -> mConfig.getConfigurations().removeListener(this));
        // This fills the list at once, without a filter; the refill queued above runs again later.
        fillAvailable(null);
        return area;
    }

    private void createToolbar(@NonNull Composite composite) {
        final Composite bar = new Composite(composite, SWT.NONE);
        // There are four columns: one for the template toolbar and three for the push buttons.
        GridLayoutFactory.fillDefaults().numColumns(4).applyTo(bar);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(bar);

        final ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
        final ImportTemplateAction importTemplateAction = new ImportTemplateAction(this);
        toolBarManager.add(importTemplateAction);
        toolBarManager.createControl(bar);
        // The action is kept so that close() can dispose it.
        mImportTemplateAction = importTemplateAction;

        createButton(bar, CountersMessages.IMPORT_CONFIGURATION, CountersMessages.IMPORT_CONFIGURATION_TOOLTIP, this::importConfiguration);
        createButton(bar, CountersMessages.EXPORT_CONFIGURATION, CountersMessages.EXPORT_CONFIGURATION_TOOLTIP, this::exportConfiguration);
        createButton(bar, CountersMessages.LOAD_DEFAULTS, CountersMessages.LOAD_DEFAULTS_TOOLTIP, this::loadDefaults);
    }

    /**
     * Unlike the dialog's own createButton(parent, id, label, default), this helper has no button
     * id and simply runs action on each selection.
     */
    private static @NonNull Button createButton(@NonNull Composite parent, @NonNull String text, @NonNull String toolTip,
            @NonNull Runnable action) {
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setToolTipText(toolTip);
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    private void createAvailableSide(@NonNull Composite composite) {
        final Composite side = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(side);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(side);
        new Label(side, SWT.NONE).setText(CountersMessages.AVAILABLE_EVENTS);

        // Every change of the filter refills the available outline using the field's current
        // pattern.
        final FilterField filterField = new FilterField(side, field -> fillAvailable(field.getPattern()),
                CountersMessages.FILTER_WATERMARK, CountersMessages.FILTER_TOOLTIP);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(filterField);
        mFilterField = filterField;

        final OutlineModel<SimpleColumn> model = new OutlineModel<>();
        final SimpleColumn column = new SimpleColumn(0, CountersMessages.AVAILABLE_EVENTS, new BaseRowCell());
        column.setPrimary(true);
        column.setNoMaxWidth();
        model.addColumn(column);
        final CountersOutline outline = new CountersOutline(side, model);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(outline);
        // Hovering over an event shows its description in the text below both outlines.
        outline.addMouseCounterListener(this::showDescription);
        // A double-click adds the whole current selection, not only the row under the pointer.
        outline.addListener(SWT.MouseDoubleClick, e -> addSelected());
        mAvailableOutline = outline;

        createButton(side, CountersMessages.ADD, CountersMessages.ADD_TOOLTIP, this::addSelected);
    }

    private void createConfiguredSide(@NonNull Composite composite) {
        final Composite side = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(side);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(side);
        new Label(side, SWT.NONE).setText(CountersMessages.CONFIGURED_EVENTS);

        final OutlineModel<SimpleColumn> model = new OutlineModel<>();
        final SimpleColumn column = new SimpleColumn(0, CountersMessages.CONFIGURED_EVENTS, new BaseRowCell());
        column.setPrimary(true);
        column.setNoMaxWidth();
        model.addColumn(column);
        // The configured outline is given the same Configurations instance that the rest of the
        // dialog changes.
        final ConfigurationsOutline outline = new ConfigurationsOutline(side, model, mConfig.getConfigurations());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(outline);
        // See toggleEbs: the double-click has an effect only on a single selected counter that
        // supports sampling.
        outline.addListener(SWT.MouseDoubleClick, e -> toggleEbs());
        outline.addListener(SWT.KeyDown, e -> {
            // Only a plain Delete or Backspace removes rows; with any modifier held the key is
            // ignored.
            if (e.stateMask == 0 && (e.keyCode == SWT.DEL || e.keyCode == SWT.BS)) {
                outline.deleteSelection();
            }
        });
        // Only selectionDidChange does anything: it highlights the first selected configured event
        // in the available outline. The other callbacks are required by the interface and left
        // empty.
        model.addListener(new com.belbelio.streamline.widget.outline.IOutlineModelListener<SimpleColumn>() {
            @Override
            public void selectionWillChange(OutlineModel<SimpleColumn> _model) {
            }

            @Override
            public void selectionDidChange(OutlineModel<SimpleColumn> _model) {
                // The available side is built before this side, so the field is normally set by
                // the time the selection changes.
                final CountersOutline available = mAvailableOutline;
                if (available != null) {
                    available.setHighlighted(outline.getFirstSelectedEvent());
                }
            }

            @Override
            public void rowsWillBeRemoved(OutlineModel<SimpleColumn> _model, Row<SimpleColumn>[] rows) {
            }

            @Override
            public void rowsWereRemoved(OutlineModel<SimpleColumn> _model, Row<SimpleColumn>[] rows) {
            }

            @Override
            public void rowsAdded(OutlineModel<SimpleColumn> _model, Row<SimpleColumn>[] rows) {
            }

            @Override
            public void sorted(OutlineModel<SimpleColumn> _model, boolean wasUserInitiated) {
            }

            @Override
            public void sortCleared(OutlineModel<SimpleColumn> _model) {
            }
        });
        mConfigurationsOutline = outline;

        // Only drops carrying the LocalObjectTransfer for Row are accepted.
        final DropTarget dropTarget = new DropTarget(outline, DND.DROP_COPY | DND.DROP_MOVE);
        dropTarget.setTransfer(new Transfer[] { LocalObjectTransfer.get(Row.class) });
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                // The drop is always reported as a copy, on entry and whenever the modifier keys
                // change.
                event.detail = DND.DROP_COPY;
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event) {
                event.detail = DND.DROP_COPY;
            }

            @Override
            public void drop(DropTargetEvent event) {
                // The transferred rows are not read; the drop adds whatever is selected in the
                // available outline.
                addSelected();
            }
        });

        createButton(side, CountersMessages.REMOVE, CountersMessages.REMOVE_TOOLTIP, outline::deleteSelection);
    }

    /**
     * Shows the description of the event under the pointer.
     */
    private void showDescription(@Nullable IAvailableEvent event) {
        final Text description = mDescription;
        if (description == null || description.isDisposed()) {
            return;
        }
        // A stock counter shows its title, followed by ': ' and its description when that is
        // non-empty. For example, a title Cycles with an empty description shows just Cycles.
        // Other events use toString, and null clears the text.
        if (event instanceof StockCounter) {
            final StockCounter counter = (StockCounter) event;
            final String text = counter.getDescription();
            description.setText(counter.getDisplayTitle() + (text != null && !text.isEmpty() ? ": " + text : "")); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (event != null) {
            description.setText(event.toString());
        } else {
            description.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * Fills the available outline with the categories and events that match pattern (all when
     * null). An event that cannot be added any more is shown greyed.
     */
    private void fillAvailable(@Nullable Pattern pattern) {
        final CountersOutline outline = mAvailableOutline;
        if (outline == null || outline.isDisposed()) {
            return;
        }
        final Configurations configurations = mConfig.getConfigurations();
        final OutlineModel<SimpleColumn> model = outline.getModel();
        // Selection notification is switched off while the rows are rebuilt. It is then restored
        // to its previous value rather than forced on.
        final boolean canNotify = model.getSelection().canNotify();
        model.getSelection().setNotify(false);
        // The whole tree is rebuilt on every call.
        model.removeAllRows();
        for (Category category : mConfig.getEvents().getCategories()) {
            final CategoryRow categoryRow = new CategoryRow(category);
            for (StockCounter counter : category) {
                // A counter is kept when the pattern matches its category name or its title, so a
                // filter that hits a category name shows all of that category's counters.
                if (matches(pattern, category.getName(), counter.getDisplayTitle())) {
                    final StockCounterRow row = new StockCounterRow(counter);
                    // Such a counter is greyed, not hidden, when every one of its combinations is
                    // either in use or has no room left in its counter set.
                    row.setEnabled(configurations.atLeastOneCombinationIsntEnabledAndCanBe(counter));
                    categoryRow.addChild(row);
                }
            }
            // Categories with no matching counter are left out; those that are kept are opened so
            // that the matches are visible.
            if (categoryRow.hasChildren()) {
                categoryRow.setOpen(true);
                model.addRow(categoryRow, true);
            }
        }
        // All SPE targets are grouped under one extra category, placed after the stock categories.
        final CategoryRow speRow = new CategoryRow(CountersMessages.SPE_CATEGORY, true);
        for (SpeTargetDescription spe : mConfig.getEvents().getAvailableSpeTargetDescriptions()) {
            if (matches(pattern, CountersMessages.SPE_CATEGORY, spe.toString())) {
                final SpeTargetDescriptionRow row = new SpeTargetDescriptionRow(spe);
                // An SPE target that is already collected, compared by id, is greyed.
                row.setEnabled(!configurations.isAlreadyAddedToCollectEvents(spe));
                speRow.addChild(row);
            }
        }
        if (speRow.hasChildren()) {
            model.addRow(speRow, true);
        }
        // Scroll bars and painting are updated here because the rows changed while notification
        // was off.
        model.getSelection().setNotify(canNotify);
        outline.adjustScrollBarsForContent();
        outline.redraw();
    }

    private static boolean matches(@Nullable Pattern pattern, @NonNull String category, @Nullable String name) {
        // find is used rather than matches, so the pattern may hit anywhere in the text. A null
        // name is tested only through its category.
        return pattern == null || pattern.matcher(category).find() || (name != null && pattern.matcher(name).find());
    }

    /**
     * Collects the selected available events. Counters that do not fit in the free hardware
     * counters are named to the user.
     */
    private void addSelected() {
        final CountersOutline outline = mAvailableOutline;
        if (outline == null) {
            return;
        }
        final Configurations configurations = mConfig.getConfigurations();
        // The SPE selection is read here but added in one call after the counter loop.
        final Collection<@NonNull SpeTargetDescription> spes = outline.getSelectedSpeEvents();
        final List<@NonNull StockCounter> notAdded = new ArrayList<>();
        for (StockCounter counter : outline.getSelectedStockCounters()) {
            // When a counter cannot be added now, it is reported only if no target counter derives
            // from it yet. Selecting a counter that is already collected therefore gives no error.
            if (!configurations.atLeastOneCombinationIsntEnabledAndCanBe(counter)) {
                // Already collected wherever it can be, or no free hardware counter is left
                if (configurations.getCountersOf(counter).findAny().isEmpty()) {
                    notAdded.add(counter);
                }
                continue;
            }
            // Every free combination is tried, so one counter may be collected on several counter
            // sets at once.
            configurations.addCombinations(counter.getAllCombinations());
            // The counter is reported when no target counter derives from it even after the add,
            // meaning no combination found room.
            if (configurations.getCountersOf(counter).findAny().isEmpty()) {
                notAdded.add(counter);
            }
        }
        if (!spes.isEmpty()) {
            // addEvents skips SPE targets that are already collected, by id. The empty list sends
            // no stock counters down that path.
            configurations.addEvents(spes, Collections.emptyList());
        }
        // Example: if counters A and B both fail, the message is NOT_ENOUGH_COUNTERS, a newline,
        // then "A, B". A fully successful add clears any earlier message.
        if (!notAdded.isEmpty()) {
            final StringBuilder names = new StringBuilder(CountersMessages.NOT_ENOUGH_COUNTERS);
            names.append('\n').append(String.join(", ", notAdded.stream().map(StockCounter::getDisplayTitle).toList())); //$NON-NLS-1$
            setErrorMessage(names.toString());
        } else {
            setErrorMessage(null);
        }
    }

    /**
     * Turns event-based sampling on the selected collected counter on (asking for the threshold)
     * or off.
     */
    private void toggleEbs() {
        final ConfigurationsOutline outline = mConfigurationsOutline;
        if (outline == null) {
            return;
        }
        final List<@NonNull TargetCounter> selected = outline.getSelectedCounters();
        // Unless exactly one counter is selected, the double-click is ignored without any
        // feedback.
        if (selected.size() != 1) {
            return;
        }
        final TargetCounter counter = selected.get(0);
        if (!counter.supportsEventBasedSampling()) {
            return;
        }
        final Configurations configurations = mConfig.getConfigurations();
        // The prompt names the stock counter's display title, or the target counter's own title
        // when getDerivedFrom returns null.
        final String title = counter.getDerivedFrom() != null ? counter.getDerivedFrom().getDisplayTitle() : counter.getTitle();
        final String prompt = MessageFormat.format(CountersMessages.EBS_THRESHOLD_PROMPT, title);
        // The validator accepts any whole number of zero or more, with surrounding spaces allowed;
        // anything else shows the prompt again as the error. Zero turns EBS off, because
        // setEbsValue treats a value of 0 or less as disabling.
        final IInputValidator validator = text -> {
            try {
                return Integer.parseInt(text.trim()) >= 0 ? null : prompt;
            } catch (NumberFormatException exception) {
                return prompt;
            }
        };
        // The field starts with the stored rate when EBS is on for this counter, and with
        // DEFAULT_EBS_THRESHOLD (1000) when it is off.
        final InputDialog dialog = new InputDialog(getShell(), CountersMessages.DIALOG_TITLE, prompt,
                Integer.toString(configurations.ebsIsEnabled(counter) ? configurations.getLastSetEbsValueOrDefault(counter) : Configurations.DEFAULT_EBS_THRESHOLD),
                validator);
        if (dialog.open() == Window.OK) {
            // Parsing cannot fail here because the validator accepted the same text. The value
            // goes to every counter with the same source name, ignoring cluster.
            configurations.setEbsValueForAllMatching(counter, Integer.parseInt(dialog.getValue().trim()));
        }
    }

    private void importConfiguration() {
        final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[] { XML_FILTER });
        // open returns null when the user cancels, and then nothing happens.
        final String path = dialog.open();
        if (path != null) {
            try {
                mConfig.importConfig(path);
                // A leftover error from an earlier add is cleared once the import succeeds.
                setErrorMessage(null);
            } catch (IOException exception) {
                Error.show(exception);
            }
        }
    }

    private void exportConfiguration() {
        final FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { XML_FILTER });
        // With overwrite set, the file dialog asks before replacing an existing file.
        dialog.setOverwrite(true);
        final String path = dialog.open();
        if (path != null) {
            // Only the Configurations XML is written, and the stream is closed even when saving
            // fails.
            try (OutputStream output = new FileOutputStream(path)) {
                mConfig.getConfigurations().save(output);
            } catch (IOException exception) {
                Error.show(exception);
            }
        }
    }

    private void loadDefaults() {
        try {
            mConfig.loadDefaults();
            // On success the message area is cleared as well, since earlier add errors may no
            // longer apply.
            setErrorMessage(null);
        } catch (IOException exception) {
            Error.show(exception);
        }
    }

    /**
     * Every Configurations callback ends here through the listener's default methods. The refill
     * is posted with asyncExec so that it runs on the UI thread after the current model change,
     * and it reuses the filter's pattern so an active filter stays applied. Nothing is queued when
     * the shell is null or disposed.
     */
    @Override
    public void handleReload() {
        final Shell shell = getShell();
        if (shell != null && !shell.isDisposed()) {
            shell.getDisplay().asyncExec(() -> {
                final FilterField filterField = mFilterField;
                // The check is repeated inside the runnable because the dialog may close before
                // the runnable runs.
                if (filterField != null && !filterField.isDisposed()) {
                    fillAvailable(filterField.getPattern());
                }
            });
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK and Cancel are created, and OK is the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    public boolean close() {
        // The template action is disposed before the base close; the method returns whatever the
        // base class returns.
        final ImportTemplateAction action = mImportTemplateAction;
        if (action != null) {
            action.dispose();
        }
        return super.close();
    }
}
