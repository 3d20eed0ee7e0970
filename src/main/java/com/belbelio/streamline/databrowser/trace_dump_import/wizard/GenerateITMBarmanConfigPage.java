/*
 * Builds a wizard page whose four fields are bound both ways to view-model properties. Editing a
 * widget sets its property, and a change to the property updates the widget. The combos map a
 * selection index back to the list of values they were filled from. update refreshes the error
 * message, the canFinish property and page completion whenever the frequency status or the barman
 * config changes.
 */
package com.belbelio.streamline.databrowser.trace_dump_import.wizard;

import com.belbelio.streamline.databrowser.trace_dump_import.wizard.viewmodel.GenerateDwtBarmanConfigVM;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The barman configuration of an ITM dump that holds only DWT PC samples: target name, core,
 * clock frequency and PC sampling interval, kept in a {@link GenerateDwtBarmanConfigVM}.
 */
public class GenerateITMBarmanConfigPage extends WizardPage {
    private final @NonNull GenerateDwtBarmanConfigVM viewModel;

    public GenerateITMBarmanConfigPage(@NonNull GenerateDwtBarmanConfigVM viewModel) {
        super("GenerateITMBarmanConfig", TraceDumpImportMessages.GenerateITMBarmanConfigPage_title, null); //$NON-NLS-1$
        setDescription(TraceDumpImportMessages.GenerateITMBarmanConfigPage_description);
        this.viewModel = viewModel;
    }

    @Override
    public void createControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: each row is a label followed by its control.
        composite.setLayout(new GridLayout(2, false));

        final Text targetName = addText(composite, TraceDumpImportMessages.GenerateITMBarmanConfigPage_targetName);
        // The initial text is filled in before the modify listener is added, so the first fill is
        // not written back to the property.
        bind(targetName, viewModel.getPropertyTargetName().getValue());
        targetName.addModifyListener(e -> viewModel.getPropertyTargetName().setValue(targetName.getText()));
        // bind compares before setting, so a property change caused by typing does not reset the
        // text. This breaks the loop of modify, set, change and setText.
        viewModel.getPropertyTargetName().addValueChangeListener(e -> bind(targetName, e.diff.getNewValue()));

        final List<@NonNull String> cores = Arrays.asList(viewModel.getCores());
        final Combo core = addCombo(composite, TraceDumpImportMessages.GenerateITMBarmanConfigPage_core, cores);
        // indexOf gives -1 when the value is not in the list, and SWT's Combo.select ignores
        // out-of-range indices, so nothing is selected.
        core.select(cores.indexOf(viewModel.getPropertyCore().getValue()));
        // The selection index maps back into cores, which holds the items in the order they were
        // added.
        core.addListener(SWT.Selection, e -> viewModel.getPropertyCore().setValue(cores.get(core.getSelectionIndex())));
        viewModel.getPropertyCore().addValueChangeListener(e -> core.select(cores.indexOf(e.diff.getNewValue())));

        final Text frequency = addText(composite, TraceDumpImportMessages.GenerateITMBarmanConfigPage_clockFrequency);
        bind(frequency, viewModel.getPropertyClockFrequency().getValue());
        frequency.addModifyListener(e -> viewModel.getPropertyClockFrequency().setValue(frequency.getText()));
        viewModel.getPropertyClockFrequency().addValueChangeListener(e -> bind(frequency, e.diff.getNewValue()));

        // The values are kept as Integer for the property, while the combo shows each one through
        // String.valueOf, at the same indices.
        final List<Integer> intervals = Arrays.asList(GenerateDwtBarmanConfigVM.getDwtValues());
        final Combo interval = addCombo(composite, TraceDumpImportMessages.GenerateITMBarmanConfigPage_pcSamplingInterval,
                intervals.stream().map(String::valueOf).toList());
        // indexOf compares with equals, so the boxed property value matches its entry.
        interval.select(intervals.indexOf(viewModel.getPropertyDwtSamplingInterval().getValue()));
        interval.addListener(SWT.Selection,
                e -> viewModel.getPropertyDwtSamplingInterval().setValue(intervals.get(interval.getSelectionIndex())));
        viewModel.getPropertyDwtSamplingInterval()
                .addValueChangeListener(e -> interval.select(intervals.indexOf(e.diff.getNewValue())));

        // A change in either the frequency status or the barman config re-runs update.
        viewModel.getPropertyClockFrequencyStatus().addValueChangeListener(e -> update());
        viewModel.getBarmanConfig().addValueChangeListener(e -> update());
        setControl(composite);
        // Runs once after setControl, so the page starts out reflecting the initial values.
        update();
    }

    private static void bind(@NonNull Text text, String value) {
        if (!text.getText().equals(value)) {
            // setText fires the modify listener, which writes the same text back to the property.
            text.setText(value);
        }
    }

    private static @NonNull Text addText(@NonNull Composite composite, @NonNull String label) {
        new Label(composite, SWT.NONE).setText(label);
        final Text text = new Text(composite, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    private static @NonNull Combo addCombo(@NonNull Composite composite, @NonNull String label, @NonNull List<String> items) {
        new Label(composite, SWT.NONE).setText(label);
        final Combo combo = new Combo(composite, SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        items.forEach(combo::add);
        return combo;
    }

    /** Shows the clock frequency's error once some text is entered, and whether the wizard can finish. */
    private void update() {
        final IStatus status = viewModel.getPropertyClockFrequencyStatus().getValue();
        // An empty frequency hides the error, so a fresh page is not flagged; otherwise a non-OK
        // status shows its message.
        setErrorMessage(status.isOK() || viewModel.getPropertyClockFrequency().getValue().isEmpty() ? null : status.getMessage());
        // canFinish is true exactly when the view model holds a barman config.
        viewModel.canFinish().setValue(Boolean.valueOf(viewModel.getBarmanConfig().getValue() != null));
        setPageComplete(viewModel.canFinish().getValue().booleanValue());
        // Buttons are refreshed only once the page sits in a container with a current page;
        // earlier, getContainer can be null.
        if (getContainer() != null && getContainer().getCurrentPage() != null) {
            getContainer().updateButtons();
        }
    }
}
