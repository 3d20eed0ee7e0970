package com.belbelio.streamline.barmancfg.wizard;

import com.belbelio.streamline.barmancfg.BarmanGenerator;
import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DataStorageBackend;
import com.belbelio.streamline.barmancfg.configuration.DefaultConfigSettings;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the bare-metal agent wizard: the data storage backend, the processor and
 * event description files, and the agent's run-time defaults.
 */
public class BarmanSelectConfigOptionsPage extends WizardPage {
    public static final String PAGE_NAME = "PAGE_1"; //$NON-NLS-1$
    public static final String PAGE_TITLE = BarmanWizardMessages.PAGE_1_TITLE;

    private final @NonNull BarmanConfiguration defaults;

    private @Nullable Text targetNameText;
    private @Nullable Combo dataStoreCombo;
    private @Nullable Text pmusXmlText;
    private @Nullable Text eventsXmlText;
    private @Nullable Spinner maxCoresSpinner;
    private @Nullable Spinner maxTasksSpinner;
    private @Nullable Spinner maxMmapsSpinner;
    private @Nullable Spinner minSamplePeriodSpinner;
    private @Nullable Button enableLoggingButton;
    private @Nullable Button enableDebugLoggingButton;
    private @Nullable Button builtinMemFuncsButton;

    /**
     * The PMUs read for the current pair of files, kept until either file changes.
     */
    private @Nullable Map<@NonNull Integer, @NonNull ProcessorPmu> processorPmus;

    public BarmanSelectConfigOptionsPage(@NonNull BarmanConfiguration defaults) {
        super(PAGE_NAME, PAGE_TITLE, null);
        setMessage(BarmanWizardMessages.PAGE_1_MESSAGE);
        this.defaults = defaults;
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(3, false));

        targetNameText = createText(composite, BarmanWizardMessages.PAGE_1_LABEL_TARGET_NAME, defaults.getTargetName());

        new Label(composite, SWT.NONE).setText(BarmanWizardMessages.PAGE_1_LABEL_DATA_STORE);
        Combo combo = new Combo(composite, SWT.READ_ONLY);
        for (DataStorageBackend backend : DataStorageBackend.values()) {
            combo.add(backend.getXmlValue());
        }
        combo.select(defaults.getDataStorageBackend().ordinal());
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(combo);
        dataStoreCombo = combo;

        pmusXmlText = createFileInput(composite, BarmanWizardMessages.PAGE_1_LABEL_PMUS_XML, defaults.getPmusXmlPath());
        eventsXmlText = createFileInput(composite, BarmanWizardMessages.PAGE_1_LABEL_EVENTS_XML, defaults.getEventsXmlPath());

        DefaultConfigSettings settings = defaults.getConfigSettings();
        maxCoresSpinner = createSpinner(composite, BarmanWizardMessages.PAGE_1_LABEL_MAX_CORES, 1, 256, settings.getMaxCores());
        maxTasksSpinner = createSpinner(composite, BarmanWizardMessages.PAGE_1_LABEL_MAX_TASKS, 0, 65535, settings.getMaxTaskEntries());
        maxMmapsSpinner = createSpinner(composite, BarmanWizardMessages.PAGE_1_LABEL_MAX_MMAPS, 0, 65535,
                settings.getMaxMmapLayoutEntries());
        minSamplePeriodSpinner = createSpinner(composite, BarmanWizardMessages.PAGE_1_LABEL_MIN_SAMPLE_PERIOD, 0,
                Integer.MAX_VALUE, (int) Math.min(settings.getMinimumSamplePeriod(), Integer.MAX_VALUE));
        enableLoggingButton = createCheck(composite, BarmanWizardMessages.PAGE_1_LABEL_ENABLE_LOGGING, settings.isEnableLogging());
        enableDebugLoggingButton = createCheck(composite, BarmanWizardMessages.PAGE_1_LABEL_ENABLE_DEBUG_LOGGING,
                settings.isEnableDebugLogging());
        builtinMemFuncsButton = createCheck(composite, BarmanWizardMessages.PAGE_1_LABEL_BUILTIN_MEMFUNCS,
                settings.isEnableBuiltinMemFuncs());

