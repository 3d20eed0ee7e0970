/*
 * Lets the user create or edit an SSH target (session name, address and port, username, a password
 * or private key files, and a gator path and port) and stores the result in a caller-owned
 * observable list of targets. createDialogArea builds the widgets and, when an existing target was
 * passed in, fills them from that target. The button bar adds a Test connection button: it
 * validates, turns the fields into an SshDeviceConfiguration through buildSshConfig, and runs
 * BasicSshDeviceConnection.test. okPressed turns the fields into an SshTargetLauncher through
 * buildSshTargetLauncher, rejects duplicate session names, then replaces the edited entry or
 * appends a new one. Key file paths share one text field, joined with the platform path separator
 * by joinPaths and split again by unjoinPaths.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.cmdline.CmdLineMessages;
import com.belbelio.streamline.deviceconn.Log;
import com.belbelio.streamline.deviceconn.ssh.BasicSshDeviceConnection;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.OpenSSHConfig;
import com.belbelio.streamline.deviceconn.ssh.SshDeviceConfiguration;
import com.belbelio.streamline.ui.part.lpv.SshTargetLauncher;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.utility.SWTUtils;
import com.belbelio.streamline.widget.BorderedComposite;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.TextField;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Every widget field stays null until JFace builds the dialog contents on open, and the validation
 * and build methods dereference them without guards, so they may only run from handlers registered
 * during that build.
 */
public class SshConfigurationDialog extends TitleAreaDialog {

    /**
     * Parsed once, when the dialog is constructed, and used only by buildSshTargetLauncher to
     * create the target config from the typed values.
     */
    private final OpenSSHConfig opensshConfig = OpenSSHConfigParser.parseUserConfig();

    // Widget
    private TextField mGatorPath;
    private TextField mGatorPort;
    private TextField mSessionName;
    private TextField mSSHAddress;
    private TextField mSSHPort;
    private TextField mSSHUsername;
    private TextField mSSHPrivateKey;
    private TextField mSSHPassword;
    /**
     * The two radio buttons decide which credential is validated, passed on and tested;
     * selectPasswordOption keeps exactly one of them selected and enables only the matching text
     * field.
     */
    private Button mBtnPass;
    private Button mBtnKey;

    /**
     * Owned by the caller and changed in place by okPressed, either by set at the edited target's
     * index or by add, so any observers of the list see the new or replaced target.
     */
    ObservableList<@NonNull ISshTargetLauncher> mDetectedDevices;
    /**
     * The target being edited, or null when creating a new one; okPressed skips it by identity in
     * the duplicate-name check and finds its position with indexOf.
     */
    private ISshTargetLauncher mSshTarget;

    private Button mTestConnectionBtn;
    private Button mSaveBtn;
    /**
     * Shows the outcome of the last connection test as a suffix such as ": connected" or ":
     * failed".
     */
    private Label mConnectionStatusLabel;
    /**
     * Taken from the session name field at the end of createDialogArea; restoring it clears the
     * highlight that a failed validation sets on a field.
     */
    private Color mDefaultBackground;

    /**
     * Checks only that the session name and address are non-empty, in that order; the first one
     * missing is reported in a blocking warning, highlighted, and the method returns false.
     */
    private boolean validateSSHConfigurationInput(){
        boolean hasSessionName = (mSessionName == null) ? false : !mSessionName.getText().isEmpty();
        boolean hasAddress = (mSSHAddress == null) ? false : !mSSHAddress.getText().isEmpty();

        if(!hasSessionName){
            showErrorToUserAndWait("Session name is required");
            mSessionName.setTextBackground(com.belbelio.streamline.widget.Colors.getInstructionHighlight());
            return false;
        }
        if(!hasAddress){
            showErrorToUserAndWait("Address name is required");
            mSSHAddress.setTextBackground(com.belbelio.streamline.widget.Colors.getInstructionHighlight());
            return false;
        }

        return true;
    }

