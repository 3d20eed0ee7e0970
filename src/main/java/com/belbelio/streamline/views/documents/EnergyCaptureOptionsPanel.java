/*
 * Builds an SWT panel that edits the energy capture settings of the owner's session and writes
 * each user change straight back into that settings object. The constructor lays out a titled
 * group with a type combo, device and port fields, a command path with a browse button, and a
 * scrolling grid of 40 channel rows. adjustControls copies settings into the controls, and the
 * panel's own selection, modify and focus handlers copy controls into settings and call markDirty
 * on the owner. While mSyncAllowed is false those handlers ignore events, so initializeContent can
 * refresh the controls without echoing values back.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.browser.ButtonPathHandler;
import com.belbelio.eclipse.toolkit.widget.browser.FileSystemButton;
import com.belbelio.streamline.model.session.EnergyCaptureChannel;
import com.belbelio.streamline.model.session.EnergyCaptureSettings;
import com.belbelio.streamline.model.session.EnergyCaptureType;

import java.text.MessageFormat;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The panel is the listener for every combo, checkbox and text field it creates, and the path
 * handler for the browse button, so each handler tells controls apart by comparing event.widget
 * against the fields below.
 */
public class EnergyCaptureOptionsPanel extends Composite
                                       implements SelectionListener, ModifyListener, FocusListener,
                                                  ButtonPathHandler {

    //
    //  Attributes
    //

    private SessionOwner mOwner;
    private Group        mGroup;

    /**
     * Items are added in EnergyCaptureType.values() order, so a combo index equals the enum
     * ordinal; adjustControls and widgetSelected rely on this in opposite directions.
     */
    private Combo        mTypeCombo;

    private Text         mDevicePath,
                         mPortField,
                         mCommandPath;
    private Button       mCommandPathButton;

    /**
     * Parallel arrays indexed by channel number 0 to 39, matching settings.getChannel(i); the
     * constructor, adjustControls, widgetSelected and fieldModified all loop with the same bound
     * of 40.
     */
    private Text[]       mResistance = new Text[40];
    private Button[]     mPowerEnabled = new Button[40],
                         mVoltageEnabled = new Button[40],
                         mCurrentEnabled = new Button[40];

    /**
     * When true, control events write into the settings and mark the owner dirty;
     * initializeContent clears it while filling the controls, because SWT fires a modify event for
     * every programmatic setText.
     */
    private boolean      mSyncAllowed;



    //
    //  Constructor
    //

    public EnergyCaptureOptionsPanel(Composite parent, SessionOwner owner) {
        super(parent, SWT.NONE);

        mSyncAllowed = true;

        // set up the main layout
        GridLayoutFactory.fillDefaults().applyTo(this);


        // create a group to hold everything
        mOwner = owner;
        mGroup = new Group(this, SWT.SHADOW_NONE);
        mGroup.setText(EnergyCaptureOptionsPanel_LS.TITLE);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(
            mGroup);
        GridLayoutFactory.fillDefaults().margins(5, 2).extendedMargins(0, 0, 0, 2).spacing(5,
            2).applyTo(mGroup);

        Composite wrapper = createWrapper(mGroup, 5);

        // add the capture type combo
        mTypeCombo = createCombo(wrapper, "", EnergyCaptureType.values());

        // add the device controls
        createLabel(wrapper, EnergyCaptureOptionsPanel_LS.DEVICE_TITLE, EnergyCaptureOptionsPanel_LS.DEVICE_TOOLTIP,
            10);
        mDevicePath = createTextField(wrapper, EnergyCaptureOptionsPanel_LS.DEVICE_TOOLTIP);
        mDevicePath.setMessage(EnergyCaptureOptionsPanel_LS.AUTO_DETECT);
        createLabel(wrapper, EnergyCaptureOptionsPanel_LS.PORT_TITLE, EnergyCaptureOptionsPanel_LS.PORT_TOOLTIP,
            10);
        mPortField = createTextField(wrapper, EnergyCaptureOptionsPanel_LS.PORT_TOOLTIP);
        // 8081 is shown only as a hint: adjustControls leaves the field blank when the stored port
        // is 8081, and fieldModified parses a blank field back to 8081.
        mPortField.setMessage(Integer.toString(8081));
        
        // add the command path information
        wrapper = createWrapper(mGroup, 3);
        createLabel(wrapper, EnergyCaptureOptionsPanel_LS.TOOL_TITLE, EnergyCaptureOptionsPanel_LS.TOOL_TOOLTIP, 0);
        mCommandPath = createTextField(wrapper, EnergyCaptureOptionsPanel_LS.TOOL_TOOLTIP);
        // The default command path appears as a hint while the field is empty.
        mCommandPath.setMessage(owner.getSession().getEnergyCaptureSettings().getDefaultCommandPath());
        mCommandPathButton =
            FileSystemButton.createFileOnly(wrapper, EnergyCaptureOptionsPanel_LS.BROWSE_TOOLTIP,
                this, false);
        GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(mCommandPathButton);

        // we want to add the scrolled checkbox selection panel
        ScrolledComposite scroller = new ScrolledComposite(mGroup,
            SWT.V_SCROLL | SWT.BORDER);

        // add the checkboxes and resistance fields
        wrapper = createWrapper(scroller, 7);
        // createWrapper installs a GridLayout through GridLayoutFactory, so this cast holds.
        GridLayout gridLayout = (GridLayout)wrapper.getLayout();
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 2;
        wrapper.setBackground(Colors.COLORS.createLighter(wrapper.getBackground(), 20));
        scroller.setContent(wrapper);
        // Each pass adds one row of seven cells, matching the wrapper's seven columns: channel
        // label, three checkboxes, resistance label, resistance field and scale label.
        for (int i = 0; i < 40; i++) {
            // The 0-based channel index is passed as the first format argument of the
            // CHANNEL_TITLE pattern.
            createLabel(wrapper, MessageFormat.format(EnergyCaptureOptionsPanel_LS.CHANNEL_TITLE, i), "", 0);
            mPowerEnabled[i] =
                createCheckbox(wrapper, EnergyCaptureOptionsPanel_LS.POWER,
                    EnergyCaptureOptionsPanel_LS.POWER_TOOLTIP);
            mVoltageEnabled[i] =
                createCheckbox(wrapper, EnergyCaptureOptionsPanel_LS.VOLTAGE,
                    EnergyCaptureOptionsPanel_LS.VOLTAGE_TOOLTIP);
            mCurrentEnabled[i] =
                createCheckbox(wrapper, EnergyCaptureOptionsPanel_LS.CURRENT,
                    EnergyCaptureOptionsPanel_LS.CURRENT_TOOLTIP);
            createLabel(wrapper, EnergyCaptureOptionsPanel_LS.RESISTANCE,
                EnergyCaptureOptionsPanel_LS.RESISTANCE_TOOLTIP, 10);
            mResistance[i] =
                createTextField(wrapper, EnergyCaptureOptionsPanel_LS.RESISTANCE_TOOLTIP);
            // 20 is the hint for a blank field, mirroring the resistance default used in
            // adjustControls and fieldModified.
            mResistance[i].setMessage(Integer.toString(20));
            createLabel(wrapper, EnergyCaptureOptionsPanel_LS.SCALE,
                EnergyCaptureOptionsPanel_LS.RESISTANCE_TOOLTIP, 0);
        }
        // Packing gives the rows their preferred sizes now; without it the resistance field's size
        // read next would still be zero.
        wrapper.pack();

        // Row height is a text field's height plus the grid's 2-pixel vertical spacing, and the
        // scroller is sized for three rows; for example a 21-pixel field gives lineHeight 23 and
        // scrollHeight 3 * 23 + 2 = 71, and each scroll-arrow step moves one row.
        int lineHeight = mResistance[0].getSize().y + 2;
        int scrollHeight = 3 * lineHeight + 2;
        // Scrolls a channel row into view when one of its controls takes focus, for example when
        // tabbing through the grid.
        scroller.setShowFocusedControl(true);
        scroller.setExpandHorizontal(true);
        scroller.getVerticalBar().setIncrement(lineHeight);
        GridDataFactory.fillDefaults().grab(true, false).hint(-1, scrollHeight).minSize(-1,
            scrollHeight).align(SWT.FILL, SWT.CENTER).applyTo(scroller);
    } // EnergyCaptureOptionsPanel()



    //
    //  Utility methods
    //

    private Composite createWrapper(Composite parent, int columns) {
        // Creates a composite that stretches across its parent horizontally and lays its children
        // out in the given number of columns.
        Composite wrapper = new Composite(parent, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(
            wrapper);
        GridLayoutFactory.fillDefaults().numColumns(columns).spacing(5, 2).applyTo(wrapper);
        return wrapper;
    } // createWrapper()



    private Combo createCombo(Composite parent, String tooltip, Object[] values) {
        // create the combo box
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        for (Object value : values) {
            combo.add(value.toString());
        }
        // Makes the drop-down list every type at once, without a scrollbar.
        combo.setVisibleItemCount(combo.getItemCount());
        combo.setToolTipText(TextFilter.filterForToolTip(tooltip));
        combo.addSelectionListener(this);
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(combo);
        return combo;
    } // createCombo()



    /**
     * indent adds left padding in pixels before the right-aligned label, separating it from the
     * previous control in the same row.
     */
    private Label createLabel(Composite parent, String title, String tooltip, int indent) {
        Label label = new Label(parent, SWT.RIGHT);
        label.setText(title);
        label.setToolTipText(TextFilter.filterForToolTip(tooltip));
        GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).indent(indent, 0).applyTo(
            label);
        return label;
    } // createLabel()



    /**
     * Every text field gets the panel as modify and focus listener, and no other control does;
     * that is why modifyText and focusGained can cast event.widget to Text.
     */
    private Text createTextField(Composite parent, String tooltip) {
        Text field = new Text(parent, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        field.setToolTipText(TextFilter.filterForToolTip(tooltip));
        field.addModifyListener(this);
        field.addFocusListener(this);
        GridDataFactory.fillDefaults().minSize(50, SWT.DEFAULT).hint(100, SWT.DEFAULT).align(
            SWT.FILL, SWT.CENTER).grab(true, false).applyTo(field);
        return field;
    } // createTextField()



    /**
     * Checkboxes report through widgetSelected, which maps them back to a channel by searching the
     * three button arrays.
     */
    private Button createCheckbox(Composite parent, String title, String tooltip) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(title);
        button.setToolTipText(TextFilter.filterForToolTip(tooltip));
        button.addSelectionListener(this);
        GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(button);
        return button;
    } // createCheckbox
    
    
    
    //
    //  Operations
    //
    
    public void initializeContent() {
        // The previous flag value is restored rather than forced to true, so a call made while
        // sync is already off leaves it off, and the finally block restores it even if
        // adjustControls throws.
        boolean allowSync = mSyncAllowed;
        mSyncAllowed = false;
        try {
            adjustControls();
        } finally {
            mSyncAllowed = allowSync;
        }
    } // initializeContent()
    
    
    
    /**
     * Unlike initializeContent this does not clear mSyncAllowed, so each setText in adjustControls
     * also runs through modifyText and fieldModified.
     */
    protected void resetToLocalDefaults() {
        mOwner.getSession().getEnergyCaptureSettings().resetToDefaults(true);
        adjustControls();
    } // resetToLocalDefaults()
    
    
    
    private void adjustControls() {
        EnergyCaptureSettings settings = mOwner.getSession().getEnergyCaptureSettings();
        
        EnergyCaptureType type = settings.getType();
        // Type NONE disables every other control while leaving its value visible.
        boolean enabled =(type != EnergyCaptureType.NONE);
        // Selecting by ordinal relies on the combo holding the enum values in declaration order.
        mTypeCombo.select(type.ordinal());
        mCommandPath.setText(settings.getCommandPath());
        mCommandPath.setEnabled(enabled);
        mCommandPathButton.setEnabled(enabled);
        mDevicePath.setText(settings.getDevicePath());
        mDevicePath.setEnabled(enabled);
        int port = settings.getPort();
        // The default port shows as an empty field so the 8081 hint appears; any other value, such
        // as 9000, is written out as its digits.
        mPortField.setText(port != 8081 ? Integer.toString(port) : "");
        mPortField.setEnabled(enabled);
        
        for (int i = 0; i < 40; i++) {
            EnergyCaptureChannel channel = settings.getChannel(i);
            mPowerEnabled[i].setSelection(channel.isCollectPower());
            mPowerEnabled[i].setEnabled(enabled);
            mVoltageEnabled[i].setSelection(channel.isCollectVoltage());
            mVoltageEnabled[i].setEnabled(enabled);
            mCurrentEnabled[i].setSelection(channel.isCollectCurrent());
            mCurrentEnabled[i].setEnabled(enabled);
            int resistance = channel.getResistance();
            // Same convention for resistance: 20 shows as blank with the hint, 35 shows as 35.
            mResistance[i].setText(resistance == 20 ? "" : Integer.toString(resistance));
            mResistance[i].setEnabled(enabled);
        }
    } // adjustControls()
    
    
    
    //
    //  SelectionListener methods
    //

    public void widgetDefaultSelected(SelectionEvent event) {
    } // widgetDefaultSelected()



    public void widgetSelected(SelectionEvent event) {
        if (mSyncAllowed) {
            EnergyCaptureSettings settings = mOwner.getSession().getEnergyCaptureSettings();

            // Any widget other than the combo is treated as a channel checkbox; the loop stops at
            // the first array holding it and copies that checkbox's state to the matching channel
            // flag.
            if (event.widget != mTypeCombo) {
                for (int i = 0; i < 40; i++) {
                    if (event.widget == mPowerEnabled[i]) {
                        settings.getChannel(i).setCollectPower(mPowerEnabled[i].getSelection());
                        break;
                    } else if (event.widget == mVoltageEnabled[i]) {
                        settings.getChannel(i).setCollectVoltage(mVoltageEnabled[i].getSelection());
                        break;
                    } else if (event.widget == mCurrentEnabled[i]) {
                        settings.getChannel(i).setCollectCurrent(mCurrentEnabled[i].getSelection());
                        break;
                    }
                }
            } else {
                // The selected index maps back to the enum constant, and adjustControls then
                // re-applies the enabled state for the new type.
                settings.setType(EnergyCaptureType.values()[mTypeCombo.getSelectionIndex()]);
                adjustControls();
            }

            // Runs for any selection event received while sync is allowed, including a combo pick.
            mOwner.markDirty();
        }
    } // widgetSelected()
    
    
    
    //
    //  ModifyListener methods
    //

    public void modifyText(ModifyEvent event) {
        if (mSyncAllowed) {
            fieldModified((Text)event.widget);
        }
    } // modifyText()



    private void fieldModified(Text field) {
        EnergyCaptureSettings settings = mOwner.getSession().getEnergyCaptureSettings();

        if (field == mDevicePath) {
            settings.setDevicePath(mDevicePath.getText());
        } else if (field == mPortField) {
            // The port is trimmed and parsed with 8081 as fallback, so clearing the field stores
            // the default port.
            settings.setPort(NumberUtils.getLocalizedInteger(mPortField.getText().trim(), 8081));
        } else if (field == mCommandPath) {
            settings.setCommandPath(mCommandPath.getText());
        } else {
            // Any other Text is a resistance field; the loop finds its channel index.
            for (int i = 0; i < 40; i++) {
                if (field == mResistance[i]) {
                    // Values below 1 are replaced by 20: typing "0" or "-5" stores 20, while "35"
                    // stores 35. Unlike the port, this text is not trimmed before parsing.
                    int resistance = NumberUtils.getLocalizedInteger(mResistance[i].getText(), 20);
                    if (resistance < 1) {
                        resistance = 20;
                    }
                    settings.getChannel(i).setResistance(resistance);
                    break;
                }
            }
        }

        // Reached for every modified field while sync is allowed, including command path text
        // written by setButtonPath.
        mOwner.markDirty();
    } // fieldModified()



    
    //
    //  FocusListener methods
    //

    public void focusGained(FocusEvent event) {
        ((Text)event.widget).selectAll();
    } // focusGained()



    /**
     * Redisplays the field, already stored by modifyText, in normalised form. For example, typing "0" in a
     * resistance field or "8081" in the port field leaves it blank once focus moves on.
     */
    public void focusLost(FocusEvent event) {
        if (mSyncAllowed) {
            initializeContent();
        }
    } // focusLost()
    
    
    
    //
    //  ButtonPathHandler methods
    //

    public String getButtonPath(Button button) {
        // Trims the command path and expands its variables with VariableResolver, so the button
        // gets the expanded path rather than the text as typed.
        return VariableResolver.resolve(mCommandPath.getText().trim());
    } // getButtonPath()



    public void setButtonPath(Button button, String path) {
        // The chosen path is converted to the platform's form and variable references are put back
        // in before display; setText then fires modifyText, which stores the path in the settings.
        mCommandPath.setText(VariableResolver.reverseResolve(FilePath.getPathForPlatform(path.trim())));
    } // setButtonPath()
    
    
    
    //
    //  Validation
    //

    public String checkValidity() {
        String result = null;
        return result;
    } // checkValidity()
    
    
    
} // class EnergyCaptureOptionsPanel
