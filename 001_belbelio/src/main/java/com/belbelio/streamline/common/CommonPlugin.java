package com.belbelio.streamline.common;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

import com.belbelio.eclipse.toolkit.utility.io.StdLog;

/**
 * Logging and installation facts shared by the whole program.
 */
public final class CommonPlugin
{
    private CommonPlugin()
    {
    }

    public static void error(String _message)
    {
        StdLog.error(null, _message, null);
    }

    public static void error(Throwable _throwable)
    {
        StdLog.error(null, null, _throwable);
    }

    public static void error(String _message, Throwable _throwable)
    {
        StdLog.error(null, _message, _throwable);
    }

    public static void warning(String _message)
    {
        StdLog.warning(null, _message, null);
    }

    public static void warning(String _message, Throwable _throwable)
    {
        StdLog.warning(null, _message, _throwable);
    }

    public static void info(String _message)
    {
        StdLog.info(null, _message, null);
    }

    public static void info(String _message, Throwable _throwable)
    {
        StdLog.info(null, _message, _throwable);
    }

    /**
     * The folder the program is installed in: the platform's install location, else the working
     * directory.
     */
    public static File getInstallDir()
    {
        try
        {
            if (Platform.isRunning())
            {
                final Location location = Platform.getInstallLocation();
                final URL url = location != null ? location.getURL() : null;
                if (url != null)
                {
                    try
                    {
                        return new File(url.toURI()).getAbsoluteFile();
                    }
                    catch (URISyntaxException | IllegalArgumentException exception)
                    {
                        return new File(url.getPath()).getAbsoluteFile();
                    }
                }
            }
        }
        catch (RuntimeException | LinkageError exception)
        {
            // No platform: the working directory is used.
        }
        return new File(System.getProperty("user.dir")).getAbsoluteFile(); //$NON-NLS-1$
    }
}