    /**
     * Validates through buildSshTargetLauncher, which shows its own warnings, then converts its
     * target config. Password mode needs a non-empty password in that config; key mode checks
     * every key file first. Each failure returns null, mostly after a warning, and the caller
     * treats null as a failed test.
     */
    private @Nullable SshDeviceConfiguration buildSshConfig() throws Exception{
        final ISshTargetLauncher targetDevice = buildSshTargetLauncher();

        if(targetDevice == null) return null;

        final OpenSSHConfigParser.SSHTargetConfig targetConfig = targetDevice.getSSHTargetConfig();

        // In password mode a null or empty password yields null with no further warning, and key
        // files are never looked at.
        if(mBtnPass.getSelection()){
            final String pw = targetConfig.password();
            if(pw != null && !pw.isEmpty()){
                return new SshDeviceConfiguration(
                    targetConfig.hostname(),
                    targetConfig.port(),
                    targetConfig.username(),
                    pw
                );
            }
            return null;
        }

        // Files are checked in list order and the first missing, non-regular or unreadable one
        // stops the build. The list comes from the target config returned by createTargetConfig,
        // not from the raw text field.
        for (final File key : targetConfig.keyFiles()) {
            try {
                if (!key.exists()) {
                    showErrorToUserAndWait("SSH private key file "+key.getAbsolutePath()+" does not exist. Enter the correct path and filename.");
                    return null;
                } else if (!key.isFile()) {
                    showErrorToUserAndWait("SSH private key file "+key.getAbsolutePath()+" is not a valid file. Enter the correct path and filename.");
                    return null;
                } else if (!key.canRead()) {
                    showErrorToUserAndWait("SSH private key file "+key.getAbsolutePath()+" can not be read. Please check that the file has read permissions.");
                    return null;
                }
            } catch(Exception e) {
                showErrorToUserAndWait("Reading SSH private key file failed. Error: " + e.getMessage());
                return null;
            }
        }

        // Reached only in key mode, after every listed key file has passed the three checks.
        return new SshDeviceConfiguration(
            targetConfig.hostname(),
            targetConfig.port(),
            targetConfig.username(),
            targetConfig.keyFiles()
        );
    }

