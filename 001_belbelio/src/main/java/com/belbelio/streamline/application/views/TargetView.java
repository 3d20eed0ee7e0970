package com.belbelio.streamline.application.views;

import com.belbelio.streamline.application.StreamlinePerspectiveFactory;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDeviceEnumeration;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.utility.AdbRunnerFactory;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * The capture target: the address the next capture connects to (tcp, ssh or adb), kept in the
 * default session, and the Android devices adb sees, any of which can be chosen as the target.
 */
public class TargetView extends ViewPart
{
    public static final String ID = StreamlinePerspectiveFactory.TARGET_VIEW_ID;

    private Composite mContent;
    private Text mAddress;
    private List mDevices;
    private final java.util.List<String> mSerials = new ArrayList<>();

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
        mAddress.setText(StreamlinePreferences.getSessionObject().getTargetAddress().toString());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mAddress);
        mAddress.addListener(SWT.DefaultSelection, e -> saveAddress());

        Button apply = new Button(mContent, SWT.PUSH);
        apply.setText(TargetViewMessages.APPLY);
        apply.addListener(SWT.Selection, e -> saveAddress());

        Label devicesLabel = new Label(mContent, SWT.NONE);
        devicesLabel.setText(TargetViewMessages.ANDROID_DEVICES);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(devicesLabel);

        mDevices = new List(mContent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(mDevices);
        mDevices.addListener(SWT.DefaultSelection, e -> chooseDevice());

        Button refresh = new Button(mContent, SWT.PUSH);
        refresh.setText(TargetViewMessages.REFRESH);
        refresh.addListener(SWT.Selection, e -> refreshDevices());

        refreshDevices();
    }

    private void saveAddress()
    {
        TargetAddressString address = new TargetAddressString(mAddress.getText().trim());
        if (!address.isValid())
        {
            mAddress.setToolTipText(TargetViewMessages.INVALID_ADDRESS);
            return;
        }
        mAddress.setToolTipText(TargetViewMessages.ADDRESS_TOOLTIP);
        Session session = StreamlinePreferences.getSessionObject();
        session.setTargetAddress(address);
        StreamlinePreferences.setSession(session.toString());
    }

    private void chooseDevice()
    {
        int index = mDevices.getSelectionIndex();
        if (index >= 0 && index < mSerials.size())
        {
            mAddress.setText(TargetAddressString.makeAndroid(mSerials.get(index), false).toString());
            saveAddress();
        }
    }

    /**
     * Lists the available adb devices off the UI thread.
     */
    private void refreshDevices()
    {
        new Job(TargetViewMessages.ANDROID_DEVICES)
        {
            @Override
            protected IStatus run(IProgressMonitor _monitor)
            {
                final java.util.List<String> serials = new ArrayList<>();
                File adb = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
                if (adb != null)
                {
                    try
                    {
                        for (AdbDevice device : AdbDeviceEnumeration.enumerate(AdbRunnerFactory.SINGLETON.create(adb)))
                        {
                            if (device.getState() == AdbDevice.AdbDeviceState.AVAILABLE)
                            {
                                serials.add(device.getSerialNo());
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        StreamlinePlugin.warning(ex);
                    }
                }
                mContent.getDisplay().asyncExec(() -> {
                    if (mDevices.isDisposed())
                    {
                        return;
                    }
                    mSerials.clear();
                    mSerials.addAll(serials);
                    mDevices.removeAll();
                    if (serials.isEmpty())
                    {
                        mDevices.add(adb == null ? TargetViewMessages.NO_ADB : TargetViewMessages.NO_DEVICES);
                    }
                    for (String serial : serials)
                    {
                        mDevices.add(serial);
                    }
                });
                return Status.OK_STATUS;
            }
        }.schedule();
    }

    @Override
    public void setFocus()
    {
        mAddress.setFocus();
    }
}
