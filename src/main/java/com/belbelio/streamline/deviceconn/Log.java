/*
 * Routes device-connection warnings to the plugin's warning log and prints debug messages to
 * standard error.
 */
package com.belbelio.streamline.deviceconn;

import com.belbelio.streamline.application.StreamlinePlugin;

/**
 * Log of the device connection layer.
 */
public final class Log
{
    private Log()
    {
    }

    public static void warn(String _message)
    {
        StreamlinePlugin.warning(_message);
    }

    public static void warn(String _message, Throwable _throwable)
    {
        StreamlinePlugin.warning(_message, _throwable);
    }

    public static void debug(String _message)
    {
        // The system property is read on each call, and its value must be true, ignoring case.
        if (Boolean.getBoolean("streamline.deviceconn.debug")) //$NON-NLS-1$
        {
            System.err.println(_message);
        }
    }
}
