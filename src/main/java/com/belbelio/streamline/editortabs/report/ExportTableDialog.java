/*
 * Builds an export dialog that lets the user pick which rows and which columns of an outline table
 * to write, then writes them to a file through TableExport. show formats the file name, opens the
 * dialog and, after OK, reads the fields the dialog recorded (mExportAllRows, mExportAllColumns,
 * mColumnsToExport, mSelectedRows, columns) to build the column and row lists. Every radio button
 * and checkbox sends its clicks to widgetSelected, which calls adjustAcceptance to copy the button
 * states into those fields. The row options must be built before the column options, because the
 * column section reads mSelectedRows.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.cmdline.ReportProcessor;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.widget.outline.Column;
import com.belbelio.streamline.widget.outline.MappedHeaderDetails;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.text.SWTLabelFilter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

public class ExportTableDialog<C extends Column<C>> extends BaseExportDialog {

    @SneakyThrows
    public static <C extends Column<C>> void show(@NonNull Analysis analysis, @NonNull Outline<C> outline,
            String leafFileName) {
        // leafFileName is a MessageFormat pattern, and its {0} placeholder is filled with the
        // analysis.
        final String filename = MessageFormat.format(leafFileName, analysis);
        // Joins the default export directory and the formatted name, then converts the result to
        // the platform's path form.
        final String path = FilePath.getPathForPlatform(FilePath.getFullPath(getDefaultPath(), filename));
        final ExportTableDialog<C> dialog = new ExportTableDialog<>(path, outline);
        // create() builds the shell and the option widgets, so the button fields and the column
        // list exist before open() blocks until the dialog closes.
        dialog.create();
        if (dialog.open() == Window.OK) {
            try (PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(dialog.getPath())))) {
                final ReportProcessor.Format format = BaseExportDialog.getSelectedFormat();
                final List<@NonNull C> columns = new ArrayList<>();

                // Keeps the model's column order and drops columns hidden from export. When "all
                // columns" is chosen, every remaining column is kept; otherwise only those whose
                // checkbox was ticked when adjustAcceptance last ran. The short-circuit means
                // mColumnsToExport is never read in the all-columns case.
                for (final Pair<String, C> one : dialog.columns) {
                    if (!one.second.isHiddenFromExport()
                            && (dialog.mExportAllColumns || dialog.mColumnsToExport.contains(one.second))) {
                        columns.add(one.second);
                    }
                }

                final OutlineModel<C> model = outline.getModel();
                final List<@NonNull Row<C>> rows = new ArrayList<>();
                // Only top-level rows are taken for "all rows"; TableExport reaches their
                // descendants itself because includeChildren is passed as true.
                if (dialog.mExportAllRows) {
                    rows.addAll(model.getTopLevelRows());
                } else {
                    rows.addAll(dialog.mSelectedRows);
                }

                // Both flags are false for any format other than TABS or COMMAS, which makes
                // TableExport use its fixed-width layout.
                TableExport.export(out, format == ReportProcessor.Format.TABS,
                        format == ReportProcessor.Format.COMMAS, true, columns, rows);
                // PrintStream does not throw on write failures, so checkError is the only way to
                // see one; it is turned into an exception so the catch shows it.
                if (out.checkError()) {
                    throw new IOException("Failed to write " + dialog.getPath());
                }
            } catch (Exception exception) {
                com.belbelio.streamline.widget.Error.show(exception);
            }
        }
    }

    private final @NonNull Outline<C> mOutline;
    /**
     * Set by addRowSelectionOptions: the model's selection, or an empty list when nothing is
     * selected; null before that method runs.
     */
    private List<@NonNull Row<C>> mSelectedRows;
    private Button mExportAllRowsRadio;
    private Button mExportSelectedRowsRadio;
    /**
     * Each column checkbox mapped to its column; the keys are used to enable, read and bulk-set
     * the boxes.
     */
    private final @NonNull Map<@NonNull Button, @NonNull C> mColumnsAndButtons = new HashMap<>();

    Button mExportAllColumnsRadio;
    /**
     * Rebuilt by adjustAcceptance whenever "all columns" is not selected; null until the first
     * such rebuild.
     */
    Set<C> mColumnsToExport;
    private Button mExportSelectedColumnsRadio;
    private boolean mExportAllRows;
    private boolean mExportAllColumns;
    private Menu contextMenu;

    /**
     * Label/column pairs from the model, filled by addColumnSelectionOptions; the same list drives
     * both the checkboxes and the filtering in show.
     */
    private @NonNull List<@NonNull Pair<@NonNull String, @NonNull C>> columns = Collections.emptyList();


    public ExportTableDialog(String path, @NonNull Outline<C> outline) {
        super(path, ReportMessages.MESSAGE, "com.belbelio.streamline.export_tables");
        mOutline = outline;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent event) {
        // Radio pairs are kept exclusive by hand: each branch sets both buttons of its pair and
        // then recomputes the state. Checkbox clicks only recompute, and any other widget falls
        // through to the base class.
        final Widget widget = event.widget;
        if (widget == mExportAllRowsRadio) {
            mExportAllRowsRadio.setSelection(true);
            mExportSelectedRowsRadio.setSelection(false);
            adjustAcceptance();
        } else if (widget == mExportSelectedRowsRadio) {
            mExportAllRowsRadio.setSelection(false);
            mExportSelectedRowsRadio.setSelection(true);
            adjustAcceptance();
        } else if (widget == mExportAllColumnsRadio) {
            mExportAllColumnsRadio.setSelection(true);
            mExportSelectedColumnsRadio.setSelection(false);
            adjustAcceptance();
        } else if (widget == mExportSelectedColumnsRadio) {
            mExportAllColumnsRadio.setSelection(false);
            mExportSelectedColumnsRadio.setSelection(true);
            adjustAcceptance();
        } else if (mColumnsAndButtons.containsKey(widget)) {
            adjustAcceptance();
        } else
            super.widgetSelected(event);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void addAdditionalOptions() {
        // Rows first: the column section's label is formatted with mSelectedRows.size(), which
        // needs the list set.
        addDivider();
        addRowSelectionOptions();
        addDivider();
        addColumnSelectionOptions();
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.streamline.editortabs.report.BaseExportDialog#adjustAcceptance()
     */
    @Override
    protected void adjustAcceptance() {
        // Column checkboxes can be edited only while the "selected columns" radio is on.
        final boolean enabled = mExportSelectedColumnsRadio.getSelection();
        for (final Button button : mColumnsAndButtons.keySet())
            button.setEnabled(enabled);
        mExportAllRows = mExportAllRowsRadio.getSelection();
        mExportAllColumns = mExportAllColumnsRadio.getSelection();
        // For example, with five boxes of which two are unticked, the set ends up with three
        // columns.
        if (!mExportAllColumns) {
            // Rebuild the set from the current button states
            mColumnsToExport = new HashSet<>();
            for (final Button button : mColumnsAndButtons.keySet())
                if (button.getSelection())
                    mColumnsToExport.add(NullChecking.neverNull(mColumnsAndButtons.get(button)));
        }
        if (mExportSelectedColumnsRadio.getSelection()) {
            // Make sure we have at least one column selected
            boolean hasOneSet = false;
            for (final Button button : mColumnsAndButtons.keySet())
                if (button.getSelection()) {
                    hasOneSet = true;
                    break;
                }
            // Returning here skips super.adjustAcceptance, so the OK button stays disabled until
            // at least one box is ticked again.
            if (!hasOneSet) {
                setErrorMessage(ReportMessages.MUST_SELECT_A_COLUMN);
                getButton(OK).setEnabled(false);
                return;
            }
        }
        super.adjustAcceptance();
    }

    private void addColumnSelectionOptions() {
        final @NonNull OutlineModel<C> model = mOutline.getModel();
        // Uses the same helper as TableExport, here with false as its second argument.
        this.columns = MappedHeaderDetails.getExportableColumnsList(model.getColumns(), false);

        // "All columns" is preselected only when every exportable column is visible; otherwise
        // "selected columns" is preselected and the checkboxes start from column visibility.
        final boolean allVisible = columns.stream().allMatch(c -> c.second.isVisible());

        mExportAllColumnsRadio = createRadioButton(mContent, ReportMessages.EXPORT_ALL_COLUMNS,
                ReportMessages.EXPORT_ALL_COLUMNS_TOOLTIP, allVisible);
        mExportSelectedColumnsRadio = createRadioButton(mContent,
                MessageFormat.format(ReportMessages.EXPORT_ONLY_SELECTED_COLUMNS, mSelectedRows.size()),
                ReportMessages.EXPORT_SELECTED_COLUMNS_TOOLTIP, !allVisible);

        // The group spans the three grid columns of mContent, and its 200-pixel height hint makes
        // long column lists scroll.
        final Group group = new Group(mContent, SWT.NONE);
        group.setLayout(new GridLayout(1, false));
        final GridData firstData = new GridData(SWT.FILL, SWT.FILL, true, false);
        firstData.horizontalSpan = 3;
        firstData.verticalSpan = 1;
        firstData.heightHint = 200;
        group.setLayoutData(firstData);
        final ScrolledComposite firstScroll = new ScrolledComposite(group, SWT.H_SCROLL | SWT.V_SCROLL);
        firstScroll.setLayout(new GridLayout(1, false));
        firstScroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // More than ten columns are shown in a two-column grid.
        final boolean TWO_COLUMNS = columns.size() > 10;
        final Composite firstContent = new Composite(firstScroll, SWT.NONE);
        firstContent.setLayout(new GridLayout(TWO_COLUMNS ? 2 : 1, false));
        firstContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final int count = columns.size();
        // half is count/2 rounded up. With 11 columns, half = 6, and the loop adds the pairs
        // (0,6), (1,7) … (4,10) and then 5 alone, so reading down the left grid column gives 0–5
        // and down the right gives 6–10.
        final int half = count / 2 + (count & 1);
        final int maxI = TWO_COLUMNS ? half : count;

        for (int i = 0; i < maxI; i++) {
            Pair<String, C> column = columns.get(i);
            addColumn(firstContent, column.first, column.second);

            if (TWO_COLUMNS && i + half < count) {
                column = columns.get(i + half);
                addColumn(firstContent, column.first, column.second);
            }
        }
        firstScroll.setContent(firstContent);
        firstScroll.setExpandHorizontal(true);
        firstScroll.setExpandVertical(true);
        // The minimum size is the content's preferred size, so scrollbars appear once the
        // checkboxes outgrow the group.
        firstScroll.setMinSize(firstContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        contextMenu = new Menu(firstContent);

        final MenuItem menuItemSelect = new MenuItem(contextMenu, SWT.NULL);
        menuItemSelect.setText("&Select All");
        menuItemSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Does nothing while "all columns" is on. The set is cleared and the boxes are
                // ticked; adjustAcceptance then rebuilds the set from the new states.
                if (!mExportAllColumnsRadio.getSelection()) {
                    if (mColumnsToExport != null) {
                        mColumnsToExport.clear();
                    }
                    mColumnsAndButtons.keySet().forEach(c -> c.setSelection(true));
                    adjustAcceptance();
                }
            }
        });

        final MenuItem menuItemDeSelect = new MenuItem(contextMenu, SWT.NULL);
        menuItemDeSelect.setText("&De Select All");
        menuItemDeSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same as Select All, but unticks every box, so adjustAcceptance then reports that
                // a column must be selected.
                if (!mExportAllColumnsRadio.getSelection()) {
                    if (mColumnsToExport != null) {
                        mColumnsToExport.clear();
                    }
                    mColumnsAndButtons.keySet().forEach(c -> c.setSelection(false));
                    adjustAcceptance();
                }
            }
        });
        firstContent.setMenu(contextMenu);
    }

    /**
     * A box starts ticked when the column is visible or any column in its getRequredByColumns list
     * is visible. Columns hidden from export get no checkbox, and the return value tells whether
     * one was created.
     */
    private boolean addColumn(Composite group, @NonNull String label, @NonNull C column) {
        if (!column.isHiddenFromExport()) {
            final boolean checked = column.getRequredByColumns().stream().anyMatch(Column::isVisible)
                    || column.isVisible();
            mColumnsAndButtons.put(createCheckbox(group, label, column.getToolTipText(), checked), column);
            return true;
        } else
            return false;
    }

    private void addRowSelectionOptions() {
        final OutlineModel<C> model = mOutline.getModel();
        final boolean hasSelection = model.hasSelection();
        if (hasSelection)
            mSelectedRows = model.getSelectionAsList(true);
        else
            mSelectedRows = Collections.emptyList();
        mExportAllRowsRadio = createRadioButton(mContent, ReportMessages.EXPORT_ALL_ROWS,
                ReportMessages.EXPORT_ALL_ROWS_TOOLTIP, !hasSelection);
        mExportSelectedRowsRadio = createRadioButton(mContent,
                MessageFormat.format(ReportMessages.EXPORT_SELECTED_ROWS_AND_THEIR_CHILD_ROWS, mSelectedRows.size()),
                ReportMessages.EXPORT_SELECTED_ROWS_TOOLTIP, hasSelection);
        // With no selection, the selected-rows option is disabled and "all rows" is preselected.
        if (!hasSelection)
            mExportSelectedRowsRadio.setEnabled(false);
    }

    /**
     * Registers the dialog as listener so each tick reaches widgetSelected; swtDefaults sizes the
     * box to one cell of the checkbox grid.
     */
    private @NonNull Button createCheckbox(Composite parent, String title, String tooltip, boolean checked) {
        final Button button = new Button(parent, SWT.CHECK);
        button.setSelection(checked);
        button.setText(title);
        button.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
        button.addSelectionListener(this);
        GridDataFactory.swtDefaults().applyTo(button);
        return button;
    }

    /**
     * Radios span all three columns of mContent's grid and also report to widgetSelected.
     */
    private Button createRadioButton(Composite parent, String title, String tooltip, boolean selected) {
        final Button button = new Button(parent, SWT.RADIO);
        button.setSelection(selected);
        button.setText(title);
        button.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
        button.addSelectionListener(this);
        GridDataFactory.fillDefaults().span(3, 1).applyTo(button);
        return button;
    }
}
