package com.belbelio.eclipse.toolkit.utility;

import org.eclipse.swt.SWT;

/**
 * The operating system the program runs on.
 */
public final class Platform
{
    private Platform()
    {
    }

    public static boolean isWindows()
    {
        return com.belbelio.utils.Platform.isWindows();
    }

    public static boolean isMacintosh()
    {
        return com.belbelio.utils.Platform.isMacintosh();
    }

    public static boolean isLinux()
    {
        return com.belbelio.utils.Platform.isLinux();
    }

    /**
     * @return true on Windows 6.0 (Vista) or later
     */
    public static boolean isWindowsVistaOrNewer()
    {
        if (!isWindows())
        {
            return false;
        }
        final String version = System.getProperty("os.version", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        try
        {
            final int dot = version.indexOf('.');
            return Integer.parseInt(dot >= 0 ? version.substring(0, dot) : version) >= 6;
        }
        catch (NumberFormatException e)
        {
            return true;
        }
    }

    /**
     * @return the modifier key for commands: Command on macOS, Ctrl elsewhere
     */
    public static int getCommandKey()
    {
        return SWT.MOD1;
    }
}