        setControl(composite);
        validate();
    }

    private static @NonNull Text createText(@NonNull Composite composite, @NonNull String label, @Nullable String value) {
        new Label(composite, SWT.NONE).setText(label);
        Text text = new Text(composite, SWT.BORDER);
        text.setText(value != null ? value : ""); //$NON-NLS-1$
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(text);
        return text;
    }

    private @NonNull Text createFileInput(@NonNull Composite composite, @NonNull String label, @Nullable String value) {
        new Label(composite, SWT.NONE).setText(label);
        Text text = new Text(composite, SWT.BORDER);
        text.setText(value != null ? value : ""); //$NON-NLS-1$
        text.setMessage(BarmanWizardMessages.PAGE_1_LABEL_BUILT_IN);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(text);
        text.addModifyListener(e -> {
            processorPmus = null;
            validate();
        });
        Button browse = new Button(composite, SWT.PUSH);
        browse.setText(BarmanWizardMessages.PAGE_1_LABEL_BROWSE);
        browse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            dialog.setFilterExtensions(new String[] { "*.xml", "*" }); //$NON-NLS-1$ //$NON-NLS-2$
            String path = dialog.open();
            if (path != null) {
                text.setText(path);
            }
        });
        return text;
    }

    private static @NonNull Spinner createSpinner(@NonNull Composite composite, @NonNull String label, int minimum,
            int maximum, int value) {
        new Label(composite, SWT.NONE).setText(label);
        Spinner spinner = new Spinner(composite, SWT.BORDER);
        spinner.setMinimum(minimum);
        spinner.setMaximum(maximum);
        spinner.setSelection(value);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(spinner);
        return spinner;
    }

    private static @NonNull Button createCheck(@NonNull Composite composite, @NonNull String label, boolean value) {
        Button button = new Button(composite, SWT.CHECK);
        button.setText(label);
        button.setSelection(value);
        GridDataFactory.fillDefaults().span(3, 1).applyTo(button);
        return button;
    }

    private void validate() {
        String error = null;
        for (String path : new String[] { getPmusXmlPath(), getEventsXmlPath() }) {
            if (path != null && !new File(path).isFile()) {
                error = MessageFormat.format(BarmanWizardMessages.PAGE_1_ERROR_FILE_NOT_FOUND, path);
            }
        }
        setErrorMessage(error);
        setPageComplete(error == null);
    }

    private static @Nullable String textOrNull(@Nullable Text text, @Nullable String otherwise) {
        if (text == null) {
            return otherwise;
        }
        String value = text.getText().trim();
        return value.isEmpty() ? null : value;
    }

    public @Nullable String getTargetName() {
        return textOrNull(targetNameText, defaults.getTargetName());
    }

    /**
     * The pmus.xml chosen, or null for the built-in one.
     */
    public @Nullable String getPmusXmlPath() {
        return textOrNull(pmusXmlText, defaults.getPmusXmlPath());
    }

    /**
     * The events.xml chosen, or null for the built-in one.
     */
    public @Nullable String getEventsXmlPath() {
        return textOrNull(eventsXmlText, defaults.getEventsXmlPath());
    }

    /**
     * The backend chosen, or null before the page is shown.
     */
    public @Nullable DataStorageBackend getDataStorageBackend() {
        Combo combo = dataStoreCombo;
        if (combo == null || combo.getSelectionIndex() < 0) {
            return null;
        }
        return DataStorageBackend.values()[combo.getSelectionIndex()];
    }

    public int getMaxCores() {
        Spinner spinner = maxCoresSpinner;
        return spinner != null ? spinner.getSelection() : defaults.getConfigSettings().getMaxCores();
    }

    public @NonNull DefaultConfigSettings getConfigSettings() {
        if (maxCoresSpinner == null) {
            return defaults.getConfigSettings();
        }
        return new DefaultConfigSettings(enableLoggingButton.getSelection(), enableDebugLoggingButton.getSelection(),
                builtinMemFuncsButton.getSelection(), maxCoresSpinner.getSelection(), maxTasksSpinner.getSelection(),
                maxMmapsSpinner.getSelection(), minSamplePeriodSpinner.getSelection());
    }

    /**
     * The processors the chosen files describe, by CPU id.
     */
    public @Nullable Map<@NonNull Integer, @NonNull ProcessorPmu> getProcessorPmus() throws IOException {
        if (processorPmus == null) {
            processorPmus = BarmanGenerator.getProcessorPmuConfigurations(getPmusXmlPath(), getEventsXmlPath(), null);
        }
        return processorPmus;
    }
}
