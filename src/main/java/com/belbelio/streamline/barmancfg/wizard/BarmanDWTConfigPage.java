package com.belbelio.streamline.barmancfg.wizard;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DWTConfiguration;
import com.belbelio.streamline.dwt.DWTUtils;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Chooses the PC sampling period of the DWT for M-profile processors using the ITM backend.
 */
public class BarmanDWTConfigPage extends WizardPage {
    public static final String PAGE_NAME = "PAGE_DWT"; //$NON-NLS-1$

    private final @NonNull IWizardPage nextPage;
    private final @NonNull DWTConfiguration dwtConfiguration;

    public BarmanDWTConfigPage(@NonNull IWizard wizard, @NonNull IWizardPage nextPage, @NonNull BarmanConfiguration defaults) {
        super(PAGE_NAME, BarmanWizardMessages.PAGE_DWT_TITLE, null);
        setMessage(BarmanWizardMessages.PAGE_DWT_MESSAGE);
        super.setWizard(wizard);
        this.nextPage = nextPage;
        DWTConfiguration configured = defaults.getDWTConfiguration();
        this.dwtConfiguration = new DWTConfiguration(
                configured != null ? configured.getPCSamplingPeriod() : DWTUtils.VALID_PC_SAMPLING_INTERVALS[0]);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        new Label(composite, SWT.NONE).setText(BarmanWizardMessages.PAGE_DWT_LABEL_PC_SAMPLING_PERIOD);
        Combo combo = new Combo(composite, SWT.READ_ONLY);
        int selected = 0;
        for (int i = 0; i < DWTUtils.VALID_PC_SAMPLING_INTERVALS.length; i++) {
            int interval = DWTUtils.VALID_PC_SAMPLING_INTERVALS[i];
            combo.add(Integer.toString(interval));
            if (interval == dwtConfiguration.getPCSamplingPeriod()) {
                selected = i;
            }
        }
        combo.select(selected);
        dwtConfiguration.setPCSamplingPeriod(DWTUtils.VALID_PC_SAMPLING_INTERVALS[selected]);
        combo.addListener(SWT.Selection,
                e -> dwtConfiguration.setPCSamplingPeriod(DWTUtils.VALID_PC_SAMPLING_INTERVALS[combo.getSelectionIndex()]));
        GridDataFactory.fillDefaults().grab(true, false).applyTo(combo);
        setControl(composite);
    }

    @Override
    public IWizardPage getNextPage() {
        return nextPage;
    }

    public @NonNull DWTConfiguration getDWTConfiguration() {
        return dwtConfiguration;
    }
}
