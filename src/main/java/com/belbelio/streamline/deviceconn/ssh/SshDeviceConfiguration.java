/*
 * Holds the connection fields of one SSH target; each constructor fixes one login method and fills
 * the other method's field with null or an empty list.
 */
package com.belbelio.streamline.deviceconn.ssh;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What is needed to open an SSH connection: address, port, user and a password or key files.
 */
public final class SshDeviceConfiguration
{
    public final @NonNull String hostname;
    public final int port;
    public final @NonNull String username;
    public final @Nullable String password;
    public final @NonNull List<@NonNull File> keyFiles;

    public SshDeviceConfiguration(@NonNull String _hostname, int _port, @NonNull String _username, @NonNull String _password)
    {
        hostname = _hostname;
        port = _port;
        username = _username;
        password = _password;
        // With no key files, connect logs in with this password whenever it is non-empty.
        keyFiles = Collections.emptyList();
    }

    public SshDeviceConfiguration(@NonNull String _hostname, int _port, @NonNull String _username, @NonNull List<@NonNull File> _keyFiles)
    {
        hostname = _hostname;
        port = _port;
        username = _username;
        // A null password makes connect use these key files instead.
        password = null;
        keyFiles = _keyFiles;
    }
}
