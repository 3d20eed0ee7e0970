/*
 * Keeps one logged-in sshj connection to a target and runs work over it: each command opens its
 * own session, each upload its own SFTP channel, and each port forward a loopback server socket
 * served by a daemon thread. Command text is built by shell-quoting the command and each argument.
 * The forwarder list is shared by forwardLocalPort and close and guarded by locking on itself;
 * close stops the forwarders, then disconnects.
 */
package com.belbelio.streamline.deviceconn.ssh;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.deviceconn.IInteractiveCommand;
import com.belbelio.streamline.deviceconn.ProcessCommand;
import com.belbelio.streamline.deviceconn.ssh.OpenSSHConfigParser.SSHTargetConfig;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISFTPClient;
import com.belbelio.streamline.deviceconn.ssh.sshj.ISSHClient;
import com.belbelio.streamline.deviceconn.ssh.sshj.SSHClientFactory;
import com.belbelio.streamline.ui.vm.ISshTargetLauncher;

import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;

/**
 * An SSH connection to a target (sshj): commands, port forwards and file upload.
 */
public class SshCommandRunner implements ISshCommandRunner
{
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Arguments made only of these characters are passed bare; anything else, including an empty
     * string, is single-quoted by quote.
     */
    private static final @NonNull Pattern SAFE_ARGUMENT = Pattern.compile("[A-Za-z0-9_@%+=:,./-]+"); //$NON-NLS-1$

    private final @NonNull ISSHClient m_client;
    /**
     * Forwarders opened by forwardLocalPort, kept so close can stop them.
     */
    private final @NonNull List<@NonNull LocalPortForwarder> m_forwarders = new ArrayList<>();

    public SshCommandRunner(@NonNull ISshTargetLauncher _target) throws IOException, InvalidCredentialException
    {
        this(_target.getSSHTargetConfig());
    }

    /**
     * Connects and logs in at once; if either fails the constructor throws, so a built runner
     * holds a logged-in client.
     */
    public SshCommandRunner(@NonNull SSHTargetConfig _config) throws IOException, InvalidCredentialException
    {
        m_client = connect(_config);
    }

    /**
     * Connects and logs in with the password if there is one, else with the key files.
     */
    static @NonNull ISSHClient connect(@NonNull SSHTargetConfig _config) throws IOException, InvalidCredentialException
    {
        ISSHClient client = SSHClientFactory.createClient();
        client.setConnectTimeout(CONNECT_TIMEOUT);
        client.addHostKeyVerifier(new PromiscuousVerifier());
        client.connect(_config.hostname(), _config.port());
        // Only the login is inside the try; from here a failure disconnects the client before the
        // exception propagates.
        try
        {
            String password = _config.password();
            if (password != null && !password.isEmpty())
            {
                client.authPassword(_config.username(), password);
            }
            else
            {
                // Key files go as absolute paths; an empty list gives the call no keys to try.
                client.authPublickey(_config.username(),
                        _config.keyFiles().stream().map(File::getAbsolutePath).toArray(String[]::new));
            }
        }
        catch (UserAuthException e)
        {
            // This clause comes before the IOException one because sshj's UserAuthException is
            // itself an IOException; wrapping it lets callers tell refused credentials from other
            // failures.
            client.disconnect();
            throw new InvalidCredentialException(e.getMessage(), e);
        }
        catch (IOException | RuntimeException e)
        {
            try
            {
                client.disconnect();
            }
            catch (IOException e2)
            {
                // A failing disconnect is kept as suppressed so the login error stays the one
                // thrown.
                e.addSuppressed(e2);
            }
            throw e;
        }
        return client;
    }

    /**
     * Joins the quoted command and arguments with single spaces, e.g. ("ls", ["-l", "my dir"])
     * gives ls -l 'my dir'.
     */
    static @NonNull String commandLine(@NonNull String _command, @NonNull String @NonNull [] _args)
    {
        StringBuilder line = new StringBuilder(quote(_command));
        for (String arg : _args)
        {
            line.append(' ').append(quote(arg));
        }
        return line.toString();
    }

