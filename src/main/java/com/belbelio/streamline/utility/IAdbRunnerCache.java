package com.belbelio.streamline.utility;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;

/**
 * Keeps the command runner of each connected device.
 */
public interface IAdbRunnerCache
{
    /**
     * @return the cached command runner of the device, or null
     */
    @Nullable
    IAdbCommandRunner getCommandRunnerForDevice(@NonNull IAdbProcessRunner _adbProcessRunner, @NonNull String _serialNo);

    /**
     * Keeps (creating it if needed) or drops the device's command runner after the device came or went.
     *
     * @return the kept runner, or null when dropped
     */
    @Nullable
    IAdbCommandRunner updateCacheStateOnDeviceChange(@NonNull IAdbProcessRunner _adbProcessRunner, @NonNull String _serialNo,
            boolean _retainOrCreateCacheItem);
}
