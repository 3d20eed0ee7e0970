/*
 * Static helpers send messages of three severities through one private log method and find the
 * install folder. Both first ask Platform.isRunning: with a running platform, log writes an
 * IStatus to the bundle's platform log and getInstallDir reads the install location. Otherwise log
 * falls back to StdLog and getInstallDir to the working directory. No state is kept between calls.
 */
package com.belbelio.streamline.common;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.belbelio.eclipse.toolkit.utility.io.StdLog;

/**
 * Logging and installation facts shared by the whole program. Messages go to the platform log
 * of the program's bundle, or to the error stream when no platform runs (command line).
 */
public final class CommonPlugin
{
    private CommonPlugin()
    {
    }

    public static void error(String _message)
    {
        log(IStatus.ERROR, _message, null);
    }

    /**
     * With no message, log builds the text from the throwable when the entry goes to the platform
     * log.
     */
    public static void error(Throwable _throwable)
    {
        log(IStatus.ERROR, null, _throwable);
    }

    public static void error(String _message, Throwable _throwable)
    {
        log(IStatus.ERROR, _message, _throwable);
    }

    public static void warning(String _message)
    {
        log(IStatus.WARNING, _message, null);
    }

    public static void warning(String _message, Throwable _throwable)
    {
        log(IStatus.WARNING, _message, _throwable);
    }

    public static void info(String _message)
    {
        log(IStatus.INFO, _message, null);
    }

    public static void info(String _message, Throwable _throwable)
    {
        log(IStatus.INFO, _message, _throwable);
    }

    /**
     * The folder the program is installed in: the platform's install location, else the working
     * directory.
     */
    public static File getInstallDir()
    {
        try
        {
            // Without the platform on the class path these calls can throw NoClassDefFoundError, a
            // LinkageError, which the catch below turns into the working-directory fallback.
            if (Platform.isRunning())
            {
                final Location location = Platform.getInstallLocation();
                final URL url = location != null ? location.getURL() : null;
                if (url != null)
                {
                    try
                    {
                        // toURI decodes escapes such as %20; a URL that is no valid URI, or a URI
                        // that File rejects, falls back to the raw path.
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

    private static void log(int _severity, String _message, Throwable _throwable)
    {
        // Even with a running platform, a class not loaded from a bundle gives a null bundle and
        // takes the StdLog path.
        final Bundle bundle = Platform.isRunning() ? FrameworkUtil.getBundle(CommonPlugin.class) : null;
        if (bundle == null)
        {
            // ERROR and WARNING keep their level; INFO and any other severity go to StdLog.info.
            switch (_severity)
            {
                case IStatus.ERROR:
                    StdLog.error(null, _message, _throwable);
                    break;
                case IStatus.WARNING:
                    StdLog.warning(null, _message, _throwable);
                    break;
                default:
                    StdLog.info(null, _message, _throwable);
                    break;
            }
            return;
        }
        String message = _message;
        if (message == null)
        {
            // Text order: the given message, else the throwable's own message, else its toString,
            // which names its class, else an empty string.
            message = _throwable != null ? String.valueOf(_throwable.getMessage() != null ? _throwable.getMessage() : _throwable) : ""; //$NON-NLS-1$
        }
        final ILog log = Platform.getLog(bundle);
        // The bundle's symbolic name becomes the plugin id of the status.
        log.log(new Status(_severity, bundle.getSymbolicName(), message, _throwable));
    }
}
