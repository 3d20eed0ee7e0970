/*
 * Builds a wizard page where the user picks .astf trace files, sees them in a table and, in
 * multi-core mode, edits a cluster id and core id for each file. createControl builds the radio
 * buttons, the table, the side buttons, a note label and a file dialog, then calls
 * initDataBindings, which ties those widgets to observables of the ASTFAddFileViewModel. Bindings
 * need the widgets first, because they observe fields that stay null until the create methods run.
 * The button handlers change no rows themselves: Add hands new file models to the view model, and
 * every button sets a file action mode on it. Changes in the view model's item list then reach the
 * table through the bindings.
 */
package com.belbelio.streamline.wizard.import_astf;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.wizard.import_astf.viewmodel.ASTFAddFileViewModel;
import com.belbelio.streamline.wizard.import_astf.viewmodel.ASTFImportFileModel;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.property.value.IValueProperty;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.CellEditorProperties;
import org.eclipse.jface.databinding.viewers.IViewerObservableList;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableValueEditingSupport;
import org.eclipse.jface.databinding.viewers.ViewerSupport;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.databinding.wizard.WizardPageSupport;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * ASTF add file page as part of the import wizard.
 */
public final class ASTFAddFileWizardPage extends WizardPage {

    /**
     * Shows the view model's item list with three columns: trace file, cluster id and core id.
     * That order matches the property array given to ViewerSupport.bind.
     */
    private TableViewer astfFilesTableViewer;
    private Button addAstfFileBtn;
    private Button removeAstfFileBtn;
    private Button moveUpAstfFileBtn;
    private Button moveDownAstfFileBtn;
    /**
     * Only multiCoreBtn's selection is bound to the view model, so the mode is read from that
     * button alone. singleCoreBtn is just its radio partner in the same container.
     */
    private Button singleCoreBtn;
    private Button multiCoreBtn;

    /**
     * Created once in createImportElements and reopened on each Add press. It allows multiple
     * selection and is filtered to ASTF_EXTN_FILTER.
     */
    private FileDialog openFiles;

    private TableViewerColumn traceFilesColumn;

    /**
     * Starts at width 0, so it is hidden in single-core mode until updateTableColumns widens it.
     */
    private TableViewerColumn clusterColumn;

    /**
     * Hidden at width 0 just like clusterColumn, and widened or narrowed by the same calls.
     */
    private TableViewerColumn coreColumn;

    private Label autoSortExplanationLabel;

    /**
     * Extension filter passed to the file dialog, so by default it lists only files ending in
     * .astf.
     */
    private static final @NonNull String ASTF_EXTN_FILTER = "*.astf"; //$NON-NLS-1$

    private @NonNull ASTFAddFileViewModel viewModel;

    /**
     * Width used for both the cluster and core columns when multi-core mode is on.
     */
    private static final int CORE_CLUSTER_COLUMN_WIDTH = 100;

    private static final int TRACE_FILE_COLUMN_WIDTH = 400;

    /**
     * Used with TABLE_WIDTH as the table's preferred size hint, so the table takes 600 by 300
     * before it grabs any extra space.
     */
    private static final int TABLE_HEIGHT = 300;

    private static final int TABLE_WIDTH = 600;

    /**
     * Creates the page.
     * 
     * @param viewModel The view model associated with the page
     * @param currentPageNumber the current page number
     * @param totalPages the total pages number
     */
    public ASTFAddFileWizardPage(final @NonNull ASTFAddFileViewModel viewModel, int currentPageNumber,
            int totalPages) {
        // The page name is a fixed key, and the title comes from MessageFormat with
        // currentPageNumber and totalPages as arguments 0 and 1.
        super("SingleCoreFileImport", //$NON-NLS-1$
                MessageFormat.format(Messages.ImportASTFWizard_Add_ASTF_Title, currentPageNumber, totalPages), null);
        setDescription(Messages.ImportASTFWizard_Description);
        this.viewModel = viewModel;
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        setControl(composite);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The order of these calls sets the layout from top to bottom: mode radios, then the table
        // with its buttons, then the note label.
        createSingleMultiCoreRadioButtons(composite);

        createImportElements(composite);

        // Must run last, because it observes widgets and columns that the create calls above have
        // just assigned.
        initDataBindings();
    }

