package com.belbelio.streamline.barmancfg.wizard;

import com.belbelio.streamline.barmancfg.configuration.CustomChart;
import com.belbelio.streamline.barmancfg.wizard.custcounters.CustomChartWidget;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The custom charts of the agent: charts of values the application reports itself.
 */
public class BarmanCustomCountersPage extends WizardPage {
    public static final String PAGE_NAME = "PAGE_4"; //$NON-NLS-1$

    private final @NonNull List<@NonNull CustomChart> defaults;
    private ScrolledComposite scrolled;
    private Composite charts;

    public BarmanCustomCountersPage(@NonNull List<@NonNull CustomChart> defaults) {
        super(PAGE_NAME, BarmanWizardMessages.PAGE_4_TITLE, null);
        setMessage(BarmanWizardMessages.PAGE_4_MESSAGE);
        this.defaults = defaults;
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(composite);

        scrolled = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 400).applyTo(scrolled);
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);
        charts = new Composite(scrolled, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(charts);
        scrolled.setContent(charts);

        for (CustomChart chart : defaults) {
            addChart(chart);
        }

        Button addButton = new Button(composite, SWT.PUSH);
        addButton.setText(BarmanWizardMessages.PAGE_4_LABEL_ADD_CHART);
        addButton.addListener(SWT.Selection, e -> addChart(null));

        setControl(composite);
        validate();
    }

    private void addChart(CustomChart chart) {
        CustomChartWidget widget = new CustomChartWidget(charts, chart);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(widget);
        widget.addChangeListener(this::contentChanged);
        contentChanged();
    }

    private void contentChanged() {
        if (charts.isDisposed()) {
            return;
        }
        charts.layout(true, true);
        scrolled.setMinSize(charts.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        validate();
    }

    private void validate() {
        boolean valid = true;
        for (Control child : charts.getChildren()) {
            if (child instanceof CustomChartWidget && !child.isDisposed() && !((CustomChartWidget) child).isValid()) {
                valid = false;
            }
        }
        setPageComplete(valid);
    }

    public @NonNull List<@NonNull CustomChart> getCustomCharts() {
        List<@NonNull CustomChart> result = new ArrayList<>();
        if (charts == null) {
            result.addAll(defaults);
            return result;
        }
        for (Control child : charts.getChildren()) {
            if (child instanceof CustomChartWidget && !child.isDisposed()) {
                result.add(((CustomChartWidget) child).getCustomChart());
            }
        }
        return result;
    }
}