    /**
     * Reads every field and validates them in a fixed order: name, address, password in password
     * mode, key path in key mode, SSH port, gator port. The first failure shows a warning,
     * highlights the field for the first four checks, and returns null. The field values are then
     * handed to the parsed OpenSSH config, and the result is wrapped with the gator settings.
     */
    private @Nullable ISshTargetLauncher buildSshTargetLauncher() {
        @SuppressWarnings("null")
        final String sshaddress = mSSHAddress.getText();
        @SuppressWarnings("null")
        final String sshSessionName = mSessionName.getText();
        @SuppressWarnings("null")
        final String sshUsername = mSSHUsername.getText();
        @SuppressWarnings("null")
        final String sshPort = mSSHPort.getText();
        @SuppressWarnings("null")
        final String sshGatorPort = mGatorPort.getText();
        @SuppressWarnings("null")
        final String sshGatorPath = mGatorPath.getText();
        @SuppressWarnings("null")
        final @Nullable String sshPassword = mSSHPassword.getText();
        // Key paths are parsed only in key mode with non-empty text; with ":" as separator,
        // "/k/id_a:/k/id_b" becomes two files, and password mode always passes an empty list.
        @SuppressWarnings("null")
        final List<@NonNull File> sshKeyFiles = (mBtnKey.getSelection() && !mSSHPrivateKey.getText().isEmpty()) ?
            unjoinPaths(mSSHPrivateKey.getText()) : Collections.emptyList();

        if (sshSessionName.isEmpty()) {
            showErrorToUserAndWait("Name is required.");
            mSessionName.setTextBackground(com.belbelio.streamline.widget.Colors.getInstructionHighlight());
            return null;
        }

        if (sshaddress.isEmpty()) {
            showErrorToUserAndWait("Address is required.");
            mSSHAddress.setTextBackground(com.belbelio.streamline.widget.Colors.getInstructionHighlight());
            return null;
        }

        // The password is required only while the password radio is selected; in key mode an empty
        // password field is accepted.
        if(mBtnPass.getSelection() && mSSHPassword.getText().isEmpty()) {
            showErrorToUserAndWait("Password is required.");
            mSSHPassword.setTextBackground(com.belbelio.streamline.widget.Colors.getInstructionHighlight());
            return null;
        }

        // Only the raw text is checked here; a text of nothing but separators passes this check
        // but unjoinPaths turns it into an empty list.
        if(mBtnKey.getSelection() && mSSHPrivateKey.getText().isEmpty()) {
            showErrorToUserAndWait("Path to PrivateKey is required.");
            mSSHPrivateKey.setTextBackground(com.belbelio.streamline.widget.Colors.getInstructionHighlight());
            return null;
        }

        // The verify listeners admit only digits, but digits alone do not bound the value, so
        // isPortValid has the final say; a blank port is allowed and means no explicit port.
        if (!sshPort.isBlank() && !SshTargetLauncher.isPortValid(sshPort)) {
            showErrorToUserAndWait("Enter a valid SSH port value.");
            return null;
        }

        if (!sshGatorPort.isBlank() && !SshTargetLauncher.isPortValid(sshGatorPort)) {
            showErrorToUserAndWait(CmdLineMessages.INVALID_GATORD_PORT);
            return null;
        }

        // A password typed before switching to key mode is dropped here, and a blank SSH port is
        // passed as null rather than as a number.
        final OpenSSHConfigParser.SSHTargetConfig hostDefaults = opensshConfig.createTargetConfig(
            sshSessionName,
            sshaddress,
            sshUsername,
            mBtnPass.getSelection() ? sshPassword : null,
            sshKeyFiles,
            sshPort.isBlank() ? null : Integer.valueOf(sshPort)
        );

        // A blank gator port becomes 0, which is kept only if isPortValid accepts it; otherwise
        // the default gator port is used.
        final int gatorPort = sshGatorPort.isBlank() ? 0 : Integer.parseInt(sshGatorPort);

        // A blank or null gator path falls back to the default path; the three empty strings and
        // two false flags are passed unchanged for every target this dialog builds.
        return new SshTargetLauncher(
            hostDefaults ,
            "",
            "",
            "",
            SshTargetLauncher.isPortValid(gatorPort) ? gatorPort : SshTargetLauncher.getDefaultGatorPort() ,
            sshGatorPath == null || sshGatorPath.isBlank() ? SshTargetLauncher.getDefaultGatorPath() : sshGatorPath,
            false,
            false
        );
    }

    /**
     * Only stores its arguments; no widgets exist until the dialog is opened.
     */
    public SshConfigurationDialog(Shell parentShell,
                                  ObservableList<@NonNull ISshTargetLauncher> detectedDevices,
                                  ISshTargetLauncher sshTarget)
    {
        super(parentShell);
        mDetectedDevices = detectedDevices;
        mSshTarget = sshTarget;
    }

    @Override
    protected void configureShell(@NonNull Shell parentShell){
        super.configureShell(parentShell);
        parentShell.setText(DocumentsMessages.SSH_CONFIGURATION_TITLE);
    }

    /**
     * Lays out four bordered groups in one column: name; address and port; credentials (username,
     * radio pair, key field with browse button, password); and gator path and port. Watermarks
     * show default values without setting any text. When editing, the fields are filled from
     * mSshTarget. Focus and digit-only listeners are attached last.
     */
    @Override
    protected @NonNull Control createDialogArea(@NonNull Composite parent){
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        // Layout Composite
        Composite innerArea = new Composite(dialogArea, SWT.NONE);
        // configure layout
        GridLayoutFactory.fillDefaults().numColumns(1).margins(5, 5).spacing(5, 5).applyTo(innerArea);
        // configure grid layout data
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).applyTo(innerArea);

