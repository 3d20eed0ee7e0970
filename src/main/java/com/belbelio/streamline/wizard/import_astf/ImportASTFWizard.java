/*
 * Imports ASTF trace files as a new capture through two pages. The first page edits the file list
 * held in mViewModel, and the second (DestinationPage) picks the folder, capture name and
 * processor. performFinish reads both pages, then writeCapture copies each file into an astf
 * subfolder of a new .apc folder and writes astf-trace.xml grouping the files by cluster and core.
 * On an I/O error the folder is deleted only if it did not exist beforehand, and the wizard stays
 * open. On success the folder's parent is watched and the new capture is selected in the data
 * view.
 */
package com.belbelio.streamline.wizard.import_astf;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.astf.ASTFClusterInfo;
import com.belbelio.streamline.astf.ASTFCoreInfo;
import com.belbelio.streamline.astf.xml.ASTFXmlUtility;
import com.belbelio.streamline.barmancfg.BarmanGenerator;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.wizard.import_astf.viewmodel.ASTFAddFileViewModel;
import com.belbelio.streamline.wizard.import_astf.viewmodel.ASTFImportFileModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Imports ASTF trace files as a capture: the files are copied into a new .apc folder beside an
 * astf-trace.xml that gives the cluster and core each file was traced on.
 */
public class ImportASTFWizard extends Wizard implements IImportWizard {
    /**
     * Appended by getCaptureDirectory when the typed name lacks it.
     */
    private static final String APC_EXTENSION = ".apc"; //$NON-NLS-1$
    /**
     * Serves as both the subfolder name and the prefix of every path recorded in the XML, so
     * recorded paths are relative to the capture folder.
     */
    private static final String DATA_FOLDER = "astf"; //$NON-NLS-1$

    /**
     * Shared with the file page, which fills it; performFinish reads its items.
     */
    private final @NonNull ASTFAddFileViewModel mViewModel = new ASTFAddFileViewModel();
    /**
     * Held as a field so performFinish can ask it for the directory and CPU id.
     */
    private final @NonNull DestinationPage mDestinationPage = new DestinationPage();

    public ImportASTFWizard() {
        setWindowTitle(Messages.ImportASTFWizard_Window_Title);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Nothing is taken from the selection
    }

    @Override
    public void addPages() {
        // Pages are shown in the order added: file list first, destination second.
        addPage(new ASTFAddFileWizardPage(mViewModel, 1, 2));
        addPage(mDestinationPage);
    }

    @Override
    public boolean performFinish() {
        final File apcDirectory = mDestinationPage.getCaptureDirectory();
        // Taken before anything is written, so a failure removes only a folder that this import
        // created.
        final boolean existed = apcDirectory.exists();
        try {
            // The items are copied into a new list, so writeCapture iterates a separate list from
            // the view model's collection.
            writeCapture(apcDirectory, new ArrayList<>(mViewModel.getPropertyAllItems()), mDestinationPage.getCpuId());
        } catch (IOException exception) {
            CommonPlugin.error(exception);
            if (!existed) {
                // Clears away the partly written capture so a retry does not fail on an existing
                // astf folder.
                FileUtils.deleteDirectory(apcDirectory);
            }
            MessageDialog.openError(getShell(), Messages.ImportASTFWizard_Window_Title,
                    MessageFormat.format(Messages.ImportASTFWizard_Import_Failed, apcDirectory) + "\n" //$NON-NLS-1$
                            + exception.getMessage());
            // Returning false keeps the wizard open so the user can change the destination.
            return false;
        }
        final File parent = apcDirectory.getParentFile();
        // getParentFile gives null for a path with no parent part; the scanner is then only asked
        // to select the capture.
        if (parent != null) {
            // Watching the destination folder lets the data view list the new capture.
            DocumentScanner.INSTANCE.addToWatchSet(parent);
        }
        DocumentScanner.INSTANCE.updateAndSelect(Collections.singletonList(apcDirectory));
        return true;
    }

