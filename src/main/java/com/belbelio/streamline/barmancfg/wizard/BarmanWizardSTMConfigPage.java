package com.belbelio.streamline.barmancfg.wizard;

import com.belbelio.streamline.barmancfg.configuration.STMBackendConfiguration;
import com.belbelio.streamline.barmancfg.configuration.StreamingConfiguration;
import com.belbelio.streamline.utility.text.IntegerRange;

import java.util.List;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Edit STM-related configuration details.
 * <p/>
 */
public class BarmanWizardSTMConfigPage extends WizardPage {
    public static final String PAGE_NAME = "PAGE_1A";
    public static final String PAGE_TITLE = BarmanWizardMessages.PAGE_1A_TITLE;

    /**
     * An equivalent of IWizardPage navigation is fixed here rather than taken from the wizard's
     * page order.
     */
    private final @NonNull IWizardPage nextPage; // already wired
    private final @NonNull STMBackendConfiguration stmConfiguration; // where result will go into
    private final @NonNull StreamingConfiguration streamingConfiguration;
    private final @NonNull IntSupplier maxCores;

    private boolean canFlip; // user cannot navigate forward unless all page contents are validated
    private Spinner channelNumberSpinner; // what number to start from
    private Text cpuListsText; // which are the masters
    private Spinner headerEveryNSamples; // from streaming configuration

    /**
     * Create the skeleton wizard, underlying contents are filled on
     * {@link #createControl(Composite)}
     *
     * @param wizard to be configured
     * @param nextPage will be navigating, already wired
     * @param stmConfig to be configured
     * @param streamingConfiguration to be configured
     * @param maxCores the number of cores to create channels for
     */
    public BarmanWizardSTMConfigPage(@NonNull IWizard wizard, @NonNull IWizardPage nextPage, @NonNull STMBackendConfiguration stmConfig,
            @NonNull StreamingConfiguration streamingConfiguration, @NonNull IntSupplier maxCores) {
        super(PAGE_NAME, PAGE_TITLE, null);

        setMessage(BarmanWizardMessages.PAGE_1A_MESSAGE);

        // The page is bound to its wizard at construction, before createControl runs.
        super.setWizard(wizard);

        this.nextPage = nextPage;
        this.stmConfiguration = stmConfig;
        this.streamingConfiguration = streamingConfiguration;
        this.maxCores = maxCores;
    }

