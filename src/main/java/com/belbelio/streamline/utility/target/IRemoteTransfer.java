package com.belbelio.streamline.utility.target;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.utility.AdbRunnerFactory;

/**
 * Copies files from a target: over adb from an Android device, over SFTP from a Linux one.
 */
public interface IRemoteTransfer extends Closeable
{
    /**
     * @return the transfer for the credentials' target
     */
    static @NonNull IRemoteTransfer construct(@NonNull ICredentials _credentials, @Nullable File _adbPath, @NonNull IProgressMonitor _monitor)
            throws IOException
    {
        CredentialsAddress address = _credentials.getAddress();
        if (address.android)
        {
            if (_adbPath == null)
            {
                throw new IOException("adb path is not configured"); //$NON-NLS-1$
            }
            return new AndroidRemoteTransfer(AdbRunnerFactory.SINGLETON.create(AdbRunnerFactory.SINGLETON.create(_adbPath), address.address),
                    _monitor);
        }
        return new LinuxRemoteTransfer(_credentials, _monitor);
    }

    /**
     * Copies a file.
     *
     * @param _src the path on the target
     * @param _dst the local file, or the folder to copy into
     * @return the local file written, or null when nothing was copied
     */
    @Nullable
    File copy(@NonNull String _src, @NonNull File _dst) throws IOException, InterruptedException;

    /**
     * @return true when the credentials that worked should be kept
     */
    boolean shouldCacheTargetAuthentication();
}