    /**
     * Makes the capture folder: the trace files under astf/, numbered so that equal names do not
     * clash, and astf-trace.xml listing them by cluster and core.
     */
    private static void writeCapture(@NonNull File apcDirectory, @NonNull List<@NonNull ASTFImportFileModel> files,
            int cpuId) throws IOException {
        final File dataDirectory = new File(apcDirectory, DATA_FOLDER);
        // mkdirs also returns false when the folder already exists, so a leftover astf folder
        // makes the import fail rather than mix old files in.
        if (!dataDirectory.mkdirs()) {
            throw new IOException("Unable to create " + dataDirectory); //$NON-NLS-1$
        }
        // TreeMaps keep ids in ascending order, which fixes the numbering order of the second
        // loop.
        final Map<Integer, ASTFClusterInfo> clusters = new TreeMap<>();
        // Keyed by cluster id, then by the core id within that cluster; files with the same pair
        // share one core and its file list.
        final Map<Integer, Map<Integer, ASTFCoreInfo>> cores = new TreeMap<>();
        int fileNumber = 0;
        for (ASTFImportFileModel file : files) {
            // An unset cluster or core id counts as 0.
            final int clusterId = file.getClusterId() != null ? file.getClusterId().intValue() : 0;
            final int relativeId = file.getCoreId() != null ? file.getCoreId().intValue() : 0;
            final ASTFClusterInfo cluster = clusters.computeIfAbsent(clusterId,
                    id -> new ASTFClusterInfo(MessageFormat.format(Messages.ImportASTFWizard_Cluster_Name, id), id));
            // The core is created with id 0 only for now; its real id is given once all files are
            // grouped.
            final ASTFCoreInfo core = cores.computeIfAbsent(clusterId, id -> new TreeMap<>()).computeIfAbsent(relativeId,
                    id -> new ASTFCoreInfo(MessageFormat.format(Messages.ImportASTFWizard_Core_Name, id), 0, cpuId, id));
            // The running prefix keeps equal names apart: a third file trace.astf becomes
            // 002_trace.astf. Past 999 the number simply gets wider (1000_...).
            final String name = String.format("%03d_%s", Integer.valueOf(fileNumber++), file.getFileName()); //$NON-NLS-1$
            Files.copy(file.getFile().toPath(), new File(dataDirectory, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Recorded with a forward slash, relative to the capture folder.
            core.addAstfDataFile(DATA_FOLDER + "/" + name); //$NON-NLS-1$
            if (!cluster.getCores().contains(core)) {
                cluster.addCore(core);
            }
        }
        // Core ids run across all clusters, in cluster then core order
        final List<@NonNull ASTFClusterInfo> result = new ArrayList<>();
        // One counter across all clusters: cluster 0 with cores 0 and 1, then cluster 2 with core
        // 0, gives ids 0, 1 and 2.
        int coreId = 0;
        for (Map.Entry<Integer, ASTFClusterInfo> entry : clusters.entrySet()) {
            final ASTFClusterInfo numbered = new ASTFClusterInfo(entry.getValue().getName(), entry.getKey().intValue());
            // cores.get cannot return null here, since each cluster id was put into both maps in
            // the same pass.
            for (ASTFCoreInfo core : cores.get(entry.getKey()).values()) {
                // Name, CPU id and relative id are kept; only the global id changes.
                final ASTFCoreInfo renumbered = new ASTFCoreInfo(core.getName(), coreId++, core.getCpuId(), core.getRelativeId());
                // The data file paths keep the order in which the files were listed.
                core.getASTFDataFilePaths().forEach(renumbered::addAstfDataFile);
                numbered.addCore(renumbered);
            }
            result.add(numbered);
        }
        // try-with-resources closes the stream even if save throws, and that exception reaches
        // performFinish.
        try (OutputStream stream = new FileOutputStream(new File(apcDirectory, ASTFXmlUtility.ASTF_TRACE_XML))) {
            ASTFXmlUtility.save(stream, System.currentTimeMillis(), apcDirectory.getAbsolutePath(), result, null, null);
        }
    }

    /**
     * Where the capture is made and which processor was traced.
     */
    private static class DestinationPage extends WizardPage {
        /**
         * Read by getCaptureDirectory and validate, which rely on createControl having run first.
         */
        private Text mFolder;
        private Text mName;
        private Combo mProcessor;
        /**
         * Index-aligned with the combo items: item i shows mPmus.get(i).
         */
        private final List<ProcessorPmu> mPmus = new ArrayList<>();

        DestinationPage() {
            // The title is formatted with page 2 of 2.
            super("Destination", MessageFormat.format(Messages.ImportASTFWizard_Destination_Title, 2, 2), null); //$NON-NLS-1$
            setDescription(Messages.ImportASTFWizard_Destination_Description);
            // Stays incomplete until validate finds all fields filled.
            setPageComplete(false);
        }

        @Override
        public void createControl(Composite parent) {
            final Composite composite = new Composite(parent, SWT.NONE);
            // Three columns: label, field and Browse button; rows without a button span the last
            // two.
            composite.setLayout(new GridLayout(3, false));

            new Label(composite, SWT.NONE).setText(Messages.ImportASTFWizard_Destination_Folder);
            mFolder = new Text(composite, SWT.BORDER);
            mFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            mFolder.setText(System.getProperty("user.home")); //$NON-NLS-1$
            final Button browse = new Button(composite, SWT.PUSH);
            browse.setText(Messages.ImportASTFWizard_Browse);
            browse.addListener(SWT.Selection, e -> {
                final DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setFilterPath(mFolder.getText());
                // open returns null when the dialog is cancelled, leaving the field unchanged.
                final String path = dialog.open();
                if (path != null) {
                    mFolder.setText(path);
                }
            });

            new Label(composite, SWT.NONE).setText(Messages.ImportASTFWizard_Capture_Name);
            mName = new Text(composite, SWT.BORDER);
            mName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            // The default name; .apc is added on read.
            mName.setText("astf_capture"); //$NON-NLS-1$

            new Label(composite, SWT.NONE).setText(Messages.ImportASTFWizard_Processor);
            // Read-only, so the selection is always one of mPmus or none.
            mProcessor = new Combo(composite, SWT.READ_ONLY);
            mProcessor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            try {
                // distinct drops equal configurations before sorting by their natural order, so
                // each processor appears once.
                BarmanGenerator.getProcessorPmuConfigurations(null, null, null).values().stream().distinct().sorted()
                        .forEach(mPmus::add);
            } catch (IOException exception) {
                // On failure the combo stays empty, and validate then reports the missing
                // processor.
                CommonPlugin.error(exception);
            }
            mPmus.forEach(pmu -> mProcessor.add(pmu.getCoreName()));
            if (!mPmus.isEmpty()) {
                // The first processor is preselected so the page can complete without a choice.
                mProcessor.select(0);
            }

            mFolder.addModifyListener(e -> validate());
            mName.addModifyListener(e -> validate());
            mProcessor.addListener(SWT.Selection, e -> validate());
            setControl(composite);
            // The first call sets the initial message and completeness before any edit.
            validate();
        }

        @NonNull
        File getCaptureDirectory() {
            String name = mName.getText().trim();
            // The check is case-sensitive: "run1" becomes run1.apc and "run1.apc" is kept, but
            // "run1.APC" becomes run1.APC.apc.
            if (!name.endsWith(APC_EXTENSION)) {
                name += APC_EXTENSION;
            }
            return new File(mFolder.getText().trim(), name);
        }

        int getCpuId() {
            final int index = mProcessor.getSelectionIndex();
            // Uses the first CPU id of the chosen configuration; with nothing selected the index
            // is -1 and 0 is returned.
            return index >= 0 ? mPmus.get(index).getCpuids()[0] : 0;
        }

        private void validate() {
            String error = null;
            // The first check wins, so a missing field hides an existing-capture error.
            if (mFolder.getText().trim().isEmpty() || mName.getText().trim().isEmpty() || mProcessor.getSelectionIndex() < 0) {
                error = Messages.ImportASTFWizard_Destination_Missing;
            } else if (getCaptureDirectory().exists()) {
                error = MessageFormat.format(Messages.ImportASTFWizard_Capture_Exists, getCaptureDirectory());
            }
            setErrorMessage(error);
            setPageComplete(error == null);
        }
    }
}
