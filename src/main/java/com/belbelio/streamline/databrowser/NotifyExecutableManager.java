package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;

/**
 * Puts the helper that tells gatord an activity has started on an Android device, when one is bundled,
 * and takes it away again.
 */
public final class NotifyExecutableManager
{
    private static final @NonNull String NOTIFY_EXECUTABLE = "streamline_notify"; //$NON-NLS-1$
    private static final @NonNull String REMOTE_PATH = "/data/local/tmp/" + NOTIFY_EXECUTABLE; //$NON-NLS-1$

    private final @NonNull IAdbCommandRunner m_runner;
    private final IAdbCommandRunner.@NonNull WrapMode m_wrapMode;
    private boolean m_pushed;

    public NotifyExecutableManager(@NonNull IAdbCommandRunner _runner, IAdbCommandRunner.@NonNull WrapMode _wrapMode)
    {
        m_runner = _runner;
        m_wrapMode = _wrapMode;
    }

    /**
     * Copies the helper for the device's ABI; a device or install without one is left as it is.
     */
    public void pushNotifyExecutableToTarget() throws IOException, AndroidDeviceException
    {
        File helper;
        try
        {
            helper = GpuTimelineLayerManager.findBesideGatord(DeviceABIDetector.getAndroidDeviceABI(m_runner), NOTIFY_EXECUTABLE);
        }
        catch (IOException | AndroidDeviceException e)
        {
            // no helper bundled
            return;
        }
        m_runner.adbPush(helper, REMOTE_PATH);
        m_runner.runCommandAndGetOutput(m_wrapMode, "chmod", "755", REMOTE_PATH); //$NON-NLS-1$ //$NON-NLS-2$
        m_pushed = true;
    }

    public void uninstall()
    {
        if (!m_pushed)
        {
            return;
        }
        try
        {
            if (!m_runner.runCommandAndGetOutput(m_wrapMode, "rm", "-f", REMOTE_PATH).status.isSuccessful()) //$NON-NLS-1$ //$NON-NLS-2$
            {
                StreamlinePlugin.warning("Failed to remove " + REMOTE_PATH); //$NON-NLS-1$
            }
            m_pushed = false;
        }
        catch (IOException e)
        {
            StreamlinePlugin.warning("Failed to remove " + REMOTE_PATH, e); //$NON-NLS-1$
        }
    }
}
