/*
 * Shows and edits the capture target address kept in the default session, with three ways to fill
 * it: an adb device list, targets announced on the network, and an SSH dialog. Every choice writes
 * the address text and then calls saveAddress, which validates it and stores the serialized
 * session. startCapture saves first and launches only on success. The device and found lists each
 * have a parallel Java list that maps a row index to its value, changed only on the UI thread.
 * Devices are listed in a background job, and network targets arrive through a client that dispose
 * unregisters.
 */
package com.belbelio.streamline.application.views;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePerspectiveFactory;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.databrowser.DeviceConnectionModel;
import com.belbelio.streamline.databrowser.OptionsDialog;
import com.belbelio.streamline.databrowser.SshConfigurationDialog;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.databrowser.browser.BrowseResult;
import com.belbelio.streamline.databrowser.browser.ConnectionType;
import com.belbelio.streamline.databrowser.browser.ITargetBrowserClient;
import com.belbelio.streamline.databrowser.browser.UdpTargetBrowserService;
import com.belbelio.streamline.counterconfig.CountersDialog;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDeviceEnumeration;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.ui.part.lpv.TcpTargetLauncher;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.utility.AdbRunnerFactory;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The capture target: the address the next capture connects to (tcp, ssh or adb), kept in the
 * default session, and the Android devices adb sees, any of which can be chosen as the target; and
 * the start of a capture from it.
 */
public class TargetView extends ViewPart
{
    public static final String ID = StreamlinePerspectiveFactory.TARGET_VIEW_ID;

    private Composite mContent;
    private Text mAddress;
    private List mDevices;
    /**
     * Serial numbers in the same order as the rows of mDevices; it stays empty while the list
     * shows only a placeholder.
     */
    private final java.util.List<String> mSerials = new ArrayList<>();
    private List mFound;
    /**
     * Parallel to mFound: row i of the widget displays mFoundResults.get(i).
     */
    private final java.util.List<BrowseResult> mFoundResults = new ArrayList<>();
    private ITargetBrowserClient mBrowserClient;
    private final ObservableList<ISshTargetLauncher> mSshTargets = FXCollections.observableArrayList();
    /**
     * The SSH target last added through the dialog, or null; startCapture uses it only while the
     * address still matches it.
     */
    private ISshTargetLauncher mSshTarget;

    @Override
    public void createPartControl(Composite _parent)
    {
        mContent = new Composite(_parent, SWT.NONE);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(mContent);

        Label addressLabel = new Label(mContent, SWT.NONE);
        addressLabel.setText(TargetViewMessages.ADDRESS);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(addressLabel);

        mAddress = new Text(mContent, SWT.BORDER | SWT.SINGLE);
        mAddress.setToolTipText(TargetViewMessages.ADDRESS_TOOLTIP);
        // Starts from the address saved in the default session, so the field shows what a capture
        // would use.
        mAddress.setText(StreamlinePreferences.getSessionObject().getTargetAddress().toString());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mAddress);
        // DefaultSelection is Enter in the text field, which saves the same way the Apply button
        // does.
        mAddress.addListener(SWT.DefaultSelection, e -> saveAddress());

        Button apply = new Button(mContent, SWT.PUSH);
        apply.setText(TargetViewMessages.APPLY);
        apply.addListener(SWT.Selection, e -> saveAddress());

        Button start = new Button(mContent, SWT.PUSH);
        start.setText(TargetViewMessages.START_CAPTURE);
        start.setImage(StreamlinePlugin.getImage(StreamlineImages.START_CAPTURE));
        GridDataFactory.fillDefaults().span(2, 1).applyTo(start);
        start.addListener(SWT.Selection, e -> startCapture());

        Label devicesLabel = new Label(mContent, SWT.NONE);
        devicesLabel.setText(TargetViewMessages.ANDROID_DEVICES);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(devicesLabel);

