package com.belbelio.streamline.deviceconn.adb.utils;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;

/**
 * An adb command that ended with a failure status.
 */
public class AdbCommandIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    public AdbCommandIOException(@NonNull String _command, @NonNull InteractiveCommandResult _result)
    {
        super("adb " + _command + " failed (" + _result.status + "): " + String.join("\n", _result.output)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
