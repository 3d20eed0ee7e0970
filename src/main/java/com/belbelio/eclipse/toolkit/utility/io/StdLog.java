package com.belbelio.eclipse.toolkit.utility.io;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes messages to a plug-in's log. With bypass set (command line runs), messages go to standard
 * error instead.
 */
public final class StdLog
{
    private static volatile boolean sBypass;

    private StdLog()
    {
    }

    /**
     * @param bypass true to write to standard error rather than to the plug-in log
     */
    public static void setBypass(boolean bypass)
    {
        sBypass = bypass;
    }

    public static void error(Plugin plugin, String message, Throwable throwable)
    {
        log(plugin, IStatus.ERROR, message, throwable);
    }

    public static void warning(Plugin plugin, String message, Throwable throwable)
    {
        log(plugin, IStatus.WARNING, message, throwable);
    }

    public static void info(Plugin plugin, String message, Throwable throwable)
    {
        log(plugin, IStatus.INFO, message, throwable);
    }

    private static void log(Plugin plugin, int severity, String message, Throwable throwable)
    {
        String text = message;
        if (text == null)
        {
            text = throwable != null ? String.valueOf(throwable.getMessage() != null ? throwable.getMessage() : throwable) : ""; //$NON-NLS-1$
        }
        if (sBypass || plugin == null || plugin.getBundle() == null)
        {
            final String prefix = severity == IStatus.ERROR ? "Error: " : severity == IStatus.WARNING ? "Warning: " : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            System.err.println(prefix + text);
            if (throwable != null && !sBypass)
            {
                throwable.printStackTrace();
            }
            return;
        }
        plugin.getLog().log(new Status(severity, plugin.getBundle().getSymbolicName(), text, throwable));
    }
}