    @SuppressWarnings("unused")
    @Override
    public void createControl(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl_composite = new GridLayout(1, false);

        composite.setLayout(gl_composite);

        Label lblNewLabel = new Label(composite, SWT.WRAP);
        GridData gd_lblNewLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_lblNewLabel.heightHint = 48;
        gd_lblNewLabel.widthHint = 450;
        lblNewLabel.setLayoutData(gd_lblNewLabel);
        lblNewLabel.setText(BarmanWizardMessages.PAGE_1A_PROMPT_MESSAGE);

        Group channelsGroup = new Group(composite, SWT.NONE);
        channelsGroup.setText(BarmanWizardMessages.PAGE_1A_MASTERS_CHANNELS_GROUP);
        channelsGroup.setLayout(new GridLayout(2, false));
        channelsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblNewLabel_4 = new Label(channelsGroup, SWT.NONE);
        lblNewLabel_4.setText(BarmanWizardMessages.PAGE_1A_LIST_OF_MASTERS_LABEL);

        cpuListsText = new Text(channelsGroup, SWT.BORDER);
        cpuListsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblUseChannelsStarting = new Label(channelsGroup, SWT.NONE);
        lblUseChannelsStarting.setBounds(0, 0, 55, 15);
        lblUseChannelsStarting.setText(BarmanWizardMessages.PAGE_1A_CHANNELS_RANGE_LABEL);

        channelNumberSpinner = new Spinner(channelsGroup, SWT.BORDER);
        // The maximum must be raised before setSelection. Spinner clamps the selection to its
        // range, and the default maximum of 100 would reduce 50000 to 100.
        channelNumberSpinner.setMaximum(65535);
        // Placeholder only; initializeFromDefaults overwrites it from the STM configuration.
        channelNumberSpinner.setSelection(50000);

        Group headerGroup = new Group(composite, SWT.NONE);
        headerGroup.setText(BarmanWizardMessages.PAGE_1A_STREAMING_GROUP);
        headerGroup.setLayout(new GridLayout(3, false));
        headerGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblNewLabel_5 = new Label(headerGroup, SWT.NONE);
        lblNewLabel_5.setText(BarmanWizardMessages.PAGE_1A_SENDING_HEADER_RECORDS_LABEL);

        headerEveryNSamples = new Spinner(headerGroup, SWT.BORDER);
        // Raised before initializeFromDefaults sets the selection, for the same clamping reason.
        // Allowed range is 0 to 1,000,000.
        headerEveryNSamples.setMaximum(1000000);
        headerEveryNSamples.setMinimum(0); // just for safety to ensure no negativity..

        Label lblNewLabel_6 = new Label(headerGroup, SWT.NONE);
        lblNewLabel_6.setText(BarmanWizardMessages.PAGE_1A_SAMPLES_SUFFIX_LABEL);

        // Values are filled before the listeners are attached, so populating the widgets does not
        // trigger updatePageState writes. The explicit call below validates them once.
        initializeFromDefaults();

        channelNumberSpinner.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                updatePageState();
            }
        });

        headerEveryNSamples.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                updatePageState();
            }
        });

        cpuListsText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                updatePageState();
            }
        });

        updatePageState();

        setControl(composite);
    }

    /**
     * Initialize UI widgets' contents with values from defaults.
     * <p/>
     * We must never assume/assign default values on data configuration classes that are fed
     * in from "outside" #createControl. We should only do it inside here,
     * which is invoked just once.
     */
    private void initializeFromDefaults() {
        // note cpuListsText is special in that its text has to be parsed using #IntegerRange first
        headerEveryNSamples.setSelection(streamingConfiguration.getHeaderEveryNRecords());
        // Values outside 0..65535 are clamped by the spinner.
        channelNumberSpinner.setSelection(stmConfiguration.getMinChannelNumber());
        // replace the current values in the text box with these ones
        cpuListsText.setText(IntegerRange.asRangedList(stmConfiguration.getMasterIds(), 10));

        // The configuration may be modified here as well, because the channel count is raised to
        // the core count.
        setNumberOfChannels();
    }

    /**
     * Update self state on UI events.
     * <p/>
     * We properly wire UI event listeners to this method.
     */
    protected void updatePageState() {
        // The masters text is parsed before the master list is cleared. A parse exception
        // therefore leaves the previous master IDs untouched and only shows the error message.
        try {
            // analyze fields, verify them
            setErrorMessage(null);

            // Parse the masters list for format validity
            String text = cpuListsText.getText();
            // invalid input is reported through the error message below
            List<Integer> range = IntegerRange.parseString(text);
            // This must come after setErrorMessage(null), which re-enables navigation. An empty
            // list blocks the page without an error message, and the configuration still receives
            // the empty list.
            if (range.isEmpty()) {
                canFlip = false;
                setPageComplete(false);
            }

            // Update the STM config with parsed and clean values
            stmConfiguration.getMasterIds().clear();
            stmConfiguration.getMasterIds().addAll(range);
            int channel = channelNumberSpinner.getSelection();
            stmConfiguration.setMinChannelNumber(channel);
            int everyN = headerEveryNSamples.getSelection();
            streamingConfiguration.setHeaderEveryNRecords(everyN);

            setNumberOfChannels();
        } catch (Exception e) {
            setErrorMessage(BarmanWizardMessages.PAGE_1A_INVALID_INPUTS_ERROR_MESSAGE);
        }
    }


    /**
     * Unlike the WizardPage default, this depends only on canFlip and not on whether a next page
     * exists.
     */
    public boolean canFlipToNextPage() {
        return canFlip;
    }

    /**
     * Return the next page the wizard should navigate to when next is called.
     */
    @Override
    public IWizardPage getNextPage() {
        return nextPage;
    }

    /**
     * Any non-null message blocks completion and navigation. Clearing it re-enables both, so later
     * checks must disable them again.
     */
    @Override
    public void setErrorMessage(String newMessage) {
        super.setErrorMessage(newMessage);
        // validate everything in one shot!!
        canFlip = newMessage == null;
        setPageComplete(canFlip);
    }

    public @NonNull STMBackendConfiguration getStmConfiguration() {
        return stmConfiguration;
    }

    public @NonNull StreamingConfiguration getStreamingConfiguration() {
        return streamingConfiguration;
    }

    /**
     * The count is only ever raised, never lowered. With 4 cores, 2 channels become 4, while 8
     * stay 8. maxCores is read on every call, so a changed core count is picked up on the next
     * update.
     */
    private void setNumberOfChannels() {
        // first we need a channel per core
        if (stmConfiguration.getNumberOfChannels() < maxCores.getAsInt()) {
            stmConfiguration.setNumberOfChannels(maxCores.getAsInt());
        }
    }
}
