/*
 * Narrows the sshj client to the calls the project makes, so code depends on an interface that
 * SSHClientFactory implements by forwarding each call.
 */
package com.belbelio.streamline.deviceconn.ssh.sshj;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

/**
 * The SSH client calls the project makes.
 */
public interface ISSHClient
{
    /**
     * Milliseconds; it applies to a later connect.
     */
    void setConnectTimeout(int _timeoutMs);

    void addHostKeyVerifier(@NonNull HostKeyVerifier _verifier);

    /**
     * Opens the transport only; login is a separate call.
     */
    void connect(@NonNull String _hostname, int _port) throws IOException;

    void authPassword(@NonNull String _username, @NonNull String _password) throws IOException;

    /**
     * Paths of private key files to try.
     */
    void authPublickey(@NonNull String _username, @NonNull String @NonNull... _keyFiles) throws IOException;

    boolean isConnected();

    void disconnect() throws IOException;

    @NonNull
    ISFTPClient newSFTPClient() throws IOException;

    /**
     * @return the client underneath, for sessions and port forwards
     */
    @NonNull
    SSHClient getClient();
}
