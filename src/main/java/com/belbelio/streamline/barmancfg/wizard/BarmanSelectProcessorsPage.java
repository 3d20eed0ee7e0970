/*
 * Shows the processor PMUs offered by the config options page in a checkable table and decides
 * whether this wizard page is complete. The rows are rebuilt each time the page becomes visible,
 * and the processors already held in the defaults configuration decide which rows start checked.
 * Each checkbox toggle reruns validateComplete. It reads every checked row's PMU back from the
 * row's item data and refuses completion when nothing is checked or when M-profile and other
 * profiles are mixed. getSelectedPmus reads the same item data to return the checked set.
 */
package com.belbelio.streamline.barmancfg.wizard;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class BarmanSelectProcessorsPage extends WizardPage {

    public static final String PAGE_NAME = "PAGE_2";
    public static final String PAGE_TITLE = BarmanWizardMessages.PAGE_2_TITLE;

    /**
     * Clears the table before anything else so a repeat call never duplicates rows; a null map
     * therefore leaves an empty table, and a null table makes the call do nothing.
     */
    private static void fillTableRows(@Nullable Map<@NonNull Integer, @NonNull ProcessorPmu> pmus, @Nullable Table table, final @NonNull Set<@NonNull ProcessorPmu> selectedPmus) {
        if (table == null) {
            return;
        }

        table.removeAll();

        if (pmus == null) {
            return;
        }

        // The same PMU stored under several integer keys collapses to one row through distinct,
        // which relies on ProcessorPmu equality; sorted needs ProcessorPmu to be Comparable.
        List<@NonNull ProcessorPmu> pmusList = pmus.values().stream().distinct().sorted().collect(Collectors.toList());

        for (ProcessorPmu pmu : pmusList) {
            TableItem tableItem = new TableItem(table, SWT.NONE);
            tableItem.setText(0, pmu.getCoreName());
            // Each CPUID is written as hex padded to at least five digits and joined with slashes,
            // so cpuids 0xd03 and 0xd07 give "0x00d03/0x00d07".
            tableItem.setText(1, Arrays.stream(pmu.getCpuids()).mapToObj(Integer::valueOf).map(c -> String.format("0x%05x", c)).collect(Collectors.joining("/")));
            tableItem.setText(2, pmu.getImplementor());
            // Every row must carry its PMU here, because getSelectedPmus and validateComplete cast
            // the item data back to ProcessorPmu.
            tableItem.setData(pmu);
            // The check state comes from membership in selectedPmus, which the instance overload
            // rebuilds from the defaults on every refill, so checks made earlier on this page are
            // replaced by what the defaults hold.
            tableItem.setChecked(selectedPmus.contains(pmu));
        }
        table.layout(true);
    }

    /**
     * Supplies the PMU map, which is requested again on every refill.
     */
    private final @NonNull BarmanSelectConfigOptionsPage configOptionsPage;

    /**
     * Null until createControl runs; every reader skips its table work while it is null.
     */
    private @Nullable Table tableWidget;

    /**
     * Created only after the first refill, so validateComplete must tolerate it being null and
     * then skip the label text.
     */
    private @Nullable Label labelNumProcessorsSelected;

    /**
     * The processors listed in this configuration decide which rows are checked when the table is
     * filled.
     */
    private @NonNull BarmanConfiguration defaults;

    /**
     * Create a new processor wizard page for selecting processors
     *
     * @param defaults the defaults configuration
     * @param configOptionsPage the configuration options page instance
     */
    public BarmanSelectProcessorsPage(@NonNull BarmanConfiguration defaults, @NonNull BarmanSelectConfigOptionsPage configOptionsPage) {
        super(PAGE_NAME, PAGE_TITLE, null);
        this.configOptionsPage = configOptionsPage;
        this.defaults = defaults;
        // No widgets exist yet, so this call counts zero checked rows and marks the page
        // incomplete.
        validateComplete();
    }

    @SuppressWarnings("unused")
    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, true));

        /*
         * Create the table view widget
         */
        Table table = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(table);

        /*
         * Name column
         */
        TableColumn nameCol = new TableColumn(table, SWT.NONE);
        nameCol.setAlignment(SWT.LEFT);
        nameCol.setWidth(221);
        nameCol.setText(BarmanWizardMessages.PAGE_2_LABEL_COLUMN_NAME);
        nameCol.setResizable(true);

        /*
         * Cpuid column
         */
        TableColumn cpuidCol = new TableColumn(table, SWT.NONE);
        cpuidCol.setWidth(90);
        cpuidCol.setText(BarmanWizardMessages.PAGE_2_LABEL_COLUMN_CPUID);
        cpuidCol.setResizable(true);

        /*
         * Implementer column
         */
        TableColumn implementerCol = new TableColumn(table, SWT.NONE);
        implementerCol.setAlignment(SWT.LEFT);
        implementerCol.setWidth(190);
        implementerCol.setText(BarmanWizardMessages.PAGE_2_LABEL_COLUMN_IMPLEMENTER);
        implementerCol.setResizable(true);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setToolTipText(BarmanWizardMessages.PAGE_2_TOOLTIP_PROCESSOR_LIST);

        // Only a checkbox toggle (detail SWT.CHECK) triggers revalidation; plain row selection
        // does not change completeness.
        table.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(@SuppressWarnings("null") Event event) {
                if (event.detail == SWT.CHECK) {
                    validateComplete();
                }
            }
        });

        // Must be assigned before fillTableRows, which reads the field rather than the local
        // variable.
        tableWidget = table;

        fillTableRows();

        setControl(composite);

        labelNumProcessorsSelected = new Label(composite, SWT.NONE);
        GridDataFactory.swtDefaults().align(GridData.FILL, SWT.BEGINNING).grab(true, false).applyTo(labelNumProcessorsSelected);

        // Resets completeness, then recomputes it now that the label exists so its text is set
        // too.
        setPageComplete(false);
        validateComplete();
    }

    /**
     * Returns the selected processor PMUs
     *
     * @return the selected processor PMU defintions
     */
    public @NonNull Set<@NonNull ProcessorPmu> getSelectedPmus() {
        // Builds a new set on each call; it stays empty if the control has not been created.
        @NonNull
        Set<@NonNull ProcessorPmu> selectedPmus = new HashSet<>();

        Table table = tableWidget;

        if (table != null) {
            for (TableItem item : table.getItems()) {
                if (item.getChecked()) {
                    @NonNull
                    ProcessorPmu pmu = NullChecking.neverNull((ProcessorPmu) item.getData());
                    selectedPmus.add(pmu);
                }
            }
        }

        return selectedPmus;

    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Refilling on every show picks up the current PMU map from the options page, and
        // revalidation is needed because the rebuilt checks may differ.
        if (visible) {
            fillTableRows();
            validateComplete();
        }
    }

    private void fillTableRows() {
        @NonNull
        Set<@NonNull ProcessorPmu> selectedPmus = new HashSet<>();

        for (BarmanProcessorConfiguration proc : defaults.getProcessors()) {
            selectedPmus.add(proc.getProcessorPmu());
        }

        // Stays null when loading throws; the error is logged and the static helper then leaves
        // the table empty.
        Map<@NonNull Integer, @NonNull ProcessorPmu> pmusMap = null;

        try {
            pmusMap = getProcessorPmus();
        } catch (IOException exception) {
            StdLog.error(StreamlinePlugin.getInstance(), BarmanWizardMessages.PAGE_2_ERROR_FAILED_TO_LOAD_PMUS_XML, exception);
        }

        fillTableRows(pmusMap, tableWidget, selectedPmus);
    }

    private @Nullable Map<@NonNull Integer, @NonNull ProcessorPmu> getProcessorPmus() throws IOException {
        return configOptionsPage.getProcessorPmus();
    }

    void validateComplete() {

        boolean seenMProfile = false;
        boolean seenARProfile = false;

        int numberSelected = 0;

        Table table = tableWidget;

        if (table != null) {
            for (TableItem item : table.getItems()) {
                if (item.getChecked()) {
                    numberSelected++;

                    @NonNull
                    ProcessorPmu pmu = NullChecking.neverNull((ProcessorPmu) item.getData());

                    // Any profile that is not M-profile counts as A/R-profile.
                    if (pmu.getProfile().isMProfile()) {
                        seenMProfile = true;
                    } else {
                        seenARProfile = true;
                    }
                }
            }
        }

        boolean seenMProfileAndARProfile = seenMProfile && seenARProfile;

        @Nullable
        Label labelNumProcessorsSelected = this.labelNumProcessorsSelected;

        if (labelNumProcessorsSelected != null) {

            if (seenMProfileAndARProfile) {
                labelNumProcessorsSelected.setText(BarmanWizardMessages.PAGE_2_CANNOT_MIX_M_WITH_AR_PROFILE);
            } else {
                labelNumProcessorsSelected.setText(MessageFormat.format(BarmanWizardMessages.PAGE_2_NUM_PROCESSORS_SELECTED_LABEL, numberSelected));
            }
        }

        // For example, two checked M-profile rows show a count of 2 and complete the page, one
        // M-profile row with one other row shows the mixing message and blocks it, and no checked
        // rows show 0 and block it.
        setPageComplete(!seenMProfileAndARProfile && numberSelected > 0);
    }
}
