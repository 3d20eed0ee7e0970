/*
 * Adapts sshj's SSHClient to ISSHClient: createClient wraps one new SSHClient in an anonymous
 * class whose methods pass each call straight through, and newSFTPClient wraps sshj's SFTP client
 * the same way as an ISFTPClient. Nothing is cached; each wrapper holds only the object it
 * forwards to.
 */
package com.belbelio.streamline.deviceconn.ssh.sshj;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

/**
 * Makes SSH clients over sshj.
 */
public final class SSHClientFactory
{
    private SSHClientFactory()
    {
    }

    public static @NonNull ISSHClient createClient()
    {
        // Every call makes a new, unconnected client; the caller connects and logs in through the
        // wrapper.
        final SSHClient client = new SSHClient();
        return new ISSHClient()
        {
            @Override
            public void setConnectTimeout(int _timeoutMs)
            {
                // Milliseconds, as sshj takes them; set before connect so it applies there.
                client.setConnectTimeout(_timeoutMs);
            }

            @Override
            public void addHostKeyVerifier(@NonNull HostKeyVerifier _verifier)
            {
                client.addHostKeyVerifier(_verifier);
            }

            @Override
            public void connect(@NonNull String _hostname, int _port) throws IOException
            {
                client.connect(_hostname, _port);
            }

            @Override
            public void authPassword(@NonNull String _username, @NonNull String _password) throws IOException
            {
                client.authPassword(_username, _password);
            }

            @Override
            public void authPublickey(@NonNull String _username, @NonNull String @NonNull... _keyFiles) throws IOException
            {
                client.authPublickey(_username, _keyFiles);
            }

            @Override
            public boolean isConnected()
            {
                return client.isConnected();
            }

            @Override
            public void disconnect() throws IOException
            {
                client.disconnect();
            }

            @Override
            public @NonNull ISFTPClient newSFTPClient() throws IOException
            {
                // A new SFTP channel per call; closing the returned wrapper closes that channel.
                final SFTPClient sftp = client.newSFTPClient();
                return new ISFTPClient()
                {
                    @Override
                    public void get(@NonNull String _source, @NonNull String _destination) throws IOException
                    {
                        sftp.get(_source, _destination);
                    }

                    @Override
                    public void put(@NonNull String _source, @NonNull String _destination) throws IOException
                    {
                        sftp.put(_source, _destination);
                    }

                    @Override
                    public @Nullable FileAttributes stat(@NonNull String _path) throws IOException
                    {
                        // statExistence gives null for a missing path instead of throwing, which
                        // is why stat may return null.
                        return sftp.statExistence(_path);
                    }

                    @Override
                    public void close() throws IOException
                    {
                        sftp.close();
                    }
                };
            }

            @Override
            public @NonNull SSHClient getClient()
            {
                // The very client the wrapper forwards to, so sessions and port forwards opened on
                // it share the wrapper's connection.
                return client;
            }
        };
    }
}