    private static @NonNull String quote(@NonNull String _argument)
    {
        if (SAFE_ARGUMENT.matcher(_argument).matches())
        {
            return _argument;
        }
        // Each ' inside becomes '\'' (close the quote, an escaped quote, reopen), so it's becomes
        // 'it'\''s'.
        return "'" + _argument.replace("'", "'\\''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Override
    public @NonNull InteractiveCommandResult runCommandAndGetOutput(@NonNull String _command, @NonNull String @NonNull... _args) throws IOException
    {
        try (Session session = m_client.getClient().startSession())
        {
            Session.Command command = session.exec(commandLine(_command, _args));
            List<@NonNull String> lines = new ArrayList<>();
            // Only standard output is read, as UTF-8 lines until the command closes it.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(command.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    lines.add(line);
                }
            }
            // Waits up to 30 seconds for the exit after output ends; if no status arrived, the
            // result carries -1.
            command.join(30, TimeUnit.SECONDS);
            Integer status = command.getExitStatus();
            return new InteractiveCommandResult(status != null ? status.intValue() : -1, lines);
        }
    }

    @Override
    public @NonNull IInteractiveCommand startCommand(@NonNull String _command, @NonNull String @NonNull... _args) throws IOException
    {
        // The session stays open while the command runs; the lambda given to ProcessCommand closes
        // the command, then the session.
        final Session session = m_client.getClient().startSession();
        final Session.Command command = session.exec(commandLine(_command, _args));
        return new ProcessCommand(command.getInputStream(), command.getErrorStream(), null, () -> {
            command.close();
            session.close();
        });
    }

    @Override
    public void upload(@NonNull File _local, @NonNull String _remote) throws IOException
    {
        try (ISFTPClient sftp = m_client.newSFTPClient())
        {
            sftp.put(_local.getAbsolutePath(), _remote);
        }
    }

    @Override
    public int forwardLocalPort(int _localPort, int _remotePort) throws IOException
    {
        ServerSocket serverSocket = new ServerSocket();
        final LocalPortForwarder forwarder;
        int localPort;
        try
        {
            // Address reuse is set before bind; binding loopback with port 0 lets the system pick
            // a free port, read back by getLocalPort.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), _localPort));
            localPort = serverSocket.getLocalPort();
            // Both ends use the loopback address, so the target connects to its own loopback on
            // _remotePort.
            Parameters parameters = new Parameters(InetAddress.getLoopbackAddress().getHostAddress(), localPort,
                    InetAddress.getLoopbackAddress().getHostAddress(), _remotePort);
            forwarder = m_client.getClient().newLocalPortForwarder(parameters, serverSocket);
        }
        catch (IOException | RuntimeException e)
        {
            // Closing the socket on failure frees the local port before rethrowing.
            serverSocket.close();
            throw e;
        }
        synchronized (m_forwarders)
        {
            m_forwarders.add(forwarder);
        }
        // listen blocks serving connections until the forwarder is closed; the IOException that
        // ends it is dropped, and the daemon flag keeps the thread from holding the JVM open.
        Thread thread = new Thread(() -> {
            try
            {
                forwarder.listen();
            }
            catch (IOException e)
            {
                // closed
            }
        }, "SSH port forward " + localPort + " -> " + _remotePort); //$NON-NLS-1$ //$NON-NLS-2$
        thread.setDaemon(true);
        thread.start();
        return localPort;
    }

    @Override
    public void close() throws IOException
    {
        // Each forwarder is closed even if an earlier one fails; after clearing, a second close
        // finds no forwarders and a disconnected client.
        synchronized (m_forwarders)
        {
            for (LocalPortForwarder forwarder : m_forwarders)
            {
                try
                {
                    forwarder.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            m_forwarders.clear();
        }
        if (m_client.isConnected())
        {
            m_client.disconnect();
        }
    }
}
