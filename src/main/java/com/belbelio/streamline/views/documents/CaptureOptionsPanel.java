package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;
import com.belbelio.streamline.widget.WidgetUtils;
import com.belbelio.eclipse.toolkit.widget.browser.ButtonPathHandler;
import com.belbelio.streamline.model.session.BufferMode;
import com.belbelio.streamline.model.session.KeepOptions;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.session.Session;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * An capture options panel. The capture options panel contains the capture parameters such as duration and sample rate
 * to be applied when capturing the live session.
 * 
 */
public class CaptureOptionsPanel extends Composite
    implements SelectionListener, ModifyListener, FocusListener, ButtonPathHandler {

    /** The controlling session owner. */
    private SessionOwner mOwner;

    /** The capture options group. */
    private Group mTypeGroup;

    /** The duration field. */
    private Text mDurationField;

    /** The delete capture artifacts Yes/No option. */
    private Combo mKeepCombo;

    /** The samples per second options. */
    private Combo mSamplesCombo;

    /** The buffer mode options. */
    private Combo mBufferModeCombo;

    /** The call stack unwinding checkbox. */
    private Button mCallStackUnwindingButton;

    /** Indicates changes from the controls are allowed to be synchronized with the session. */
    private boolean mSyncAllowed;

    /**
     * MAX_SECONDS is 99*3600 + 59*60 + 59 = 359999, which is formatted as "99:59:59".
     */
    private static final int ONE_MINUTE = 60;
    private static final int ONE_HOUR = 3600;
    private static final int MAX_SECONDS = ONE_HOUR * 99 + ONE_MINUTE * 59 + 59;

    /**
     * Creates a capture options panel. The capture options panel is a panel of configuration for all available capture
     * settings such as duration, capture rate, call-stack unwinding, etc.
     * 
     * @param parent the parent of this panel.
     * @param owner the session owner for this panel.
     */
    public CaptureOptionsPanel(Composite parent, SessionOwner owner) {
        super(parent, SWT.NONE);
        // Listeners write control changes back into the session only while this flag is set.
        mSyncAllowed = true;
        GridLayoutFactory.fillDefaults().applyTo(this);
        mOwner = owner;

        // The capture panel
        mTypeGroup = new Group(this, SWT.SHADOW_NONE);
        mTypeGroup.setText(CaptureOptionsPanel_LS.CAPTURE);
        GridLayoutFactory.fillDefaults().numColumns(3).margins(5, 2).extendedMargins(0, 0, 0, 2).spacing(5, 2)
            .applyTo(mTypeGroup);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(mTypeGroup);

        // The sample rate...
        createLabel(mTypeGroup, CaptureOptionsPanel_LS.SAMPLE_RATE, CaptureOptionsPanel_LS.SAMPLE_RATE_TOOLTIP, 0);
        // Combos list enum values in values() order, so a selection index equals the enum ordinal.
        // adjustControls and widgetSelected rely on this.
        mSamplesCombo = createCombo(mTypeGroup, CaptureOptionsPanel_LS.SAMPLE_RATE_TOOLTIP, SampleRate.values());

        Composite wrapper = new Composite(mTypeGroup, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(10, 0).applyTo(wrapper);
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(5, 2).applyTo(wrapper);
        createLabel(wrapper, CaptureOptionsPanel_LS.BUFFER_MODE, CaptureOptionsPanel_LS.BUFFER_MODE_TOOLTIP, 0);
        mBufferModeCombo = createCombo(wrapper, CaptureOptionsPanel_LS.BUFFER_MODE_TOOLTIP, BufferMode.values());

        // The duration field
        createLabel(mTypeGroup, CaptureOptionsPanel_LS.DURATION, CaptureOptionsPanel_LS.DURATION_TOOLTIP, 0);
        mDurationField = createDurationField(mTypeGroup);

        // The call-stack unwinding checkbox
        mCallStackUnwindingButton = createCheckbox(mTypeGroup, CaptureOptionsPanel_LS.CALL_STACK_UNWINDING,
            CaptureOptionsPanel_LS.CALL_STACK_UNWINDING_TOOLTIP);
        ((GridData) mCallStackUnwindingButton.getLayoutData()).horizontalIndent = 10;

        // Delete capture artificats assumption
        createLabel(mTypeGroup, CaptureOptionsPanel_LS.KEEP, CaptureOptionsPanel_LS.KEEP_TOOLTIP, 0);
        mKeepCombo = createCombo(mTypeGroup, CaptureOptionsPanel_LS.KEEP_TOOLTIP, KeepOptions.values());
    }

    /**
     * Create a combo.
     * 
     * @param parent the parent composite.
     * @param tooltip the tooltip to use.
     * @param values the values to add.
     * @return the newly created combo.
     */
    private Combo createCombo(Composite parent, String tooltip, Object[] values) {
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        for (Object value : values)
            combo.add(value.toString());
        // Every item shows without scrolling.
        combo.setVisibleItemCount(combo.getItemCount());
        combo.setToolTipText(TextFilter.filterForToolTip(tooltip));
        combo.addSelectionListener(this);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(combo);
        return combo;
    }

    /**
     * Creates a label.
     * 
     * @param parent the parent of the label.
     * @param title the title of the label.
     * @param tooltip the tool tip for the label.
     * @param indent the horizontal indent of the label.
     * @return the newly created label.
     */
    private Label createLabel(Composite parent, String title, String tooltip, int indent) {
        Label label = new Label(parent, SWT.TRAIL);
        label.setText(title);
        label.setToolTipText(TextFilter.filterForToolTip(tooltip));
        GridDataFactory.fillDefaults().align(SWT.TRAIL, SWT.CENTER).indent(indent, 0).applyTo(label);
        return label;
    }

    /**
     * Creates a duration field.
     * 
     * @param parent the parent of the field.
     * @return the newly created field.
     */
    private Text createDurationField(Composite parent) {
        Text field = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        field.setMessage(CaptureOptionsPanel_LS.UNLIMITED);
        field.setToolTipText(TextFilter.filterForToolTip(CaptureOptionsPanel_LS.DURATION_TOOLTIP));
        field.addModifyListener(this);
        field.addFocusListener(this);
        // Eight characters fit "99:59:59", the formatted MAX_SECONDS.
        field.setTextLimit(8);
        // The width hint covers the wider of eight digits and the unlimited placeholder, plus 10
        // pixels of padding.
        int width = TextMeasurer.getExtent(field.getFont(), "00000000").x;
        width = Math.max(width, TextMeasurer.getExtent(field.getFont(), CaptureOptionsPanel_LS.UNLIMITED).x);
        GridDataFactory.fillDefaults().hint(width + 10, SWT.DEFAULT).align(SWT.FILL, SWT.CENTER).applyTo(field);
        return field;
    }

    /**
     * Creates a checkbox.
     * 
     * @param parent the parent of the checkbox.
     * @param title the title of the checkbox.
     * @param tooltip the tool tip for the checkbox.
     * @return the newly created checkbox.
     */
    private Button createCheckbox(Composite parent, String title, String tooltip) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(title);
        button.setToolTipText(TextFilter.filterForToolTip(tooltip));
        button.addSelectionListener(this);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(button);
        return button;
    }

    /**
     * Initializes the controls with the values from the current session.
     */
    public void initializeContent() {
        // The previous flag is restored rather than forced to true, so nested calls leave it as
        // they found it. While the flag is cleared, setText in adjustControls does not write back
        // into the session.
        boolean syncAllowed = mSyncAllowed;
        mSyncAllowed = false;
        try {
            adjustControls();
        } finally {
            mSyncAllowed = syncAllowed;
        }
    }

    /**
     * Resets the sample rate, buffer mode and call stack unwinding of the session to their defaults.
     */
    protected void resetToLocalDefaults() {
        Session session = mOwner.getSession();
        session.setSampleRate(SampleRate.DEFAULT);
        session.setBufferMode(BufferMode.DEFAULT);
        session.setCallStackUnwindingEnabled(true);
        adjustControls();
    }

    /**
     * Initializes the controls with the values from the current session.
     */
    private void adjustControls() {
        Session session = mOwner.getSession();
        SampleRate sampleRate = session.getSampleRate();
        mSamplesCombo.select(sampleRate.ordinal());
        mBufferModeCombo.select(session.getBufferMode().ordinal());
        mKeepCombo.select(session.getKeepOption().ordinal());
        // With no sampling the checkbox is shown unchecked and disabled, but the session's stored
        // unwinding flag is left unchanged.
        mCallStackUnwindingButton.setSelection((sampleRate == SampleRate.NONE ? false : session
            .isCallStackUnwindingEnabled()));
        mCallStackUnwindingButton.setEnabled(sampleRate != SampleRate.NONE);
        int duration = session.getDuration();
        // A duration of 0 or less means unlimited and leaves the field empty so the placeholder
        // shows. When sync is allowed, this setText fires modifyText and re-parses the text.
        // formatSeconds and extractSeconds round-trip, so the session value stays the same.
        mDurationField.setText(duration > 0 ? formatSeconds(duration) : "");
        WidgetUtils.setTextFieldValidity(mDurationField, true);
    }

    /** Empty. */
    public void widgetDefaultSelected(SelectionEvent event) {}

    /** @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
    public void widgetSelected(SelectionEvent event) {
        // Selections are ignored while initializeContent refreshes the controls.
        if (mSyncAllowed) {
            Session session = mOwner.getSession();
            if (event.widget == mSamplesCombo) {
                session.setSampleRate(SampleRate.values()[mSamplesCombo.getSelectionIndex()]);
                // Refreshing after a sample-rate change updates the enabled state of the unwinding
                // checkbox.
                adjustControls();
            } else if (event.widget == mBufferModeCombo) {
                session.setBufferMode(BufferMode.values()[mBufferModeCombo.getSelectionIndex()]);
                adjustControls();
            } else if (event.widget == mKeepCombo) {
                session.setKeepOption(KeepOptions.values()[mKeepCombo.getSelectionIndex()]);
                adjustControls();
            } else if (event.widget == mCallStackUnwindingButton) {
                session.setCallStackUnwindingEnabled(mCallStackUnwindingButton.getSelection());
            }
            mOwner.markDirty();
        }
    }

    //
    // ModifyListener
    //

    /**
     * Modify text event.
     */
    public void modifyText(ModifyEvent event) {
        if (mSyncAllowed) {
            fieldModified((Text) event.widget);
        }
    }

    /**
     * Field modified event.
     */
    private void fieldModified(Text field) {
        Session session = mOwner.getSession();
        if (field == mDurationField) {
            try {
                // Unparseable text marks the field invalid and leaves the session's previous
                // duration in place.
                session.setDuration(extractSeconds(mDurationField.getText()));
                WidgetUtils.setTextFieldValidity(mDurationField, true);
            } catch (NumberFormatException exception) {
                WidgetUtils.setTextFieldValidity(mDurationField, false);
            }
        }
        mOwner.markDirty();
    }

    //
    // FocusListener
    //

    /**
     * Focus gained event.
     */
    public void focusGained(FocusEvent event) {
        ((Text) event.widget).selectAll();
    }

    /**
     * Focus lost event.
     */
    public void focusLost(FocusEvent event) {
        // Only the duration field has this listener. Leaving the field rewrites its text in
        // canonical form, e.g. "90" becomes "1:30". Invalid text is replaced by the session's last
        // valid duration.
        if (mSyncAllowed) {
            initializeContent();
        }
    }

    /**
     * @see com.belbelio.eclipse.toolkit.widget.browser.ButtonPathHandler#getButtonPath(org.eclipse.swt.widgets.Button)
     */
    @Override
    public String getButtonPath(Button button) {
        // The button's data must hold its Text field. Browsing starts in the directory of the
        // resolved path.
        return FilePath.getParent(VariableResolver.resolve(((Text) button.getData()).getText().trim()));
    }

    /**
     * @see com.belbelio.eclipse.toolkit.widget.browser.ButtonPathHandler#setButtonPath(org.eclipse.swt.widgets.Button,
     *      java.lang.String)
     */
    @Override
    public void setButtonPath(Button button, String path) {
        Text field = (Text) button.getData();
        // The current leaf name is kept under the chosen directory, and the result is stored with
        // variables reverse-resolved.
        String leafName = FilePath.getLeafName(VariableResolver.resolve(field.getText().trim()));
        path = FilePath.getPathForPlatform(FilePath.getFullPath(path, leafName));
        field.setText(VariableResolver.reverseResolve(path));
    }

    /**
     * Checks for a valid panel configuration.
     * 
     * @return a null if a valid configuration; otherwise a message explaining why the configuration is not valid.
     */
    public String checkValidity() {
        return null;
    }

    // seconds to string
    private String formatSeconds(int seconds) {
        // The output is s, m:ss or h:mm:ss, using only the units needed, e.g. 45 gives "45", 125
        // gives "2:05" and 3723 gives "1:02:03".
        StringBuilder buffer = new StringBuilder();
        boolean useMinutes = false;
        if (seconds >= ONE_HOUR) {
            int hours = seconds / ONE_HOUR;
            buffer.append(hours);
            seconds -= hours * ONE_HOUR;
            useMinutes = true;
        }
        if (useMinutes || seconds >= ONE_MINUTE) {
            int minutes = seconds / ONE_MINUTE;
            if (useMinutes) {
                buffer.append(':');
                if (minutes < 10)
                    buffer.append('0');
            }
            buffer.append(minutes);
            seconds -= minutes * ONE_MINUTE;
            useMinutes = true;
        }
        if (useMinutes) {
            buffer.append(':');
            if (seconds < 10)
                buffer.append('0');
        }
        buffer.append(seconds);
        return buffer.toString();
    }

    // string to seconds
    private int extractSeconds(String text) throws NumberFormatException {
        // Accepts s, m:s or h:m:s. Fields above 59 are simply added, so "0:90" gives 90. Empty
        // text gives 0, meaning unlimited.
        int seconds = 0;
        text = text.trim();
        if (!text.isEmpty()) {
            // On the first colon the leading field is taken as minutes. A second colon promotes it
            // to hours below.
            int colon = text.indexOf(':');
            if (colon == -1) {
                seconds = extractPositiveNumber(text);
            } else {
                // hours or minutes
                seconds = extractPositiveNumber(text.substring(0, colon)) * ONE_MINUTE;
                text = text.substring(colon + 1);
                colon = text.indexOf(':');
                // With a second colon the first value is scaled up to hours. For example,
                // "1:02:03" gives 1*60 = 60, then *60 = 3600, + 2*60 = 3720, + 3 = 3723. A third
                // colon leaves a colon in the last field, which fails to parse.
                if (colon == -1) {
                    // seconds
                    seconds += extractPositiveNumber(text);
                } else {
                    // minutes
                    seconds *= ONE_MINUTE;
                    seconds += extractPositiveNumber(text.substring(0, colon)) * ONE_MINUTE;
                    // seconds
                    seconds += extractPositiveNumber(text.substring(colon + 1));
                }
            }
        }
        // The result is clamped to MAX_SECONDS so formatting never goes past "99:59:59".
        return Math.min(seconds, MAX_SECONDS);
    }

    // extract a positive number
    private int extractPositiveNumber(String text) throws NumberFormatException {
        // Empty or non-numeric fields throw NumberFormatException. Negatives are rejected the same
        // way, so callers handle one exception type.
        int result = Integer.parseInt(text);
        if (result < 0)
            throw new NumberFormatException();
        return result;
    }

}
