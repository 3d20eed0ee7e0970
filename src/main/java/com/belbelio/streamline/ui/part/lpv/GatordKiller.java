/*
 * Asks a gatord on a target device to exit by connecting to it and sending an exit command, and
 * reports whether the send went through. SSH targets are reached through a local port forwarded to
 * the gator port, and the SSH runner is closed after the send. Other targets are addressed
 * directly, and the adb process runner is passed along only for Android addresses.
 */
package com.belbelio.streamline.ui.part.lpv;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.databrowser.GatorSendCommandUtility;
import com.belbelio.streamline.databrowser.GatorTarget;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.deviceconn.ssh.ISshCommandRunner;
import com.belbelio.streamline.ui.vm.IGatorKiller;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;
import com.belbelio.streamline.ui.vm.ITargetDevice;
import com.belbelio.streamline.utility.SshRunnerFactory;

/**
 * Tells a gatord running on a device to exit: through an adb forward for Android devices, through an
 * SSH forward for SSH targets, straight for the others.
 */
public final class GatordKiller implements IGatorKiller
{
    /**
     * Both values are passed through to GatorSendCommandUtility.useGatorTarget.
     */
    private static final int CONNECT_TIMEOUT = 2000;
    private static final long RETRY_DELAY = 250;

    /**
     * Volatile, so a runner set on one thread is seen by a kill running on another.
     */
    private volatile @Nullable IAdbProcessRunner m_adbProcessRunner;

    public void setAdbProcessRunner(@Nullable IAdbProcessRunner _adbProcessRunner)
    {
        m_adbProcessRunner = _adbProcessRunner;
    }

    @Override
    public boolean doKillGatordOnDevice(@NonNull ITargetDevice _device)
    {
        try
        {
            if (_device instanceof ISshTargetLauncher ssh)
            {
                try (ISshCommandRunner runner = SshRunnerFactory.SINGLETON.create(ssh))
                {
                    int localPort = runner.forwardLocalPort(0, ssh.getGatorPortNumeric());
                    return sendExitOk(new TargetAddressString("tcp:127.0.0.1:" + localPort)); //$NON-NLS-1$
                }
            }
            return sendExitOk(new TargetAddressString(_device.getTargetAddress()));
        }
        catch (Exception e)
        {
            StreamlinePlugin.warning("Failed to stop gatord on " + _device.getTargetAddress(), e); //$NON-NLS-1$
            return false;
        }
    }

    private boolean sendExitOk(@NonNull TargetAddressString _address) throws IOException
    {
        // Returns true only when useGatorTarget returns without throwing.
        GatorSendCommandUtility.useGatorTarget(_address, _address.isAndroid() ? m_adbProcessRunner : null, false, target -> {
            ((GatorTarget) target).sendExitOk();
            return null;
        }, CONNECT_TIMEOUT, RETRY_DELAY);
        return true;
    }
}