    private void createFileDialog() {
        // Display.getCurrent() gives a display only on the UI thread, so this works only while
        // createControl runs there. The dialog is parented to the shell that is active at that
        // time.
        openFiles = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN | SWT.MULTI);
        openFiles.setFilterExtensions(new String[] { ASTF_EXTN_FILTER });
    }

    private void createSingleMultiCoreRadioButtons(final @NonNull Composite composite) {
        Composite radioButtonContainer = new Composite(composite, SWT.NONE);
        radioButtonContainer.setLayout(new GridLayout(2, false));
        radioButtonContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        singleCoreBtn = new Button(radioButtonContainer, SWT.RADIO);
        singleCoreBtn.setText(Messages.ImportASTFWizard_Single_Core_Button);
        singleCoreBtn.setSelection(true);
        singleCoreBtn.setToolTipText(Messages.ImportASTFCapture_SingleCoreButton_Tooltip);

        multiCoreBtn = new Button(radioButtonContainer, SWT.RADIO);
        multiCoreBtn.setText(Messages.ImportASTFWizard_Multi_Core_Button);
        multiCoreBtn.setToolTipText(Messages.ImportASTFCapture_MultiCoreButton_Tooltip);
    }

    private void createImportElements(final @NonNull Composite composite) {
        Composite fileTableContainer = new Composite(composite, SWT.NONE);
        // Two columns put the table on the left and the button stack on the right.
        fileTableContainer.setLayout(new GridLayout(2, false));
        fileTableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createASTFFilesLists(fileTableContainer);

        createButtonGroup(fileTableContainer);

        // Added to the outer composite, not fileTableContainer, so the note sits below the table
        // and buttons across the full width.
        createMultiCoreAutoFillLabel(composite);

        createFileDialog();

    }

    private void createButtonGroup(final @NonNull Composite composite) {

        Composite buttonComposite = new Composite(composite, SWT.NONE);
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(buttonComposite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(buttonComposite);

        addAstfFileBtn = new Button(buttonComposite, SWT.PUSH);
        addAstfFileBtn.setText(Messages.ImportASTFFile_Add_Button);
        addAstfFileBtn.setToolTipText(Messages.ImportASTFFile_Add_Button_tooltip);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(addAstfFileBtn);

        removeAstfFileBtn = new Button(buttonComposite, SWT.PUSH);
        removeAstfFileBtn.setText(Messages.ImportASTFFile_Remove_Button);
        removeAstfFileBtn.setToolTipText(Messages.ImportASTFFile_Remove_Button_tooltip);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(removeAstfFileBtn);

        // Empty label used as a spacer between the add/remove pair and the up/down pair.
        Label label = new Label(buttonComposite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(label);

        moveUpAstfFileBtn = new Button(buttonComposite, SWT.PUSH);
        moveUpAstfFileBtn.setText(Messages.ImportASTFFile_Up_Button);
        moveUpAstfFileBtn.setToolTipText(Messages.ImportASTFFile_Up_Button_tooltip);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(moveUpAstfFileBtn);

        moveDownAstfFileBtn = new Button(buttonComposite, SWT.PUSH);
        moveDownAstfFileBtn.setText(Messages.ImportASTFFile_Down_Button);
        moveDownAstfFileBtn.setToolTipText(Messages.ImportASTFFile_Down_Button_tooltip);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(moveDownAstfFileBtn);
    }

    private void createASTFFilesLists(final @NonNull Composite composite) {
        Composite fileListComposite = new Composite(composite, SWT.NONE);
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).applyTo(fileListComposite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(fileListComposite);

        // SWT.MULTI lets several rows be selected at once, and that selection is bound to the view
        // model's selected-files list in initDataBindings.
        astfFilesTableViewer = new TableViewer(fileListComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.BORDER);
        assert astfFilesTableViewer != null;
        Table astfFilesTable = astfFilesTableViewer.getTable();
        astfFilesTable.setHeaderVisible(true);
        astfFilesTable.setLinesVisible(true);

        traceFilesColumn = new TableViewerColumn(astfFilesTableViewer, SWT.NONE);
        traceFilesColumn.getColumn().setText(Messages.ImportASTFWizard_Trace_File_Title);
        traceFilesColumn.getColumn().setWidth(TRACE_FILE_COLUMN_WIDTH);

        clusterColumn = new TableViewerColumn(astfFilesTableViewer, SWT.NONE);
        clusterColumn.getColumn().setText(Messages.ImportASTFWizard_ClusterId_Title);
        clusterColumn.getColumn().setWidth(0);

        coreColumn = new TableViewerColumn(astfFilesTableViewer, SWT.NONE);
        coreColumn.getColumn().setText(Messages.ImportASTFWizard_CoreId_Title);
        coreColumn.getColumn().setWidth(0);

        // The comparator is chosen once, from the mode at creation time, and later mode switches
        // leave it unchanged. When multi-core is on at that point, rows are shown sorted by file
        // path whatever the list order is. Otherwise a null comparator shows rows in list order.
        if (viewModel.getMultiCoreMode().getValue()) {
            astfFilesTableViewer.setComparator(new ViewerComparator() {
                @Override
                public int compare(Viewer viewer, Object e1, Object e2) {
                    // The casts rely on the viewer input being the view model's list of
                    // ASTFImportFileModel items.
                    ASTFImportFileModel file1 = (ASTFImportFileModel) e1;
                    ASTFImportFileModel file2 = (ASTFImportFileModel) e2;
                    return file1.getFilePath().compareTo(file2.getFilePath());
                }
            });
        } else {
            astfFilesTableViewer.setComparator(null);
        }

        GridDataFactory.fillDefaults().grab(true, true).hint(TABLE_WIDTH, TABLE_HEIGHT)
                .applyTo(astfFilesTableViewer.getTable());

        // Turns on per-cell tooltips for the viewer, and NO_RECREATE reuses the tooltip window
        // rather than rebuilding it.
        ColumnViewerToolTipSupport.enableFor(astfFilesTableViewer, ToolTip.NO_RECREATE);
    }

    private void createMultiCoreAutoFillLabel(Composite composite) {
        autoSortExplanationLabel = new Label(composite, SWT.WRAP);

        // The width hint makes the SWT.WRAP label wrap its text at about 400 pixels instead of
        // stretching the page to fit one long line.
        final int labelWidthHint = 400;
        GridData explanationLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        explanationLabelGridData.widthHint = labelWidthHint;
        autoSortExplanationLabel.setLayoutData(explanationLabelGridData);
        autoSortExplanationLabel.setText(Messages.ImportASTFWizard_MultiCore_AutoFill_Explanation);
    }

    /**
     * Sets the table column widths based on single vs multiple core mode.
     * 
     * @param multiCoreMode When true the cluster and core columns are visible
     */
    private void updateTableColumns(Boolean multiCoreMode) {
        // The Boolean is unboxed here, so the new mode value has to be non-null.
        if (multiCoreMode) {
            clusterColumn.getColumn().setWidth(CORE_CLUSTER_COLUMN_WIDTH);
            coreColumn.getColumn().setWidth(CORE_CLUSTER_COLUMN_WIDTH);
            setDescription(Messages.ImportASTFWizard_MultiCore_Description);
        } else {
            clusterColumn.getColumn().setWidth(0);
            coreColumn.getColumn().setWidth(0);
            setDescription(Messages.ImportASTFWizard_Description);
        }
        // Every mode change, in either direction, clears the cluster and core values of all files.
        // refresh then redraws the rows so the cleared values show.
        viewModel.resetAllFileClusterCoreValues();
        astfFilesTableViewer.refresh();
    }

    private void initDataBindings() {
        // One context holds every binding on the page, so WizardPageSupport can read validation
        // from all of them.
        DataBindingContext bindingContext = new DataBindingContext();

        //MultiCoreMode button observer
        bindingContext.bindValue(WidgetProperties.buttonSelection()
                .observe(NullChecking.neverNull(multiCoreBtn)), viewModel.getMultiCoreMode());

        // Runs only when the mode changes, never for the first value, so the starting column
        // widths come from createASTFFilesLists. Task.callOnUIThread is used so the width and
        // description changes are made from the UI thread.
        viewModel.getMultiCoreMode().addValueChangeListener(
                event -> Task.callOnUIThread(() -> updateTableColumns(event.diff.getNewValue())));

        ISWTObservableValue<Boolean> autoSortLabelObserver = WidgetProperties.visible()
                .observe(autoSortExplanationLabel);
        // The auto-fill note is visible only while multi-core mode is on.
        bindingContext.bindValue(autoSortLabelObserver, viewModel.getMultiCoreMode());
        /*
         * Bind Up Down buttons visibility
         */
        ISWTObservableValue<Boolean> observeUpButtonVisible = WidgetProperties.visible()
                .observe(NullChecking.neverNull(moveUpAstfFileBtn));
        // This binds visibility, not enablement: up and down are hidden entirely when
        // canEnableUpDownButton is false. The same observable drives both buttons.
        bindingContext.bindValue(observeUpButtonVisible, viewModel.canEnableUpDownButton());

        ISWTObservableValue<Boolean> observeDownButtonVisible = WidgetProperties.visible()
                .observe(NullChecking.neverNull(moveDownAstfFileBtn));
        bindingContext.bindValue(observeDownButtonVisible, viewModel.canEnableUpDownButton());

        /*
         *  Bind Table view components
         */
        @NonNull
        IObservableList<@NonNull ASTFImportFileModel> itemsObservable = viewModel.getPropertyAllItems();
        astfFilesTableViewer.setContentProvider(new ObservableListContentProvider());
        astfFilesTableViewer.setInput(itemsObservable);
        // The file path property comes from a static accessor, while the cluster and core
        // properties come from this view model instance.
        IValueProperty<ASTFImportFileModel, String> valueProperty = ASTFAddFileViewModel.getFileInputProperty();
        IValueProperty<ASTFImportFileModel, Integer> clusterIdProperty = viewModel.getClusterIdProperty();
        IValueProperty<ASTFImportFileModel, Integer> coreIdProperty = viewModel.getCoreIdProperty();

        // Sets up the viewer's labels from the three properties by column index: 0 is the file, 1
        // is the cluster id and 2 is the core id.
        ViewerSupport.bind(astfFilesTableViewer, viewModel.getPropertyAllItems(),
                new IValueProperty[] { valueProperty, clusterIdProperty, coreIdProperty });

        IViewerObservableList<Object> observeMultipleSelection = ViewerProperties.multipleSelection()
                .observe(astfFilesTableViewer);
        // With null strategies, the default two-way update keeps the view model's selected-files
        // list equal to the rows selected in the table.
        bindingContext.bindList(observeMultipleSelection, viewModel.getPropertySelectedASTFFiles(), null, null);

        // Observes the cell editor's text control on every Modify event. The text is a String
        // while the target properties hold Integer, so the binding converts the value when an edit
        // is applied.
        IValueProperty<? super CellEditor, @NonNull String> cellEditorControlText = CellEditorProperties.control()
                .value(WidgetProperties.text(SWT.Modify));
        clusterColumn.setEditingSupport(ObservableValueEditingSupport.create(astfFilesTableViewer, bindingContext,
                new TextCellEditor(astfFilesTableViewer.getTable()), cellEditorControlText, clusterIdProperty));
        coreColumn.setEditingSupport(ObservableValueEditingSupport.create(astfFilesTableViewer, bindingContext,
                new TextCellEditor(astfFilesTableViewer.getTable()), cellEditorControlText, coreIdProperty));

        /*
         * Bind newly added trace-file(s) to the dialog list and add validation.
         */
        bindingContext.bindList(viewModel.getPropertyNewFilesAdded(), viewModel.getAstfFilesFromDialogList());
        // Adds the view model's validation to the context, and WizardPageSupport then shows the
        // combined status as the page message and page-complete state.
        bindingContext.addValidationStatusProvider(viewModel.getValidationStatusProvider());
        WizardPageSupport.create(this, bindingContext);

        ISWTObservableValue<Boolean> observeRemoveButtonEnable = WidgetProperties.enabled()
                .observe(NullChecking.neverNull(removeAstfFileBtn));
        // Unlike up and down, Remove stays visible and is only enabled or disabled.
        bindingContext.bindValue(observeRemoveButtonEnable, viewModel.canEnableRemoveButton());

        /*
         * Button actions.
         */
        addAstfFileBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {

                // open() returns null when the dialog is cancelled. In that case no files are
                // added and no action mode is set.
                if (openFiles.open() != null) {
                    // getFileNames returns names only, without folders, so each name is joined
                    // with getFilterPath. For example, folder /t and name a.astf give /t/a.astf.
                    final String[] fileNames = openFiles.getFileNames();
                    final String filterPath = openFiles.getFilterPath();
                    @NonNull
                    List<@NonNull ASTFImportFileModel> astfFiles = new ArrayList<>();
                    for (String astf : fileNames) {
                        File astfFile = new File(filterPath, astf);
                        // Only entries that exist as regular files on disk are kept, and any other
                        // names are dropped without a message.
                        if (astfFile.isFile()) {
                            astfFiles.add(new ASTFImportFileModel(astfFile));
                        }
                    }

                    // If no selected name survives the check, nothing is handed over and the mode
                    // is left as it was.
                    if (!astfFiles.isEmpty()) {
                        // The new files are stored in the view model before the mode is set to
                        // ADD.
                        viewModel.addFilesFromDialog(astfFiles);
                        viewModel.setFileActionMode(ASTFAddFileViewModel.ASTFFileActions.ADD);
                    }
                }
            }
        });

        moveUpAstfFileBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Only records the request. The page moves no rows itself, so the effect depends
                // on how the view model handles UP with the current selection.
                viewModel.setFileActionMode(ASTFAddFileViewModel.ASTFFileActions.UP);
            }
        });

        moveDownAstfFileBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Like Up, this only sets the DOWN mode and leaves the handling to the view model.
                viewModel.setFileActionMode(ASTFAddFileViewModel.ASTFFileActions.DOWN);
            }
        });

        removeAstfFileBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Sets the REMOVE mode, and this button can be pressed only while
                // canEnableRemoveButton keeps it enabled.
                viewModel.setFileActionMode(ASTFAddFileViewModel.ASTFFileActions.REMOVE);
            }
        });

    }

}
