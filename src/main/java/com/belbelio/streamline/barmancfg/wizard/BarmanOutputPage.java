package com.belbelio.streamline.barmancfg.wizard;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Where the barman configuration is saved and the agent's sources are written.
 */
public class BarmanOutputPage extends WizardPage {
    public static final String PAGE_NAME = "PAGE_5"; //$NON-NLS-1$

    private Text configFileText;
    private Text outputFolderText;

    public BarmanOutputPage() {
        super(PAGE_NAME, BarmanWizardMessages.PAGE_5_TITLE, null);
        setMessage(BarmanWizardMessages.PAGE_5_MESSAGE);
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(3, false));
        File home = new File(System.getProperty("user.home"), "barman"); //$NON-NLS-1$ //$NON-NLS-2$

        new Label(composite, SWT.NONE).setText(BarmanWizardMessages.PAGE_5_LABEL_CONFIG_FILE);
        configFileText = new Text(composite, SWT.BORDER);
        configFileText.setText(new File(home, "barman.xml").getPath()); //$NON-NLS-1$
        GridDataFactory.fillDefaults().grab(true, false).applyTo(configFileText);
        Button browseFile = new Button(composite, SWT.PUSH);
        browseFile.setText(BarmanWizardMessages.PAGE_1_LABEL_BROWSE);
        browseFile.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            dialog.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
            dialog.setOverwrite(true);
            String path = dialog.open();
            if (path != null) {
                configFileText.setText(path);
            }
        });

        new Label(composite, SWT.NONE).setText(BarmanWizardMessages.PAGE_5_LABEL_OUTPUT_FOLDER);
        outputFolderText = new Text(composite, SWT.BORDER);
        outputFolderText.setText(home.getPath());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(outputFolderText);
        Button browseFolder = new Button(composite, SWT.PUSH);
        browseFolder.setText(BarmanWizardMessages.PAGE_1_LABEL_BROWSE);
        browseFolder.addListener(SWT.Selection, e -> {
            DirectoryDialog dialog = new DirectoryDialog(getShell());
            String path = dialog.open();
            if (path != null) {
                outputFolderText.setText(path);
            }
        });

        configFileText.addModifyListener(e -> validate());
        outputFolderText.addModifyListener(e -> validate());
        setControl(composite);
        validate();
    }

    private void validate() {
        boolean complete = !configFileText.getText().trim().isEmpty() && !outputFolderText.getText().trim().isEmpty();
        setErrorMessage(complete ? null : BarmanWizardMessages.PAGE_5_ERROR_MISSING);
        setPageComplete(complete);
    }

    public @NonNull File getConfigFile() {
        return new File(configFileText.getText().trim());
    }

    public @NonNull File getOutputFolder() {
        return new File(outputFolderText.getText().trim());
    }
}
