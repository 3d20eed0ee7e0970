package com.belbelio.streamline.deviceconn.ssh;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IBasicInteractiveShell;
import com.belbelio.streamline.deviceconn.IInteractiveCommand;

/**
 * Runs commands on a target over one SSH connection.
 */
public interface ISshCommandRunner extends IBasicInteractiveShell, Closeable
{
    /**
     * Forwards a local port to a port on the target's loopback.
     *
     * @param _localPort the local port, or 0 for any free one
     * @return the local port used
     */
    int forwardLocalPort(int _localPort, int _remotePort) throws IOException;

    /**
     * Starts a command and leaves it running.
     */
    @NonNull
    IInteractiveCommand startCommand(@NonNull String _command, @NonNull String @NonNull... _args) throws IOException;

    /**
     * Copies a file onto the target.
     */
    void upload(@NonNull File _local, @NonNull String _remote) throws IOException;
}
