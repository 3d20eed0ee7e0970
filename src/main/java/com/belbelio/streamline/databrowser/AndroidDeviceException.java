package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IInteractiveCommand;

/**
 * Something on an Android device is not as a capture needs it.
 */
public class AndroidDeviceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AndroidDeviceException(@NonNull String _message)
    {
        super(_message);
    }

    /**
     * @param _command the command whose output tells why
     */
    public AndroidDeviceException(@NonNull String _message, @NonNull IInteractiveCommand _command)
    {
        super(_message + "\n" + String.join("\n", _command.getOutputSoFar())); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
