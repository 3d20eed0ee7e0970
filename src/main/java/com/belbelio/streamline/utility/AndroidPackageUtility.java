package com.belbelio.streamline.utility;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.ui.vm.RunAsInfo;

/**
 * Questions about the packages on an Android device.
 */
public final class AndroidPackageUtility
{
    private static final String PACKAGE_PREFIX = "package:"; //$NON-NLS-1$

    private AndroidPackageUtility()
    {
    }

    /**
     * @return true if the package that gatord waits for is installed on the device, as "pm path"
     *         reports it
     */
    public static boolean isPackageInstalled(@NonNull IAdbCommandRunner _commandRunner, @NonNull RunAsInfo _runAsInfo)
    {
        final String packageName = _runAsInfo.getWaitProcessCommand();
        try
        {
            final IBasicInteractiveShell.InteractiveCommandResult result = _commandRunner.runCommandAndGetOutput("pm", //$NON-NLS-1$
                    new String[] { "path", packageName }); //$NON-NLS-1$
            if (!result.status.isSuccessful())
            {
                return false;
            }
            for (String line : result.output)
            {
                if (line.trim().startsWith(PACKAGE_PREFIX))
                {
                    return true;
                }
            }
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