        setTitle(DocumentsMessages.SSH_CONFIGURATION_TITLE);
        setMessage(DocumentsMessages.SSH_CONFIGURATION_MESSAGE, IMessageProvider.INFORMATION);
        GridLayoutFactory.fillDefaults().spacing(5, 5).numColumns(1).margins(5, 5).applyTo(innerArea);

        BorderedComposite mSshNameContainer = new BorderedComposite(innerArea, "Name*");
        GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).applyTo(mSshNameContainer);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mSshNameContainer);
        // The field width is a multiple of the width of the "0" glyph, so it scales with the font;
        // a 7-pixel glyph times 64 gives 448 pixels.
        mSessionName = createTextField(mSshNameContainer, "Session name", "enter_session_name", 0x800, false);
        FontInfo mFontInfo = FontInfo.get(mSessionName.getFont());
        mSessionName.setDesiredMinimumTextWidth(mFontInfo.getWidth("0") * 64);


        BorderedComposite mSshAddressContainer = new BorderedComposite(innerArea, "Address");
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(5, 5).equalWidth(true).applyTo(mSshAddressContainer);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mSshAddressContainer);

        SWTUtils.createLabel(mSshAddressContainer, DocumentsMessages.SSH_CONFIGURATION_ADDRESS,
                DocumentsMessages.SSH_CONFIGURATION_ADDRESS_TOOLTIP, SWT.NONE);
        SWTUtils.createLabel(mSshAddressContainer, DocumentsMessages.SSH_CONFIGURATION_PORT,
                DocumentsMessages.SSH_CONFIGURATION_PORT_TOOLTIP, SWT.NONE);

        // Both labels come first, so in the two equal columns each field sits under its own label.
        mSSHAddress = createTextField(mSshAddressContainer, DocumentsMessages.SSH_CONFIGURATION_ADDRESS_TOOLTIP, "enter_address", 0x800, true);
        // The port "22" is only a watermark hint; a blank port field still sends null to
        // createTargetConfig.
        mSSHPort = createTextField(mSshAddressContainer, DocumentsMessages.SSH_CONFIGURATION_PORT_TOOLTIP, String.valueOf(22), 0x800, false);

        BorderedComposite mSshGroupContainer = new BorderedComposite(innerArea, "Credentials");
        GridLayoutFactory.fillDefaults().numColumns(1).spacing(5, 5).applyTo(mSshGroupContainer);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mSshGroupContainer);

        SWTUtils.createLabel(mSshGroupContainer, DocumentsMessages.SSH_CONFIGURATION_USERNAME,
                DocumentsMessages.SSH_CONFIGURATION_USERNAME_TOOLTIP, SWT.NONE);

        // The default user name is only a hint; a blank username is passed on as an empty string.
        mSSHUsername = createTextField(mSshGroupContainer,
                DocumentsMessages.SSH_CONFIGURATION_USERNAME_TOOLTIP,
                OpenSSHConfigParser.getDefaultSshUserName(),
                0x800, true);

        Composite mSshGroupComp = new Composite(mSshGroupContainer, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(5, 5).equalWidth(true).applyTo(mSshGroupComp);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mSshGroupComp);

        // Private Key / Password radio buttons
        mBtnKey = new Button(mSshGroupComp, SWT.RADIO);
        mBtnKey.setText(DocumentsMessages.SSH_CONFIGURATION_PRIVATE_KEY);
        mBtnKey.setToolTipText(DocumentsMessages.SSH_CONFIGURATION_PRIVATE_KEY_TOOLTIP);
        GridDataFactory.fillDefaults().applyTo(mBtnKey);

        mBtnPass = new Button(mSshGroupComp, SWT.RADIO);
        mBtnPass.setText(DocumentsMessages.SSH_CONFIGURATION_PASSWORD);
        mBtnPass.setToolTipText(DocumentsMessages.SSH_CONFIGURATION_PASSWORD_TOOLTIP);
        GridDataFactory.fillDefaults().applyTo(mBtnPass);

        // The watermark lists the default identity files, each canonicalised and joined like the
        // field's own text; a null list of defaults is treated as empty.
        mSSHPrivateKey = new TextField(mSshGroupComp, StreamlinePlugin.getImage("Browse.png"), 0x800);
        mSSHPrivateKey.setWatermark(joinPaths(
                NullChecking.neverNullOr(OpenSSHConfig.getDefaultIdentityFiles(), Collections.<String>emptyList())
                        .stream()
                        .map(File::new)
                        .map(FileUtils::canonicalise)
                        .toList()
        ));
        mSSHPrivateKey.setToolTipText(DocumentsMessages.SSH_CONFIGURATION_PRIVATE_KEY_TOOLTIP);
        FontInfo fontInfo = FontInfo.get(mSSHPrivateKey.getFont());
        mSSHPrivateKey.setDesiredMinimumTextWidth(fontInfo.getWidth("0") * 16);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mSSHPrivateKey);
        // Opens a multi-select file dialog that starts at the folder and name of the first listed
        // key. After a confirmed choice, every selected name is joined with the dialog's filter
        // path and replaces the field text. If the dialog returns no names, the returned path is
        // used. A cancelled dialog leaves the text unchanged.
        mSSHPrivateKey.addClickListener(new TextField.IClickListener() {
            @Override
            public void buttonClicked(TextField field) {
                FileDialog fileDialog = new FileDialog(getShell(),
                        SWT.OPEN | SWT.MULTI);
                List<@NonNull File> paths = unjoinPaths(mSSHPrivateKey.getText());
                // With no current path, both the start folder and the start name stay null, so the
                // file dialog uses its own defaults.
                File dir = !paths.isEmpty() ? paths.get(0).getParentFile() : null;
                String name =  !paths.isEmpty() ? paths.get(0).getName() : null;
                fileDialog.setFileName(name);
                fileDialog.setFilterPath(dir != null ? dir.getAbsolutePath() : null);
                String path = fileDialog.open();
                if(path != null && !path.isEmpty()) {
                    String[] fileNames = fileDialog.getFileNames();
                    if(fileNames != null && fileNames.length > 0){
                        String filterPath = fileDialog.getFilterPath();
                        ArrayList<@NonNull File> files = new ArrayList<>();
                        for (String x : fileNames) {
                            if (filterPath != null) {
                                File f = new File(filterPath, x);
                                files.add(f);
                            } else {
                                File f = new File(x);
                                files.add(f);
                            }
                        }
                        mSSHPrivateKey.setText(joinPaths(files));
                    } else {
                        mSSHPrivateKey.setText(path);
                    }
                }
            }
        });

        mSSHPassword = createTextField(mSshGroupComp, DocumentsMessages.SSH_CONFIGURATION_PASSWORD_TOOLTIP, "", 0x400800, false);

        FontInfo passwordFontInfo = FontInfo.get(mSSHPassword.getFont());
        mSSHPassword.setDesiredMinimumTextWidth(passwordFontInfo.getWidth("0") * 32);
        // This replaces the 16-glyph width set above with 28 widths of "0" measured in the
        // password field's font.
        mSSHPrivateKey.setDesiredMinimumTextWidth(passwordFontInfo.getWidth("0") * 28);
        // New targets start in password mode; the pre-fill below may switch to key mode.
        selectPasswordOption(true);

        // Enables the password field, disables the key field and clears any leftover validation
        // highlight on the password field.
        mBtnPass.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                mSSHPrivateKey.setEnabled(false);
                mSSHPassword.setEnabled(true);
                mSSHPassword.setTextBackground(mDefaultBackground);
            }
        });

        // Mirror of the password handler: enables the key field and clears its highlight.
        mBtnKey.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                mSSHPrivateKey.setEnabled(true);
                mSSHPassword.setEnabled(false);
                mSSHPrivateKey.setTextBackground(mDefaultBackground);
            }
        });

        BorderedComposite mGatorGroup = new BorderedComposite(innerArea, "Gator Configuration");
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(5, 5).equalWidth(true).applyTo(mGatorGroup);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mGatorGroup);


        SWTUtils.createLabel(mGatorGroup, DocumentsMessages.SSH_CONFIGURATION_GATOR_PATH,
                DocumentsMessages.SSH_CONFIGURATION_GATOR_PATH_TOOLTIP, SWT.NONE);
        SWTUtils.createLabel(mGatorGroup, DocumentsMessages.SSH_CONFIGURATION_GATOR_PORT,
                DocumentsMessages.SSH_CONFIGURATION_GATOR_PORT_TOOLTIP, SWT.NONE);

        mGatorPath = createTextField(mGatorGroup,
                DocumentsMessages.SSH_CONFIGURATION_GATOR_PATH_TOOLTIP,
                SshTargetLauncher.getDefaultGatorPath(),
                0x800,
                true);

        mGatorPort = createTextField(mGatorGroup,
                DocumentsMessages.SSH_CONFIGURATION_GATOR_PORT_TOOLTIP,
                String.valueOf(SshTargetLauncher.getDefaultGatorPort()), 0x800, false);

        // When editing, every field gets explicit text from the target, so the port fields are
        // never blank at first. A non-empty password selects password mode; otherwise the key
        // files are joined into the key field and key mode is selected.
        if(mSshTarget != null){
            OpenSSHConfigParser.SSHTargetConfig targetConfig = mSshTarget.getSSHTargetConfig();
            mSessionName.setText(targetConfig.id());
            mSSHUsername.setText(targetConfig.username());
            mSSHAddress.setText(targetConfig.hostname());
            mSSHPort.setText(String.valueOf(targetConfig.port()));
            mGatorPort.setText(String.valueOf(mSshTarget.getGatorPortNumeric()));
            mGatorPath.setText(mSshTarget.getGatorPath());
            String password = targetConfig.password();
            if(password != null && !password.isEmpty()){
                selectPasswordOption(true);
                mSSHPassword.setText(password);
            } else {
                mSSHPrivateKey.setText(joinPaths(targetConfig.keyFiles()));
                selectPasswordOption(false);
            }
        }

        // The background is captured after the pre-fill. Only the four fields that validation can
        // highlight get a listener that clears the highlight on focus.
        mDefaultBackground = mSessionName.getTextBackground();
        mSessionName.addFocusListener(new TextFieldFocusListener(mSessionName));
        mSSHAddress.addFocusListener(new TextFieldFocusListener(mSSHAddress));
        mSSHPassword.addFocusListener(new TextFieldFocusListener(mSSHPassword));
        mSSHPrivateKey.addFocusListener(new TextFieldFocusListener(mSSHPrivateKey));

        // Both port fields reject any inserted text that is not all digits.
        mSSHPort.addVerifyListener(SshConfigurationDialog::ensureTextContainsOnlyDigits);
        mGatorPort.addVerifyListener(SshConfigurationDialog::ensureTextContainsOnlyDigits);
        parent.layout();
        return dialogArea;
    }

    /**
     * Canonicalises each file and joins the results with File.pathSeparator, ":" on Unix-like
     * systems and ";" on Windows; an empty list gives an empty string.
     */
    private static @NonNull String joinPaths(@NonNull List<@NonNull File> keyFiles) {
        return keyFiles.stream().map(FileUtils::canonicalisePath)
                .collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * Inverse of joinPaths: null or empty text gives an empty list and empty segments are dropped,
     * so "a::b:" on Unix gives [a, b]. A path that itself contains the separator cannot survive
     * the round trip.
     */
    private static @NonNull List<@NonNull File> unjoinPaths(@Nullable String text) {
        return text == null || text.isEmpty() ? Collections.emptyList() : Arrays.stream(text.split(File.pathSeparator))
            .filter(s -> !s.isEmpty())
            .map(File::new)
            .toList();
    }

    /**
     * e.text holds only the inserted text, and "\d*" also matches the empty string, so deletions
     * pass while a paste such as "80a" is rejected whole.
     */
    private static void ensureTextContainsOnlyDigits(VerifyEvent e) {
        String string = e.text;
        e.doit = string.matches("\\d*");
    }

    /**
     * Wraps the standard bar in a one-column composite, relabels OK as save and aligns OK and
     * Cancel to the end. The base createButtonBar calls createButtonsForButtonBar, so both buttons
     * exist before getButton is called.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Composite innerArea = new Composite(parent, SWT.NONE);
        // configure layout
        GridLayoutFactory.fillDefaults().numColumns(1).margins(5, 5).spacing(5, 5).applyTo(innerArea);
        // configure grid layout data
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).applyTo(innerArea);

        Control control = super.createButtonBar(innerArea);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).applyTo(control);

        mSaveBtn = getButton(IDialogConstants.OK_ID);
        mSaveBtn.setText(DocumentsMessages.SAVE);
        GridDataFactory.swtDefaults()
                .align(SWT.END, SWT.CENTER)
                .grab(false, false)
                .applyTo(mSaveBtn);
        GridDataFactory.swtDefaults()
                .align(SWT.END, SWT.CENTER)
                .grab(false, false)
                .applyTo(getButton(IDialogConstants.CANCEL_ID));
        return control;
    }

    /**
     * Runs its steps in order: build and validate the launcher, reject a session name already used
     * by another target, validate again, then replace or append. The dialog closes only if all of
     * these succeed; any failure leaves it open after a warning.
     */
    @Override
    public void okPressed() {
        final ISshTargetLauncher targetDevice = buildSshTargetLauncher();
        if(targetDevice == null){
            return;
        }

        // The entry being edited is skipped by identity, so keeping the same name while editing is
        // allowed; contentEquals is case-sensitive, so "board" and "Board" can coexist.
        for (ISshTargetLauncher sshTargetLauncher : mDetectedDevices) {
            if(mSshTarget == sshTargetLauncher) continue;
            final OpenSSHConfigParser.SSHTargetConfig thisTargetConfig = targetDevice.getSSHTargetConfig();
            final OpenSSHConfigParser.SSHTargetConfig thatTargetConfig = sshTargetLauncher.getSSHTargetConfig();
            if(thisTargetConfig.id().contentEquals(thatTargetConfig.id())){
                showErrorToUserAndWait("Target with name "+thisTargetConfig.id()+" already exists");
                return;
            }
        }

        if(!validateSSHConfigurationInput()){
            return;
        }

        // indexOf finds the edited target by equality; if it is no longer in the list, the change
        // is refused instead of being appended as a new entry.
        if (mSshTarget != null) {
            int pos = mDetectedDevices.indexOf(mSshTarget);
            if(pos == -1){
                showErrorToUserAndWait("Cannot modify existing target. Reopen SSH configuration dialog and try again.");
                return;
            }
            mDetectedDevices.set(pos , targetDevice);
        } else {
            mDetectedDevices.add(targetDevice);
        }

        close();
    }

    /**
     * Adds the Test connection button and its status label before the standard buttons, which
     * super.createButtonsForButtonBar appends after them.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // configure layout
        GridLayoutFactory.fillDefaults().numColumns(4).spacing(5, 5).applyTo(parent);
        // configure grid layout data
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).applyTo(parent);

        mTestConnectionBtn = createButton(parent, IDialogConstants.PROCEED_ID, "Test connection",
                false);
        GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(mTestConnectionBtn);

        mTestConnectionBtn.setToolTipText("Test connection");
        mConnectionStatusLabel = SWTUtils.createLabel(parent, ": disconnected",
                "Connection status", SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(mConnectionStatusLabel);

        // Validates and builds the configuration at once, showing a wait cursor and ":
        // testing...". Each failure restores the cursor and marks the status failed. The
        // connection test is queued with asyncExec, so the status text can be painted before the
        // test starts. It still runs on the UI thread, so the dialog does not respond until the
        // test returns.
        mTestConnectionBtn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if(!validateSSHConfigurationInput()){
                    return;
                }

                Display ui = mConnectionStatusLabel.getDisplay();
                // A system cursor belongs to the display and must not be disposed, so only the
                // previous shell cursor is saved and restored.
                Cursor cursorWait = ui.getSystemCursor(SWT.CURSOR_WAIT);
                final Cursor oldCursor = getShell().getCursor();

                getShell().setCursor(cursorWait);
                mConnectionStatusLabel.setText(": testing...");
                final SshDeviceConfiguration cfg;
                try {
                    cfg = buildSshConfig();
                    if(cfg == null){
                        mConnectionStatusLabel.setText(": failed");
                        Log.warn(String.format("SSH: Failed to build SSH configuration"));
                        getShell().setCursor(oldCursor);
                        return;
                    }
                } catch(Exception e){
                    mConnectionStatusLabel.setText(": failed");
                    Log.warn(String.format("SSH: Could not build SSH configuration %s", e.getMessage()));
                    getShell().setCursor(oldCursor);
                    return;
                }

                // cfg is final and assigned only on the non-null path, so the queued runnable
                // always tests a fully built configuration.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        final String resultMessage;
                        if(BasicSshDeviceConnection.test(cfg)){
                            resultMessage = ": connected";
                        } else {
                            Log.warn(String.format("SSH: Could not establish connection"));
                            resultMessage = ": failed";
                        }

                        mConnectionStatusLabel.setText(resultMessage);
                        getShell().setCursor(oldCursor);
                    }
                });
            }
        });

        super.createButtonsForButtonBar(parent);
        parent.layout();
    }

    /**
     * The default value is set only as a watermark, so an untouched field reads as empty text;
     * long fields get 48 widths of "0" and short ones 16.
     */
    private static TextField createTextField(Composite parent,
                                             String tooltip,
                                             String defaultValue,
                                             int style, boolean isLongFiled)
    {
        var field = new TextField(parent, style);
        field.setWatermark(defaultValue);
        field.setToolTipText(tooltip);
        FontInfo fontInfo = FontInfo.get(field.getFont());
        field.setDesiredMinimumTextWidth(fontInfo.getWidth("0") * (isLongFiled ? 48 : 16));
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(field);
        return field;
    }

    /**
     * Setting a radio's selection in code fires no Selection event, so the field enablement that
     * the radio listeners would set is applied here directly.
     */
    private void selectPasswordOption(boolean enablePassword) {
        mBtnKey.setSelection(!enablePassword);
        mBtnPass.setSelection(enablePassword);

        mSSHPrivateKey.setEnabled(!enablePassword);
        mSSHPassword.setEnabled(enablePassword);
    }

    /**
     * The warning is parented to the active shell and blocks until the user dismisses it, so every
     * validation path stops at it before returning.
     */
    private static void showErrorToUserAndWait(String errorMessage){
        MessageDialog.openWarning(Display.getDefault().getActiveShell(), DocumentsMessages.SSH_CONFIGURATION_TITLE, errorMessage);
    }

    /**
     * Restores the dialog's default background when its field gains focus, clearing a highlight
     * left by a failed validation; losing focus changes nothing.
     */
    class TextFieldFocusListener implements FocusListener {
        private TextField txtField;

        public TextFieldFocusListener(TextField field) {
            txtField = field;
        }
        public void focusGained(FocusEvent e) {
            txtField.setTextBackground(mDefaultBackground);
        }
        public void focusLost(FocusEvent e) {
        }
    }
}