        mDevices = new List(mContent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(mDevices);
        // Double-click or Enter on a device row makes that device the target.
        mDevices.addListener(SWT.DefaultSelection, e -> chooseDevice());

        Button refresh = new Button(mContent, SWT.PUSH);
        refresh.setText(TargetViewMessages.REFRESH);
        refresh.addListener(SWT.Selection, e -> refreshDevices());

        Label foundLabel = new Label(mContent, SWT.NONE);
        foundLabel.setText(TargetViewMessages.FOUND_TARGETS);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(foundLabel);

        mFound = new List(mContent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(mFound);
        mFound.addListener(SWT.DefaultSelection, e -> chooseFound());

        Composite buttons = new Composite(mContent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(buttons);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(buttons);
        Button counters = new Button(buttons, SWT.PUSH);
        counters.setText(TargetViewMessages.COUNTERS);
        counters.addListener(SWT.Selection, e -> CountersDialog.configureCounters(mContent.getShell(),
                StreamlinePreferences.getSessionObject().getTargetAddress()));
        Button options = new Button(buttons, SWT.PUSH);
        options.setText(TargetViewMessages.CAPTURE_OPTIONS);
        options.addListener(SWT.Selection, e -> showOptions());
        Button ssh = new Button(buttons, SWT.PUSH);
        ssh.setText(TargetViewMessages.SSH);
        ssh.addListener(SWT.Selection, e -> chooseSsh());

        // Starts the first device enumeration as soon as the widgets exist; the job posts its
        // results back to mDevices.
        refreshDevices();
        // Only the arrival and departure of hardware matter here; the start and end of a browse
        // are ignored, and search failures are only logged.
        mBrowserClient = new ITargetBrowserClient()
        {
            @Override
            public void beginBrowse(ConnectionType _connectionType)
            {
            }

            @Override
            public void endBrowse(ConnectionType _connectionType)
            {
            }

            @Override
            public void foundNewDebugHardware(BrowseResult _newHardware)
            {
                updateFound(_newHardware, true);
            }

            @Override
            public void removeDebugHardware(BrowseResult _removeHardware)
            {
                updateFound(_removeHardware, false);
            }

            @Override
            public void debugHardwareSearchFailed(String _reason)
            {
                StreamlinePlugin.warning(_reason);
            }
        };
        // Registered after mFound exists, since the callbacks post updates to it.
        UdpTargetBrowserService.get().addClient(mBrowserClient);
    }

    private boolean saveAddress()
    {
        // Validation sees the text without surrounding whitespace, and that trimmed form is what
        // gets stored.
        TargetAddressString address = new TargetAddressString(mAddress.getText().trim());
        if (!address.isValid())
        {
            // On an invalid address the tooltip becomes the error message and the session is left
            // as it was; callers use the false result to stop.
            mAddress.setToolTipText(TargetViewMessages.INVALID_ADDRESS);
            return false;
        }
        // A valid address restores the normal tooltip, undoing an earlier error message.
        mAddress.setToolTipText(TargetViewMessages.ADDRESS_TOOLTIP);
        Session session = StreamlinePreferences.getSessionObject();
        session.setTargetAddress(address);
        // The whole session, not just the address, is written back to the preferences in its
        // string form.
        StreamlinePreferences.setSession(session.toString());
        return true;
    }

    /**
     * Configures an SSH target; the one the dialog adds becomes the target.
     */
    private void chooseSsh()
    {
        // The new target is found by growth of the shared list: with 2 entries before and 3 after,
        // index 2, the last entry, is taken.
        int count = mSshTargets.size();
        new SshConfigurationDialog(mContent.getShell(), mSshTargets, mSshTarget).open();
        if (mSshTargets.size() > count)
        {
            mSshTarget = mSshTargets.get(mSshTargets.size() - 1);
            // Putting the SSH target's address in the field and saving makes it the session
            // target, which startCapture then recognizes by string equality.
            mAddress.setText(mSshTarget.getTargetAddress());
            saveAddress();
        }
    }

    /**
     * Captures from the target: over SSH when the address is the chosen SSH target's, else from the
     * gatord already running at the address (tcp, or adb), with the default session's command.
     */
    private void startCapture()
    {
        // Saving first means the capture always uses what is in the text field; an invalid address
        // stops here.
        if (!saveAddress())
        {
            return;
        }
        Session session = StreamlinePreferences.getSessionObject();
        // If the address was edited after an SSH target was chosen, the strings differ and the TCP
        // launcher is used instead.
        if (mSshTarget != null && mSshTarget.getTargetAddress().equals(session.getTargetAddress().toString()))
        {
            DeviceConnectionModel.get().showStartCapture(mSshTarget);
        }
        else
        {
            // The launcher takes its command settings from the default session as it was saved
            // just above.
            DeviceConnectionModel.get().showStartCapture(new TcpTargetLauncher(session.getTargetAddress().toString(),
                    session.getCaptureCommand(), session.getCaptureUser(), session.getCaptureWorkingDir(), session.isStopGator()));
        }
    }

    private void chooseDevice()
    {
        int index = mDevices.getSelectionIndex();
        // When no device is available, the list holds one placeholder row while mSerials is empty,
        // so index 0 fails the size check and nothing is chosen.
        if (index >= 0 && index < mSerials.size())
        {
            mAddress.setText(TargetAddressString.makeAndroid(mSerials.get(index), false).toString());
            saveAddress();
        }
    }

    private void chooseFound()
    {
        int index = mFound.getSelectionIndex();
        // Rejects -1, which means no selection, as well as any row without a matching result.
        if (index >= 0 && index < mFoundResults.size())
        {
            // The found target's own address object supplies the text, which saveAddress then
            // validates again.
            mAddress.setText(mFoundResults.get(index).getTargetAddressString().toString());
            saveAddress();
        }
    }

    /**
     * Adds or removes a target found on the network, on the UI thread. A target that answers again
     * keeps its place, so the selection stays.
     */
    private void updateFound(BrowseResult _result, boolean _found)
    {
        // Browser callbacks may come from another thread, so both lists are changed on the UI
        // thread, where their indices stay in step.
        mContent.getDisplay().asyncExec(() -> {
            // Results can still arrive after the view is closed; then nothing is done.
            if (mFound.isDisposed())
            {
                return;
            }
            // indexOf relies on BrowseResult's equals to recognize a target seen before.
            int index = mFoundResults.indexOf(_result);
            // A removal of an unknown target and a repeat sighting of a known one are both
            // ignored, so rows are not duplicated and the selection stays in place.
            if (index >= 0 && !_found)
            {
                mFoundResults.remove(index);
                mFound.remove(index);
            }
            else if (index < 0 && _found)
            {
                mFoundResults.add(_result);
                // The row text is the address, two spaces, then the reported version.
                mFound.add(_result.getTargetAddressString() + "  " + _result.getVersion()); //$NON-NLS-1$
            }
        });
    }

    /**
     * Edits a copy of the default session; the changes are kept unless the dialog is cancelled.
     */
    private void showOptions()
    {
        Session session = StreamlinePreferences.getSessionObject();
        OptionsDialog dialog = new OptionsDialog(mContent.getShell(), new Session(session));
        if (dialog.open() != Window.CANCEL)
        {
            // saveChanges runs before the copy back, so the dialog's session holds its edits when
            // copyFrom reads it.
            dialog.saveChanges();
            // The values go into the same object getSessionObject returned, which is then
            // serialized to the preferences.
            session.copyFrom(dialog.getSession());
            StreamlinePreferences.setSession(session.toString());
            // The options may have changed the target address, so the field is updated to match.
            mAddress.setText(session.getTargetAddress().toString());
        }
    }

    /**
     * Lists the available adb devices off the UI thread.
     */
    private void refreshDevices()
    {
        // Taken on the UI thread, since the job's thread must not touch the widget to ask for its
        // display.
        final Display display = mContent.getDisplay();
        new Job(TargetViewMessages.ANDROID_DEVICES)
        {
            @Override
            protected IStatus run(IProgressMonitor _monitor)
            {
                // Collected into a local list in the job and copied into mSerials only on the UI
                // thread.
                final java.util.List<String> serials = new ArrayList<>();
                File adb = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
                // With no adb path, enumeration is skipped and the list shows the no-adb message.
                if (adb != null)
                {
                    try
                    {
                        for (AdbDevice device : AdbDeviceEnumeration.enumerate(AdbRunnerFactory.SINGLETON.create(adb)))
                        {
                            // Devices in any other state are left out, so they cannot be chosen as
                            // targets.
                            if (device.getState() == AdbDevice.AdbDeviceState.AVAILABLE)
                            {
                                serials.add(device.getSerialNo());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // A failed enumeration is logged, and the list then shows whatever was
                        // found before the failure, or the no-devices text.
                        StreamlinePlugin.warning(ex);
                    }
                }
                display.asyncExec(() -> {
                    if (mDevices.isDisposed())
                    {
                        return;
                    }
                    mSerials.clear();
                    mSerials.addAll(serials);
                    mDevices.removeAll();
                    if (serials.isEmpty())
                    {
                        // On an empty result, the message tells a missing adb path apart from adb
                        // finding no available device.
                        mDevices.add(adb == null ? TargetViewMessages.NO_ADB : TargetViewMessages.NO_DEVICES);
                    }
                    for (String serial : serials)
                    {
                        mDevices.add(serial);
                    }
                });
                // Always OK: errors are reported through the log, not through the job status.
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    @Override
    public void dispose()
    {
        // Null if the controls were never created, in which case there is nothing to unregister.
        if (mBrowserClient != null)
        {
            UdpTargetBrowserService.get().removeClient(mBrowserClient);
        }
        super.dispose();
    }

    @Override
    public void setFocus()
    {
        mAddress.setFocus();
    }
}
