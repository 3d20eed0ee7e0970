/*
 * Runs an import wizard that turns an STM or ITM trace dump into a capture folder. DumpPage
 * collects the dump, its type, an optional barman XML and agent image, a sync flag and the output
 * folder. Each edit of the XML path hands the DWT view model a new stream supplier through the
 * shared barmanXmlSupplier. needsDwtPage decides both whether the DWT page follows the dump page
 * and whether that page's view model must be complete before Finish. performFinish reads every
 * field on the UI thread, runs the import in a forked task, and then watches the output folder and
 * selects the new capture.
 */
package com.belbelio.streamline.databrowser.trace_dump_import.wizard;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.xml.BarmanConfigurationXML;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.databrowser.trace_dump_import.wizard.viewmodel.GenerateDwtBarmanConfigVM;
import com.belbelio.streamline.dataimport.ImportFileType;
import com.belbelio.streamline.dataimport.TraceDumpImporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Imports an STM or ITM trace dump of the bare-metal agent as a capture. The agent's configuration
 * comes from its barman XML or, for an ITM dump without one or whose XML gives no clock for its PC
 * samples, from the DWT page.
 */
public class TraceDumpImportWizard extends Wizard implements IImportWizard {
    /**
     * Shared with the DWT view model. It starts as a supplier that yields null, meaning no XML,
     * and DumpPage replaces it whenever the XML path changes; each call of a supplier opens a
     * fresh stream.
     */
    private final @NonNull IObservableValue<@NonNull Supplier<@Nullable InputStream>> barmanXmlSupplier =
            new WritableValue<>((Supplier<@Nullable InputStream>) () -> null, Supplier.class);
    private final @NonNull DumpPage dumpPage = new DumpPage();
    /**
     * Both this and dwtPage stay null if building them in addPages fails; needsDwtPage then
     * answers false because dwtPage is null.
     */
    private @Nullable GenerateDwtBarmanConfigVM dwtViewModel;
    private @Nullable GenerateITMBarmanConfigPage dwtPage;

    public TraceDumpImportWizard() {
        setWindowTitle(TraceDumpImportMessages.TraceDumpImportWizard_title);
        setNeedsProgressMonitor(true);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Nothing is taken from the selection
    }

    @Override
    public void addPages() {
        // Added first, so it is the starting page; the DWT page is reached only through
        // getNextPage.
        addPage(dumpPage);
        try {
            // The view model gets an empty name, the shared XML supplier and its own boolean
            // observable starting at false. A failure here is logged and leaves the wizard with
            // just the dump page.
            final GenerateDwtBarmanConfigVM viewModel = new GenerateDwtBarmanConfigVM("", barmanXmlSupplier, //$NON-NLS-1$
                    new WritableValue<>(Boolean.FALSE, Boolean.class));
            dwtViewModel = viewModel;
            dwtPage = new GenerateITMBarmanConfigPage(viewModel);
            addPage(dwtPage);
        } catch (Exception exception) {
            CommonPlugin.error(exception);
        }
    }

    /** The DWT page is needed for an ITM dump without a barman XML, or whose XML gives no clock for its PC samples. */
    private boolean needsDwtPage() {
        // Example: an ITM dump with no XML path gives true, while an STM dump gives false whatever
        // the XML says.
        return dumpPage.getType() == ImportFileType.ITM_DUMP && dwtPage != null
                && (dumpPage.getBarmanXml() == null || dwtViewModel.xmlLacksClock());
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // Returning null for any other page ends the sequence, so the DWT page can only follow the
        // dump page and is the last page.
        return page == dumpPage && needsDwtPage() ? dwtPage : null;
    }

    @Override
    public boolean canFinish() {
        final GenerateDwtBarmanConfigVM viewModel = dwtViewModel;
        // The dump page must validate; the view model's finish state counts only when the DWT page
        // applies.
        return dumpPage.isPageComplete()
                && (!needsDwtPage() || (viewModel != null && viewModel.canFinish().getValue().booleanValue()));
    }

