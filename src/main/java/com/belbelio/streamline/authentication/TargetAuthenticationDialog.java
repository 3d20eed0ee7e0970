/*
 * A JFace title-area dialog that picks a connection target: either an Android device from a list
 * that a background ADB scan refreshes, or a Linux host given by address, user name, password, SSH
 * key files and an optional root password. createDialogArea builds the Android panel (which starts
 * the scanner thread), then the Linux panel, then an optional setup-script panel. Radio clicks,
 * field edits and list selection all lead to adjustAcceptance, which sets the error message and
 * enables or disables OK. The scanner posts serial numbers to the UI thread every five seconds and
 * is stopped by close. okPressed builds a new TargetAuthentication from the chosen panel, which
 * getResult returns.
 */
package com.belbelio.streamline.authentication;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.barmancfg.wizard.utils.WizardUtils;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.databrowser.AndroidRow;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDeviceEnumeration;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.AdbRunnerFactory;
import com.belbelio.streamline.utility.target.CredentialsAddress;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;
import com.belbelio.streamline.widget.BorderedComposite;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.TextField;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;
import com.belbelio.streamline.widget.outline.Row;
import com.belbelio.streamline.widget.outline.SimpleColumn;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class TargetAuthenticationDialog extends TitleAreaDialog implements SelectionListener, ISelectionChangedListener,
    PaintListener {

    /**
     * Adds a left-aligned label and then a text field sharing one tooltip; callers pass a
     * two-column grid, so each label sits beside its field and only the field grabs spare width.
     * isPassword maps to SWT.PASSWORD so the typed text is masked.
     */
    private static TextField createField(@NonNull Composite parent, @NonNull String title, @NonNull String tooltip,
        @NonNull String initialValue, boolean isPassword, TextField.@NonNull IFieldModifiedListener listener) {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(title);
        label.setToolTipText(tooltip);

        TextField field = new TextField(parent, isPassword ? SWT.PASSWORD : SWT.NONE);
        field.setText(initialValue);
        field.setToolTipText(tooltip);
        field.addFieldModifiedListener(listener);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(field);
        return field;
    }

    /**
     * Supplies the dialog texts, help id and ADB path, and decides whether the root-password and
     * setup-script fields exist.
     */
    @NonNull
    private TargetAuthenticationConfig mConfig;

    @Nullable
    private Composite mContent;

    /**
     * Device scanner started by createAndroidPanel; close interrupts it, which ends its loop.
     */
    @Nullable
    private Thread mAndroidBrowsingThread;

    @Nullable
    private Button mAndroidRadio;

    @Nullable
    private Outline<SimpleColumn> mAndroidChoices;

    /**
     * Serial number of the device that should stay selected across rescans, so
     * updateAndroidDevices can reselect its row; adjustAcceptance records it whenever exactly one
     * row is selected, and it becomes "" when no row matches.
     */
    @NonNull
    private String mAndroidSelection;

    @Nullable
    private Button mLinuxRadio;
    @Nullable
    private TextField mLinuxAddressField;
    @Nullable
    private TextField mLinuxUserNameField;
    @Nullable
    private TextField mLinuxUserPasswordField;
    /**
     * Created only when the config asks for a root password, so it stays null otherwise and every
     * use checks for that.
     */
    @Nullable
    private TextField mLinuxRootPasswordField;
    /**
     * Created only when the config shows the setup-script path; every use is guarded by the same
     * config check.
     */
    @Nullable
    private TextField mSetupScriptField;

    /**
     * Starts as a clone of the passed authentication; okPressed replaces it with a new object
     * rather than changing it.
     */
    @NonNull
    private TargetAuthentication mResult;

    /**
     * When false, both radios, the Android list and the address field are disabled, so only the
     * Linux credentials can still be edited.
     */
    private boolean mAllowTargetChange;
    /**
     * Label and text pair whose text holds key-file paths joined by File.pathSeparator; its
     * watermark shows the identity files the SSH config gives for the typed host.
     */
    private WizardUtils.@Nullable LabelAndTextField mLinuxKeyFilePath;

    /**
     * Adds SWT.RESIZE to the default shell style so the dialog can be resized; the parent is the
     * workspace shell.
     */
    public TargetAuthenticationDialog(@NonNull TargetAuthentication authentication,
        @NonNull TargetAuthenticationConfig config, boolean allowTargetChange) {
        super(WorkspaceUtils.getShell());
        setShellStyle(SWT.RESIZE | getShellStyle());
        mResult = authentication.clone();
        mConfig = config;
        mAllowTargetChange = allowTargetChange;
    }

    /**
     * Interrupting the scanner either breaks it out of its sleep or stops the loop at its next
     * check, so no more updates are posted after the dialog closes.
     */
    @Override
    public boolean close() {
        mAndroidBrowsingThread.interrupt();
        return super.close();
    }

    @NonNull
    public TargetAuthentication getResult() {
        return mResult;
    }

    /**
     * Paints a grey placeholder over the device list when it has no rows. Example: a client area
     * at y 0 and 68 pixels high with text 16 pixels high puts the text top at (68 - 16) / 2 = 34 -
     * 8 = 26, centred horizontally on the area's middle.
     */
    @Override
    public void paintControl(PaintEvent event) {
        if (mAndroidChoices.getModel().getRowCount() == 0) {
            GC gc = new GC(event.gc);
            Font font = Fonts.getNormalStandout();
            gc.setFont(font);
            gc.setForeground(Colors.getGray());
            Rectangle clientArea = mAndroidChoices.getClientArea();
            FontInfo fontInfo = FontInfo.get(font);
            Point size = fontInfo.getExtent(AuthenticationMessages.NO_ANDROID_DEVICES);
            TextDrawing.drawText(gc, AuthenticationMessages.NO_ANDROID_DEVICES, clientArea.x + clientArea.width / 2,
                clientArea.y + (clientArea.height - size.y) / 2, SWT.CENTER);
        }
    }

    /**
     * Fired by the device list; revalidating here also records the newly selected serial number.
     */
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        adjustAcceptance();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent event) {
        // Nothing to do.
    }

    /**
     * Handles both radio buttons: enables the panel of the chosen one, disables the other, and
     * revalidates, because the rules for OK differ per panel.
     */
    @Override
    public void widgetSelected(SelectionEvent event) {
        Widget widget = event.widget;
        if (widget == mAndroidRadio) {
            setAndroidFieldEnablement(true);
            setLinuxFieldEnablement(false);
            adjustAcceptance();
        } else if (widget == mLinuxRadio) {
            setAndroidFieldEnablement(false);
            setLinuxFieldEnablement(true);
            adjustAcceptance();
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(mConfig.getDialogTitle());
    }

    /**
     * The OK button exists only after super.createButtonBar, so its label and the first acceptance
     * check are applied here; earlier calls to adjustAcceptance find no button.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Control buttons = super.createButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setText(mConfig.getDialogOKButtonTitle());
        adjustAcceptance();
        return buttons;
    }

    /**
     * Linux field listeners call adjustAcceptance, which reads mAndroidRadio and mAndroidChoices,
     * so the Android panel is built before the Linux one.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(mConfig.getDialogTitle());
        setMessage(mConfig.getDialogMessage());

        mContent = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mContent);
        GridLayoutFactory.swtDefaults().applyTo(mContent);

        createAndroidPanel();
        createLinuxPanel();
        if (mConfig.showTargetSetupPath()) {
            createTargetSetupPathPanel();
        }

        // The final enablement follows mResult.isAndroid() and also sets both radio selections,
        // replacing whatever selection the panel builders chose.
        boolean isAndroid = mResult.isAndroid();
        setAndroidFieldEnablement(isAndroid);
        setLinuxFieldEnablement(!isAndroid);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(mContent, mConfig.getDialogHelpId());

        return mContent;
    }

    /**
     * The scanner calls this on every pass, so a subclass can return a different ADB path; null
     * makes each scan produce an empty device list.
     */
    protected @Nullable File getPathToAdb() {
        return mConfig.getPathToAdb();
    }

    /**
     * Builds the result from the selected panel: Android uses the serial of the single selected
     * row, Linux parses the address and makes a new result only for TCP addresses. OK is enabled
     * only when adjustAcceptance found no error, so the Android branch always has one selected
     * row.
     */
    @Override
    protected void okPressed() {
        if (mAndroidRadio.getSelection()) {
            mResult = TargetAuthentication.fromAndroidSerialNo(getAndroidAddress());
        } else {
            TargetAddressString address = new TargetAddressString(mLinuxAddressField.getText());
            String username = mLinuxUserNameField.getText();
            String password = mLinuxUserPasswordField.getText();

            // The user's OpenSSH config is parsed again here to supply per-host defaults for the
            // target config.
            OpenSSHConfigParser.OpenSSHConfig sshDefaults = OpenSSHConfigParser.parseUserConfig();
            if (address.isTcp()) {
                String keyFiles = mLinuxKeyFilePath.textField.getText();
                // A blank key-file field means the user accepts the watermark, i.e. the identity
                // files the SSH config gives for this host.
                if (keyFiles.isBlank()) {
                    keyFiles = mLinuxKeyFilePath.textField.getWatermark();
                }
                // Example on Unix: "~/.ssh/id_a:/keys/id_b" splits into two entries; each is kept
                // only if it is a readable regular file, then canonicalised, so a missing path is
                // dropped silently.
                List<File> keyFilePaths = Arrays.stream(keyFiles.split(File.pathSeparator))
                    .map(File::new)
                    .filter(f-> f.isFile() && f.canRead())
                    .map(FileUtils::canonicalise)
                    .toList();

                OpenSSHConfigParser.SSHTargetConfig targetConfig = sshDefaults.createTargetConfig(address.getHostname(), address.getHostname(), username, password,
                    keyFilePaths, address.getPort());
                // Without a root-password field the root password is passed as null.
                mResult =  TargetAuthentication.fromSSHTargetConfig(targetConfig,
                    mLinuxRootPasswordField != null ? mLinuxRootPasswordField.getText() : null);
            }
        }

        // The trimmed script path is saved in preferences only when the script panel exists, since
        // mSetupScriptField is null otherwise.
        if (mConfig.showTargetSetupPath()) {
            StreamlinePreferences.setTargetSetupScriptPath(mSetupScriptField.getText().trim());
        }

        // The inherited okPressed sets the OK return code and closes the dialog, which runs close
        // and stops the scanner.
        super.okPressed();
    }

    /**
     * Merges a fresh list of serial numbers into the device list on the UI thread. Returns early
     * when the list is missing or disposed, since the scanner can post after the dialog has gone.
     * Example: rows [A, B] and devices [B, C] remove A, keep B and add C; if the remembered serial
     * is C, C ends up selected.
     */
    protected void updateAndroidDevices(@NonNull List<String> devices) {
        if (mAndroidChoices == null || mAndroidChoices.isDisposed()) {
            return;
        }

        // This works because the outline contains one and only one column.
        Set<String> available = new HashSet<>(devices);
        OutlineModel<SimpleColumn> model = mAndroidChoices.getModel();
        // Column ID 0 is the only column, created in createAndroidPanel.
        SimpleColumn column = NullChecking.neverNull(model.getColumnWithID(0));
        List<Row<SimpleColumn>> remove = new ArrayList<>();
        Row<SimpleColumn> select = null;
        // A row is reselected only while the Android radio is chosen; otherwise the loops find
        // nothing to select and the remembered serial is cleared below.
        boolean isAndroid = mAndroidRadio.getSelection();

        // Keep rows for devices still present, remembering the selected one,
        // and collect rows for devices that have gone.
        for (Row<SimpleColumn> row : model.getRows()) {
            String device = row.getDataAsText(column);
            if (available.contains(device)) {
                // Taking kept serials out of the set leaves only new devices for the adding loop;
                // duplicates in the input already collapse in the set.
                available.remove(device);
                if (isAndroid && select == null) {
                    if (mAndroidSelection.equals(device)) {
                        select = row;
                    }
                }
            } else {
                remove.add(row);
            }
        }

        // Remove entries for devices that are no longer present.
        if (!remove.isEmpty()) {
            model.removeRows(remove);
        }

        // Add entries for devices that are new
        if (!available.isEmpty()) {
            for (String device : available) {
                AndroidRow row = new AndroidRow(device);
                model.addRow(row);
                if (isAndroid && select == null) {
                    if (mAndroidSelection.equals(device)) {
                        select = row;
                    }
                }
            }
        }

        // Update column and refresh outline
        column.setSortCriteria(0, true);
        model.sort();
        mAndroidChoices.sizeColumnsToFit();
        mAndroidChoices.adjustScrollBarsForContent();

        if (select != null) {
            model.select(select, false);
        } else {
            // The remembered device has gone or Android is not selected, so the remembered serial
            // is cleared and nothing stays selected.
            mAndroidSelection = "";
            model.deselect();
        }

        // Redrawing lets paintControl show the placeholder once the list becomes empty.
        mAndroidChoices.redraw();
    }

    /**
     * Checks the inputs in order and reports only the first failure: for Android exactly one
     * device must be selected, for Linux the address and then the user name must be non-blank.
     * Example: a blank address and blank user name give only MUST_HAVE_ADDRESS. The script check
     * runs only when nothing failed before it.
     */
    private void adjustAcceptance() {
        String msg = null;
        if (mAndroidRadio.getSelection()) {
            if (mAndroidChoices.getSelection().size() != 1) {
                msg = AuthenticationMessages.MUST_SELECT_ONE_DEVICE;
            } else {
                mAndroidSelection = getAndroidAddress();
            }
        } else if (mLinuxAddressField.getText().trim().isEmpty()) {
            msg = AuthenticationMessages.MUST_HAVE_ADDRESS;
        } else if (mLinuxUserNameField.getText().trim().isEmpty()) {
            msg = AuthenticationMessages.MUST_HAVE_USER_NAME;
        }

        if ((msg == null) && mConfig.showTargetSetupPath()) {
            String script = mSetupScriptField.getText().trim();
            // An empty script path is accepted; a non-empty one must name an existing regular
            // file.
            if (!script.isEmpty() && !new File(script).isFile()) {
                msg = AuthenticationMessages.SCRIPT_MUST_EXIST;
            }
        }

        setErrorMessage(msg);

        // Null while the dialog area is built, before createButtonBar has made the buttons.
        Button okButton = getButton(IDialogConstants.OK_ID);
        if (okButton != null) {
            okButton.setEnabled(msg == null);
        }
    }

    /**
     * Builds the Android radio and the device list, then starts the scanner. The radio starts
     * selected and the remembered serial is taken from the current target only when that target is
     * an Android address.
     */
    private void createAndroidPanel() {
        TargetAddressString targetAddress = mResult.getTargetAddressString();
        mAndroidRadio = createRadioButton(mContent, AuthenticationMessages.ANDROID,
            targetAddress != null && targetAddress.isAndroid());

        mAndroidSelection = (targetAddress != null && targetAddress.isAndroid() ? targetAddress.getAndroidSerialNumber() : "");

        BorderedComposite group = new BorderedComposite(mContent);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).indent(20, 0).applyTo(group);
        GridLayoutFactory.fillDefaults().applyTo(group);

        // A single sortable column with ID 0, which updateAndroidDevices and getAndroidAddress
        // look up by that ID.
        OutlineModel<SimpleColumn> model = new OutlineModel<>();
        model.setShowOutline(false);
        SimpleColumn column = new SimpleColumn(0, "");
        column.setPrimary(true);
        column.setNoMaxWidth();
        column.setSortCriteria(0, true);
        model.addColumn(column);

        mAndroidChoices = new Outline<SimpleColumn>(group, model, true, false);
        mAndroidChoices.setPermitDragSelect(false);
        mAndroidChoices.setAllowColumnResize(false);
        mAndroidChoices.setShowColumnLines(false);
        // This dialog handles both list selection, to revalidate, and painting, to draw the
        // empty-list placeholder.
        mAndroidChoices.addSelectionChangedListener(this);
        mAndroidChoices.addPaintListener(this);

        // SWT.DEFAULT keeps the default width. The list stays at least 68 pixels tall even when empty, so
        // the placeholder text has room.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(SWT.DEFAULT, 68)
            .applyTo(mAndroidChoices);

        // Each pass asks ADB for devices, keeps the serials of those in the AVAILABLE state, hands
        // them to the UI thread and sleeps five seconds. An interrupt during the sleep breaks the
        // loop; one at any other time is seen by the loop check. A failed listing is ignored and
        // the loop goes on.
        mAndroidBrowsingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!Thread.currentThread().isInterrupted()) {
                    try {
                    // Query ADB for devices
                    File pathToAdb = getPathToAdb();
                    @NonNull
                    Set<@NonNull AdbDevice> devices = (pathToAdb != null)
                        ? AdbDeviceEnumeration.enumerate(AdbRunnerFactory.SINGLETON.create(pathToAdb))
                        : Collections.emptySet();
                    List<String> serials = devices.stream()
                        .filter(d -> d.getState() == AdbDevice.AdbDeviceState.AVAILABLE)
                        .map(AdbDevice::getSerialNo)
                        .collect(Collectors.toList());

                    // Widgets may be touched only on the UI thread, so the merge is posted there
                    // with the serial list captured.
                    Task.callOnUIThread(new Runnable() {
            @Override
            public void run() {
                                updateAndroidDevices(serials);
            }
        });

                        // Converts five seconds to 5000 milliseconds.
                        Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
                    } catch (InterruptedException ie) {
                        break;
                    } catch (IOException ex) {
                        // Listing the devices failed; try again.
                    }
                }
            }
        }, "Android Device Scanner");
        mAndroidBrowsingThread.start();
    }

    /**
     * Builds the Linux radio and fields. The radio starts selected when there is no target address
     * or it is not Android, and the fields are prefilled from the current result only in that
     * case.
     */
    private void createLinuxPanel() {


        // Parsed once per dialog and captured by the address listener to compute per-host key-file
        // defaults.
        OpenSSHConfigParser.OpenSSHConfig sshDefaults = OpenSSHConfigParser.parseUserConfig();
        TargetAddressString targetAddress = mResult.getTargetAddressString();
        mLinuxRadio = createRadioButton(mContent, AuthenticationMessages.LINUX,
            targetAddress == null || !targetAddress.isAndroid());

        BorderedComposite group = new BorderedComposite(mContent);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).indent(20, 0).applyTo(group);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(group);

        mLinuxAddressField = createField(group, AuthenticationMessages.ADDRESS, AuthenticationMessages.ADDRESS_TOOLTIP,
            "", false, (final TextField textField) -> {
                // On each address edit, a TCP address with cached credentials copies user name,
                // passwords and key files into the fields. The key-file watermark is then
                // recomputed from the SSH config for that host, and cleared for non-TCP addresses.
                TargetAddressString tas = new TargetAddressString(textField.getText().trim());

                if (tas.isTcp()) {
                    CredentialsAddress ca = new CredentialsAddress(tas);
                    if (TargetAuthentication.isCached(ca)) {
                        TargetAuthentication fromCache = NullChecking.neverNull(TargetAuthentication.getFromCache(ca));
                        mLinuxUserNameField.setText(fromCache.getUsername());
                        mLinuxUserPasswordField.setText(fromCache.getPassword());
                        if (mLinuxRootPasswordField != null) {
                            mLinuxRootPasswordField.setText(fromCache.getRootPassword());
                        }
                        List<File> keyFiles = fromCache.getKeyFiles();

                        // Cached key files are shown as canonical paths joined by
                        // File.pathSeparator, the same format okPressed splits.
                        mLinuxKeyFilePath
                            .textField.setText(keyFiles.stream().map(FileUtils::canonicalisePath).collect(Collectors.joining(File.pathSeparator)));
                    }
                    OpenSSHConfigParser.HostDefaults hostDefaults = sshDefaults.computeForHost(tas.getHostname());
                    List<File> kf = hostDefaults.computeIdentityFilePaths();
                    if (kf != null && !kf.isEmpty()) {
                        mLinuxKeyFilePath
                        .textField.setWatermark(kf.stream().map(FileUtils::canonicalisePath).collect(Collectors.joining(File.pathSeparator)));
                    } else {
                        mLinuxKeyFilePath
                        .textField.setWatermark("");
                    }
                } else {
                    mLinuxKeyFilePath
                    .textField.setWatermark("");
                }
                adjustAcceptance();
            });

        mLinuxUserNameField = createField(group, AuthenticationMessages.USER_NAME,
            AuthenticationMessages.USER_NAME_TOOLTIP, "", false, (textField) -> adjustAcceptance());

        mLinuxUserPasswordField = createField(group, AuthenticationMessages.USER_PASSWORD,
            AuthenticationMessages.USER_PASSWORD_TOOLTIP, "", true, (textField) -> adjustAcceptance());

        // File input for SSH key files with a file-dialog helper. onInputChanged returns null when
        // no entry is a readable file, and otherwise every entry canonicalised and rejoined.
        // getFilterPath picks the dialog's start folder. The id_* filter and SWT.MULTI let the
        // user pick several key files.
        mLinuxKeyFilePath = WizardUtils.addFileInput(group, AuthenticationMessages.SSH_KEYFILE, AuthenticationMessages.SSH_KEYFILE_TOOLTIP, AuthenticationMessages.SSH_KEYFILE_TOOLTIP,
            null, new WizardUtils.IFileInputHelper() {
                @Override
                public @Nullable String onInputChanged(@NonNull String currentValue) {
                    String[] paths = currentValue.split(File.pathSeparator);
                    boolean anyValid = Arrays.stream(paths)
                        .map(File::new)
                        .anyMatch(f -> f.isFile() && f.canRead());

                    if (!anyValid) {
                        return null;
                    }

                    return Arrays.stream(paths)
                        .map(File::new)
                        .map(FileUtils::canonicalisePath)
                        .collect(Collectors.joining(File.pathSeparator));
                }

                @Override
                public @NonNull String getFilterPath(@NonNull String currentValue) {
                    String[] paths = currentValue.split(File.pathSeparator);
                    // Example: ":" splits to zero elements and "  " is blank, so either falls back
                    // to the watermark's host-default key paths.
                    if (paths.length == 0 || currentValue.isBlank()) {
                        paths = mLinuxKeyFilePath
                        .textField.getWatermark().split(File.pathSeparator);
                    }
                    // The first entry that is a file yields its parent folder, a directory yields
                    // itself, and with no match the start folder is "".
                    for (String p : paths) {
                        if (!p.isBlank()) {
                            File f = new File(p);
                            if (f.isFile()) {
                                return FileUtils.canonicalisePath(NullChecking.neverNull(f.getParentFile()));
                            }
                            if (f.isDirectory()) {
                                return FileUtils.canonicalisePath(f);
                            }
                        }
                    }

                    return "";
                }

                @Override
                public @NonNull String @NonNull [] getFilterNames() {
                    return new String[] { "id_*" };
                }

                @Override
                public @NonNull String @NonNull [] getFilterExtensions() {
                    return new String[] { "id_*" };
                }

                @Override
                public int getDialogStyle() {
                    return SWT.MULTI | SWT.OPEN;
                }
            });

        // The root password row is optional and sits after the key-file input in the two-column
        // grid.
        if (mConfig.showRootPasswordField()) {
            mLinuxRootPasswordField = createField(group, AuthenticationMessages.ROOT_PASSWORD,
                AuthenticationMessages.ROOT_PASSWORD_TOOLTIP, "", true, (textField) -> adjustAcceptance());
        }

        // Prefills credentials from the current result only for a non-Android target; null user
        // name or passwords become "".
        mLinuxUserNameField
            .setText(targetAddress == null || targetAddress.isAndroid() ? "" : NullChecking.neverNullOr(mResult.getUsername(), ""));
        mLinuxUserPasswordField
            .setText(targetAddress == null || targetAddress.isAndroid() ? "" : NullChecking.neverNullOr(mResult.getPassword(), ""));
        mLinuxKeyFilePath
        .textField.setText(targetAddress == null || targetAddress.isAndroid() ? "" : mResult.getKeyFiles().stream().map(FileUtils::canonicalisePath).collect(Collectors.joining(File.pathSeparator)));

        if (mLinuxRootPasswordField != null) {
            mLinuxRootPasswordField
                .setText(targetAddress == null || targetAddress.isAndroid() ? "" : NullChecking.neverNullOr(mResult.getRootPassword(), ""));
        }

        // Set last because the address listener writes into the user name, password, root-password
        // and key-file fields, all of which exist by now.
        mLinuxAddressField
            .setText(targetAddress == null || targetAddress.isAndroid() ? "" : targetAddress.toString());
    }

    /**
     * The dialog listens to each radio, so clicks reach widgetSelected.
     */
    private Button createRadioButton(Composite parent, String title, boolean selected) {
        Button button = new Button(parent, SWT.RADIO);
        button.setSelection(selected);
        button.setText(title);
        button.addSelectionListener(this);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).applyTo(button);
        return button;
    }

    /**
     * Adds the setup-script row: a text field with a browse image whose watermark shows the
     * plugin's default script path and whose text starts from the saved preference. Every edit
     * revalidates, since a non-empty path must name an existing file.
     */
    private void createTargetSetupPathPanel() {
        Composite panel = new Composite(
            mContent, SWT.DOUBLE_BUFFERED);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(panel);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(panel);

        Label label = new Label(panel, SWT.LEFT);
        label.setText(AuthenticationMessages.SCRIPT);
        label.setToolTipText(AuthenticationMessages.SCRIPT_TOOLTIP);

        mSetupScriptField = new TextField(panel, StreamlinePlugin.getImage("Browse.png"));
        mSetupScriptField.setWatermark(StreamlinePlugin.getDefaultTargetSetupScriptPath());
        mSetupScriptField.setToolTipText(AuthenticationMessages.SCRIPT_TOOLTIP);
        mSetupScriptField.setImageToolTipText(AuthenticationMessages.BROWSE_SCRIPT_TOOLTIP);
        mSetupScriptField.setText(StreamlinePreferences.getTargetSetupScriptPath());
        mSetupScriptField.addClickListener(textField -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
            // Variables are resolved before the path is split, so the file dialog starts in the
            // real folder with the current leaf name.
            String path = VariableResolver.resolve(mSetupScriptField.getText().trim());
            if (path != null && path.length() > 0) {
                dialog.setFilterPath(FilePath.getParent(path));
                dialog.setFileName(FilePath.getLeafName(path));
            }
            dialog.setText(AuthenticationMessages.BROWSE_SCRIPT_TOOLTIP);
            path = dialog.open();
            if (path != null) {
                // The chosen path is converted to the platform form and has known variables
                // reverse-resolved before it is stored back.
                mSetupScriptField.setText(
                    VariableResolver.reverseResolve(FilePath.getPathForPlatform(path.trim())));
            }
        });
        mSetupScriptField.addFieldModifiedListener(field -> adjustAcceptance());
        // Keeps the script field at least 50 pixels wide while letting it grab spare width.
        GridDataFactory.fillDefaults().minSize(50, SWT.DEFAULT).grab(true, false).applyTo(mSetupScriptField);
    }

    /**
     * Returns the text in column 0 of the first selected row; callers reach it only after
     * adjustAcceptance has seen exactly one selected row.
     */
    private @NonNull String getAndroidAddress() {
        OutlineModel<SimpleColumn> model = mAndroidChoices.getModel();
        @NonNull
        SimpleColumn column = NullChecking.neverNull(model.getColumnWithID(0));
        @SuppressWarnings("unchecked")
        Row<SimpleColumn> row = (Row<SimpleColumn>) mAndroidChoices.getSelection().getFirstElement();
        return NullChecking.neverNull(row.getDataAsText(column));
    }

    /**
     * The radio's enablement depends only on mAllowTargetChange, while its selection follows
     * enabled; the list is usable only when both are true.
     */
    private void setAndroidFieldEnablement(boolean enabled) {
        mAndroidRadio.setEnabled(mAllowTargetChange);
        mAndroidRadio.setSelection(enabled);
        mAndroidChoices.setEnabled(enabled && mAllowTargetChange);
    }

    /**
     * The address field is locked when the target may not change, but user name and passwords
     * follow enabled alone, so credentials stay editable; the root-password field is touched only
     * when the config created it.
     */
    private void setLinuxFieldEnablement(boolean enabled) {
        mLinuxRadio.setEnabled(mAllowTargetChange);
        mLinuxRadio.setSelection(enabled);
        mLinuxAddressField.setEnabled(enabled && mAllowTargetChange);
        mLinuxUserNameField.setEnabled(enabled);
        mLinuxUserPasswordField.setEnabled(enabled);
        if (mConfig.showRootPasswordField()) {
            mLinuxRootPasswordField.setEnabled(enabled);
        }
    }

}
