package com.belbelio.streamline.deviceconn.adb.utils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;

/**
 * Lists the devices adb knows.
 */
public final class AdbDeviceEnumeration
{
    private AdbDeviceEnumeration()
    {
    }

    /**
     * Runs "adb devices -l" and reads one device from each line after the header.
     */
    public static @NonNull Set<@NonNull AdbDevice> enumerate(@NonNull IAdbProcessRunner _runner) throws IOException
    {
        InteractiveCommandResult result = _runner.runAdb("devices", "-l"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!result.status.isSuccessful())
        {
            throw new AdbCommandIOException("devices", result); //$NON-NLS-1$
        }
        Set<@NonNull AdbDevice> devices = new LinkedHashSet<>();
        for (String line : result.output)
        {
            // the header, daemon start messages and blank lines have no tab/space separated state
            if (line.startsWith("List of devices") || line.startsWith("*") || line.isBlank()) //$NON-NLS-1$ //$NON-NLS-2$
            {
                continue;
            }
            String[] parts = line.trim().split("\\s+", 3); //$NON-NLS-1$
            if (parts.length < 2)
            {
                continue;
            }
            devices.add(new AdbDevice(parts[0], AdbDevice.AdbDeviceState.fromAdb(parts[1]), parts.length > 2 ? parts[2] : "")); //$NON-NLS-1$
        }
        return devices;
    }
}
