/*
 * Copies chosen example captures into a folder the user picks. The single page lists the installed
 * examples, all checked, with a destination field defaulting to a Streamline folder in the home
 * directory. performFinish copies each checked example in turn with copy, replacing files of the
 * same name. The first failure shows an error and stops, leaving earlier copies in place. Only
 * after every copy succeeds is the destination added to the scanner's watch set.
 */
package com.belbelio.streamline.wizard.import_examples;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.databrowser.DocumentScanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Copies the example captures installed with the program into a folder of the user's choice and
 * adds that folder to the data view.
 */
public class ImportExamplesWizard extends Wizard implements IImportWizard {
    private final @NonNull SelectExamplesPage mPage = new SelectExamplesPage();

    public ImportExamplesWizard() {
        setWindowTitle(ImportExamplesMessages.WINDOW_TITLE);
        // The copying runs directly in performFinish with no progress reporting.
        setNeedsProgressMonitor(false);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Nothing is taken from the selection
    }

    @Override
    public void addPages() {
        addPage(mPage);
    }

    @Override
    public boolean performFinish() {
        // The folder need not exist; copy creates it along with each example's folders.
        final File destination = new File(mPage.getDestination());
        for (File example : mPage.getSelectedExamples()) {
            // Each example keeps its own name under the destination, whether it is a file or a
            // folder.
            final File target = new File(destination, example.getName());
            try {
                copy(example.toPath(), target.toPath());
            } catch (IOException exception) {
                MessageDialog.openError(getShell(), ImportExamplesMessages.WINDOW_TITLE,
                        MessageFormat.format(ImportExamplesMessages.COPY_FAILED, example, destination) + "\n" //$NON-NLS-1$
                                + exception.getMessage());
                // Examples copied before the failure stay; returning false keeps the wizard open.
                return false;
            }
        }
        // Reached only when every copy succeeded.
        DocumentScanner.INSTANCE.addToWatchSet(destination);
        return true;
    }

    /**
     * Copies a file, or a folder with everything in it, replacing what is there.
     */
    private static void copy(final @NonNull Path source, final @NonNull Path target) throws IOException {
        // For a single file the walk visits only that file; for a folder it visits every subfolder
        // and file beneath it.
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The root maps to target itself, since relativizing the source against itself
                // gives an empty path.
                Files.createDirectories(target.resolve(source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Needed for a single-file source, where preVisitDirectory never runs: copying
                // /examples/a.apc to dest/a.apc first creates dest.
                Files.createDirectories(target.resolve(source.relativize(file)).getParent());
                // Replaces an existing target file of the same name.
                Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * The installed examples: the entries of the examples folder, sorted by name.
     */
    static @NonNull List<@NonNull File> getInstalledExamples() {
        // listFiles returns null if the path is not a readable directory, and the list is then
        // empty.
        final File[] files = StreamlinePlugin.getExamplesPath().listFiles();
        final List<@NonNull File> result = new ArrayList<>();
        if (files != null) {
            result.addAll(Arrays.asList(files));
            // Sorted ignoring case, so the table order does not depend on the platform's listing
            // order.
            result.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        return result;
    }

    private static class SelectExamplesPage extends WizardPage {
        private Table mTable;
        private Text mDestination;

        SelectExamplesPage() {
            super("examples", ImportExamplesMessages.PAGE_TITLE, null); //$NON-NLS-1$
            setDescription(ImportExamplesMessages.PAGE_DESCRIPTION);
        }

        @Override
        public void createControl(Composite parent) {
            final Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(3, false));

            final Label examplesLabel = new Label(composite, SWT.NONE);
            examplesLabel.setText(ImportExamplesMessages.EXAMPLES_LABEL);
            examplesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

            // CHECK gives each row a checkbox, read by getSelectedExamples.
            mTable = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
            final GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
            tableData.heightHint = 200;
            mTable.setLayoutData(tableData);
            for (File example : getInstalledExamples()) {
                final TableItem item = new TableItem(mTable, SWT.NONE);
                item.setText(example.getName());
                // Each row carries its File, cast back in getSelectedExamples.
                item.setData(example);
                item.setChecked(true);
            }
            // In a check table, toggling a checkbox also fires Selection, so validation follows
            // every check change.
            mTable.addListener(SWT.Selection, event -> validate());

            final Label destinationLabel = new Label(composite, SWT.NONE);
            destinationLabel.setText(ImportExamplesMessages.DESTINATION_LABEL);
            mDestination = new Text(composite, SWT.BORDER);
            mDestination.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Default destination: a Streamline folder in the user's home directory.
            mDestination.setText(new File(System.getProperty("user.home"), "Streamline").getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
            mDestination.addModifyListener(event -> validate());
            final Button browse = new Button(composite, SWT.PUSH);
            browse.setText(ImportExamplesMessages.BROWSE);
            browse.addListener(SWT.Selection, event -> {
                final DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setFilterPath(mDestination.getText());
                final String path = dialog.open();
                if (path != null) {
                    mDestination.setText(path);
                }
            });

            setControl(composite);
            validate();
        }

        @NonNull
        List<@NonNull File> getSelectedExamples() {
            final List<@NonNull File> result = new ArrayList<>();
            // Results keep the table order, which is the sorted order of getInstalledExamples.
            for (TableItem item : mTable.getItems()) {
                if (item.getChecked()) {
                    result.add((File) item.getData());
                }
            }
            return result;
        }

        @NonNull
        String getDestination() {
            return mDestination.getText().trim();
        }

        private void validate() {
            String error = null;
            // The first failing check wins: no examples installed, then nothing checked, then no
            // destination.
            if (mTable.getItemCount() == 0) {
                error = MessageFormat.format(ImportExamplesMessages.NO_EXAMPLES, StreamlinePlugin.getExamplesPath());
            } else if (getSelectedExamples().isEmpty()) {
                error = ImportExamplesMessages.NO_SELECTION;
            } else if (getDestination().isEmpty()) {
                error = ImportExamplesMessages.NO_DESTINATION;
            }
            setErrorMessage(error);
            // Finish is enabled only when no error is set.
            setPageComplete(error == null);
        }
    }
}
