/*
 * Gives the target back its default counter configuration by asking gatord for its defaults XML
 * and sending that XML straight back. The connection goes through GatorSendCommandUtility, using
 * an adb runner built from the adb path in the application preferences.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.utility.AdbRunnerFactory;

/**
 * The basic mode's set-up: gives the target back its default counter configuration.
 */
public final class ConfigureTargetHandler implements IConfigurer
{
    /**
     * Passed to useGatorTarget together with RETRY_DELAY.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final long RETRY_DELAY = 250;

    private final @NonNull TargetAddressString m_targetAddress;

    public ConfigureTargetHandler(@NonNull TargetAddressString _targetAddress)
    {
        m_targetAddress = _targetAddress;
    }

    @Override
    public void configureTarget(@NonNull IProgressMonitor _monitor) throws IOException
    {
        _monitor.subTask(DocumentsMessages.CONFIGURING_TARGET);
        File adb = StreamlinePreferences.getApplicationPreferences().getAdbPathOrDefault();
        GatorSendCommandUtility.useGatorTarget(m_targetAddress, AdbRunnerFactory.SINGLETON.tryCreate(adb, m_targetAddress.isAndroid()), false,
                target -> {
                    GatorTarget gator = (GatorTarget) target;
                    byte[] defaults = gator.getDefaultsXML();
                    // A false result from sendXML means the target refused the configuration, and
                    // it is thrown from the callback as an IOException.
                    if (!gator.sendXML(defaults))
                    {
                        throw new IOException(DocumentsMessages.CONFIGURATION_REJECTED);
                    }
                    // The callback's return value has no use here, so null only ends it.
                    return null;
                }, CONNECT_TIMEOUT, RETRY_DELAY);
    }
}
