package com.belbelio.streamline.databrowser;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;

/**
 * Finds which binaries an Android device runs.
 */
public final class DeviceABIDetector
{
    /** The instruction sets gatord is built for. */
    public enum DeviceABI
    {
        ARM64("arm64-v8a"), //$NON-NLS-1$
        ARM32("armeabi-v7a"), //$NON-NLS-1$
        X86_64("x86_64"); //$NON-NLS-1$

        public final @NonNull String abiName;

        private DeviceABI(@NonNull String _abiName)
        {
            abiName = _abiName;
        }
    }

    private DeviceABIDetector()
    {
    }

    /**
     * Reads ro.product.cpu.abilist and takes the first ABI there is a gatord for, preferring arm64.
     */
    public static @NonNull DeviceABI getAndroidDeviceABI(@NonNull IAdbCommandRunner _runner) throws IOException, AndroidDeviceException
    {
        InteractiveCommandResult result = _runner.runCommandAndGetOutput("getprop", "ro.product.cpu.abilist"); //$NON-NLS-1$ //$NON-NLS-2$
        String list = result.status.isSuccessful() && !result.output.isEmpty() ? result.output.get(0).trim() : ""; //$NON-NLS-1$
        if (list.isEmpty())
        {
            result = _runner.runCommandAndGetOutput("getprop", "ro.product.cpu.abi"); //$NON-NLS-1$ //$NON-NLS-2$
            list = result.status.isSuccessful() && !result.output.isEmpty() ? result.output.get(0).trim() : ""; //$NON-NLS-1$
        }
        for (DeviceABI abi : DeviceABI.values())
        {
            for (String name : list.split(",")) //$NON-NLS-1$
            {
                if (name.trim().equals(abi.abiName))
                {
                    return abi;
                }
            }
        }
        throw new AndroidDeviceException("Device must support either arm64-v8a or armeabi-v7a or x86_64 abi. It reports: " + list); //$NON-NLS-1$
    }
}