    @Override
    public boolean performFinish() {
        // Every widget value is read here on the UI thread, because the runnable below runs in a
        // forked thread, where SWT widgets may not be touched.
        final ImportFileType type = dumpPage.getType();
        // The dump path is taken as trimmed text rather than through getFile, so it is never null;
        // validate has already required it to be non-blank.
        final File dump = new File(dumpPage.dumpFile.getText().trim());
        final File agentImage = dumpPage.getFile(dumpPage.agentImage);
        final boolean assumeSync = dumpPage.assumeSync.getSelection();
        final File outputDir = new File(dumpPage.outputDir.getText().trim());
        // The DWT configuration is used only when the DWT page applies; otherwise the user's XML,
        // possibly null, goes to the importer as is.
        final BarmanConfiguration dwtConfig = needsDwtPage() ? dwtViewModel.getBarmanConfig().getValue() : null;
        final File barmanXml = dumpPage.getBarmanXml();
        // A one-element array lets the lambda hand back the capture folder, since a lambda can
        // only capture effectively final locals.
        final File[] result = new File[1];
        try {
            // fork=true runs the import off the UI thread with the progress monitor;
            // cancelable=false leaves the user no way to stop it.
            getContainer().run(true, false, monitor -> {
                monitor.beginTask(MessageFormat.format(TraceDumpImportMessages.TraceDumpImportWizard_importing, dump.getName()),
                        IProgressMonitor.UNKNOWN);
                File xml = barmanXml;
                try {
                    if (dwtConfig != null) {
                        // The DWT configuration is written to a temporary XML so that the importer
                        // reads it just as it reads a user's file.
                        xml = File.createTempFile("barman", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
                        BarmanConfigurationXML.writeXmlFile(dwtConfig, xml);
                    }
                    // Creates the output folder and its parents; the importer then makes the .apc
                    // folder inside it.
                    outputDir.mkdirs();
                    result[0] = TraceDumpImporter.importDump(type, dump, xml, agentImage, assumeSync, outputDir);
                } catch (Exception exception) {
                    // Wrapping the failure lets run rethrow it on the UI thread, where the catch
                    // below unwraps it again.
                    throw new InvocationTargetException(exception);
                } finally {
                    // Only the temporary file is deleted: when dwtConfig is null, xml is the
                    // user's own file and is left in place.
                    if (dwtConfig != null && xml != null) {
                        xml.delete();
                    }
                    monitor.done();
                }
            });
        } catch (InvocationTargetException | InterruptedException exception) {
            // An InterruptedException normally has no cause, so in that case the exception itself
            // is logged and shown.
            final Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
            CommonPlugin.error(cause);
            MessageDialog.openError(getShell(), TraceDumpImportMessages.TraceDumpImportWizard_title,
                    MessageFormat.format(TraceDumpImportMessages.TraceDumpImportWizard_failed, dump) + "\n" //$NON-NLS-1$
                            + cause.getMessage());
            // Returning false keeps the wizard open after the error dialog.
            return false;
        }
        // Reached only after a successful import, so result[0] holds the new capture folder.
        DocumentScanner.INSTANCE.addToWatchSet(outputDir);
        DocumentScanner.INSTANCE.updateAndSelect(Collections.singletonList(result[0]));
        return true;
    }

    /**
     * The dump, its type, the agent's barman XML and image, and the output folder.
     */
    private class DumpPage extends WizardPage {
        /**
         * All widget fields stay null until createControl builds them.
         */
        private Text dumpFile;
        private Button stm;
        private Text barmanXml;
        private Text agentImage;
        private Button assumeSync;
        private Text outputDir;

        DumpPage() {
            super("TraceDump", TraceDumpImportMessages.TraceDumpImportWizard_title, null); //$NON-NLS-1$
            setDescription(TraceDumpImportMessages.DumpPage_description);
            // Starting incomplete keeps Finish disabled until validate first runs from
            // createControl.
            setPageComplete(false);
        }

        @Override
        public void createControl(Composite parent) {
            final Composite composite = new Composite(parent, SWT.NONE);
            // Three columns per row: label, path field and browse button. Rows that use fewer
            // widgets span the missing columns.
            composite.setLayout(new GridLayout(3, false));
            dumpFile = addPath(composite, TraceDumpImportMessages.DumpPage_dumpFile, false);
            new Label(composite, SWT.NONE).setText(TraceDumpImportMessages.DumpPage_type);
            final Composite types = new Composite(composite, SWT.NONE);
            types.setLayout(new GridLayout(2, false));
            types.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            stm = new Button(types, SWT.RADIO);
            stm.setText(TraceDumpImportMessages.DumpPage_stm);
            // STM is the default. Only the ITM button has a listener, which is enough because SWT
            // sends a selection event to both radio buttons when the choice changes, so switching
            // either way reaches validate.
            stm.setSelection(true);
            final Button itm = new Button(types, SWT.RADIO);
            itm.setText(TraceDumpImportMessages.DumpPage_itm);
            itm.addListener(SWT.Selection, e -> validate());
            barmanXml = addPath(composite, TraceDumpImportMessages.DumpPage_barmanXml, false);
            agentImage = addPath(composite, TraceDumpImportMessages.DumpPage_agentImage, false);
            assumeSync = new Button(composite, SWT.CHECK);
            assumeSync.setText(TraceDumpImportMessages.DumpPage_assumeSync);
            assumeSync.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            outputDir = addPath(composite, TraceDumpImportMessages.DumpPage_outputDir, true);
            final List<@NonNull File> watched = DocumentScanner.INSTANCE.getWatchList();
            // Defaults to the first watched folder, or to the user's home folder when nothing is
            // watched.
            outputDir.setText(watched.isEmpty() ? System.getProperty("user.home") : watched.get(0).getPath()); //$NON-NLS-1$
            // Each change of the XML path gives the shared observable a new supplier bound to the
            // path at that moment. The supplier returns null both for no path and for a missing
            // file, so the view model sees no XML rather than an exception.
            barmanXml.addModifyListener(e -> {
                final File xml = getBarmanXml();
                barmanXmlSupplier.setValue(() -> {
                    try {
                        return xml != null ? new FileInputStream(xml) : null;
                    } catch (FileNotFoundException exception) {
                        return null;
                    }
                });
                validate();
            });
            setControl(composite);
            // Run once now so that the initial state, with an empty dump field, shows its error
            // message.
            validate();
        }

        /**
         * Adds a row of label, growing text field and browse button to the three-column grid.
         * Every edit of the field revalidates the page; the browse button opens a folder or file
         * dialog, and a cancelled dialog returns null and leaves the field unchanged.
         */
        private @NonNull Text addPath(@NonNull Composite composite, @NonNull String label, boolean directory) {
            new Label(composite, SWT.NONE).setText(label);
            final Text text = new Text(composite, SWT.BORDER);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            text.addModifyListener(e -> validate());
            final Button browse = new Button(composite, SWT.PUSH);
            browse.setText(TraceDumpImportMessages.DumpPage_browse);
            browse.addListener(SWT.Selection, e -> {
                final String path = directory ? new DirectoryDialog(getShell()).open() : new FileDialog(getShell(), SWT.OPEN).open();
                if (path != null) {
                    text.setText(path);
                }
            });
            return text;
        }

        @NonNull
        ImportFileType getType() {
            // Before createControl has made stm, the type reads as STM; the STM choice maps to the
            // STPv2 dump type.
            return stm == null || stm.getSelection() ? ImportFileType.STPv2_DUMP : ImportFileType.ITM_DUMP;
        }

        @Nullable
        File getFile(@Nullable Text text) {
            // A missing widget or a blank or whitespace-only field gives null, so the importer
            // treats an optional file as absent rather than as a path.
            final String path = text != null ? text.getText().trim() : ""; //$NON-NLS-1$
            return path.isEmpty() ? null : new File(path);
        }

        @Nullable
        File getBarmanXml() {
            return getFile(barmanXml);
        }

        private void validate() {
            String error = null;
            // The dump and the output folder are required; the null check on outputDir covers any
            // call made before that field exists.
            if (dumpFile.getText().trim().isEmpty() || outputDir == null || outputDir.getText().trim().isEmpty()) {
                error = TraceDumpImportMessages.DumpPage_missing;
            } else {
                // Each non-blank path must name an existing regular file. When several fail, the
                // last one checked wins: for example, a missing image is reported over a missing
                // XML.
                for (Text text : new Text[] { dumpFile, barmanXml, agentImage }) {
                    final File file = getFile(text);
                    if (file != null && !file.isFile()) {
                        error = MessageFormat.format(TraceDumpImportMessages.DumpPage_noFile, file);
                    }
                }
            }
            setErrorMessage(error);
            setPageComplete(error == null);
            // Buttons are refreshed only once the container shows a page, so that canFinish and
            // getNextPage are asked again after this page's state changes.
            if (getContainer() != null && getContainer().getCurrentPage() != null) {
                getContainer().updateButtons();
            }
        }
    }
}
