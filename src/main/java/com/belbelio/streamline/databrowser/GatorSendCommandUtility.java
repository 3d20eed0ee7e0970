package com.belbelio.streamline.databrowser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.databrowser.browser.AdbPortForwarder;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;

/**
 * Opens connections to the capture daemon: straight over TCP, or through an adb forward to an
 * Android device.
 */
public final class GatorSendCommandUtility
{
    /** The daemon failed while starting the activity it was told to profile. */
    public static class GatorStartingActivityManagerException extends IOException
    {
        private static final long serialVersionUID = 1L;

        public GatorStartingActivityManagerException(@NonNull String _message)
        {
            super(_message);
        }
    }

    /**
     * What answered on a port: whether anything connected, and the version the daemon gave (null when
     * what answered was no daemon).
     */
    public static record RunningGatordInfo(boolean couldConnect, @Nullable String version)
    {
    }

    /** Something to do with a connected daemon. */
    @FunctionalInterface
    public interface IGatorTargetFunction<T>
    {
        T apply(@NonNull ITarget _target) throws IOException;
    }

    /** One port forwarder per adb program, so forwards are found again and not set up twice. */
    private static final @NonNull Map<@NonNull IAdbProcessRunner, @NonNull AdbPortForwarder> FORWARDERS = new HashMap<>();

    private GatorSendCommandUtility()
    {
    }

    /**
     * Reads one line of the handshake: up to '\n', a NUL or the end of the stream; '\r' is dropped.
     *
     * @return the line, or null when it is empty
     */
    public static @Nullable String readLine(@NonNull InputStream _in)
    {
        StringBuilder buffer = new StringBuilder();
        int ch;
        do
        {
            try
            {
                ch = _in.read();
            }
            catch (IOException e)
            {
                ch = -1;
            }
            if (ch > 0 && ch != '\r' && ch != '\n')
            {
                buffer.append((char) ch);
            }
        }
        while (ch > 0 && ch != '\n');
        return buffer.length() > 0 ? buffer.toString() : null;
    }

    /**
     * Probes a port on the loopback: sends the daemon's greeting and reads the answer.
     */
    public static @NonNull RunningGatordInfo getRunningGatordInformation(int _localPort)
    {
        synchronized (GatorConnectionConstants.SETUP_LOCK)
        {
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), _localPort), GatorConnectionConstants.CONNECT_TIMEOUT);
                socket.setSoTimeout(GatorConnectionConstants.CONNECT_TIMEOUT);
                OutputStream out = socket.getOutputStream();
                out.write("STREAMLINE\n".getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
                out.flush();
                String answer = readLine(socket.getInputStream());
                String version = null;
                if (answer != null && answer.trim().toLowerCase().startsWith("gator")) //$NON-NLS-1$
                {
                    version = answer.trim().substring("gator".length()).trim(); //$NON-NLS-1$
                    // close politely
                    byte[] request = new byte[5];
                    request[0] = 4;
                    out.write(request);
                    out.flush();
                }
                // no answer at all (a closed SSH forward) is nothing there
                return new RunningGatordInfo(answer != null, version);
            }
            catch (IOException e)
            {
                return new RunningGatordInfo(false, null);
            }
        }
    }

    /**
     * @return the forwarder of the adb program
     */
    public static @NonNull AdbPortForwarder getPortForwarder(@NonNull IAdbProcessRunner _adb) throws IOException
    {
        synchronized (FORWARDERS)
        {
            AdbPortForwarder forwarder = FORWARDERS.get(_adb);
            if (forwarder == null)
            {
                forwarder = new AdbPortForwarder(_adb);
                FORWARDERS.put(_adb, forwarder);
            }
            return forwarder;
        }
    }

    /**
     * @return the host and port to open for the target: its own for TCP, the local end of an adb
     *         forward for Android
     */
    public static TargetAuthentication.@NonNull Address resolve(@NonNull TargetAddressString _address, @Nullable IAdbProcessRunner _adb)
            throws IOException
    {
        if (_address.isAndroid())
        {
            if (_adb == null)
            {
                throw new IOException("adb is needed to reach " + _address); //$NON-NLS-1$
            }
            AdbPortForwarder.AdbPortPair ports;
            synchronized (GatorConnectionConstants.SETUP_LOCK)
            {
                ports = getPortForwarder(_adb).getAdbDevicePorts(_address.getAndroidSerialNumber());
            }
            int port = _address.isAndroidOverTcp() ? ports.tcp : ports.uds;
            if (port == 0)
            {
                throw new IOException("Could not forward a port to " + _address); //$NON-NLS-1$
            }
            return new TargetAuthentication.Address(InetAddress.getLoopbackAddress().getHostAddress(), port);
        }
        TargetAuthentication.Address address = _address.getTcpAddressOrDefault("", GatorConnectionConstants.DEFAULT_PORT); //$NON-NLS-1$
        if (address == null)
        {
            throw new IOException("No target address"); //$NON-NLS-1$
        }
        return address;
    }

    /**
     * Opens a connection to the daemon of the target.
     */
    public static @NonNull Socket connect(@NonNull TargetAddressString _address, @Nullable IAdbProcessRunner _adb, int _timeoutMs) throws IOException
    {
        TargetAuthentication.Address address = resolve(_address, _adb);
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(address.hostname(), address.port()), _timeoutMs);
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Connects to the daemon, trying again until the time runs out, runs the function on it and
     * disconnects.
     *
     * @param _useReadTimeout true to ping the daemon during long reads
     * @param _timeoutMs how long to keep trying to connect
     * @param _retryDelayMs the pause between two tries
     */
    public static <T> T useGatorTarget(@NonNull TargetAddressString _address, @Nullable IAdbProcessRunner _adb, boolean _useReadTimeout,
            @NonNull IGatorTargetFunction<T> _function, int _timeoutMs, long _retryDelayMs) throws IOException
    {
        long deadline = System.currentTimeMillis() + _timeoutMs;
        while (true)
        {
            Socket socket;
            try
            {
                socket = connect(_address, _adb, _timeoutMs);
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() + _retryDelayMs > deadline)
                {
                    throw e;
                }
                try
                {
                    Thread.sleep(_retryDelayMs);
                }
                catch (InterruptedException e1)
                {
                    Thread.currentThread().interrupt();
                    throw e;
                }
                continue;
            }
            try (Socket s = socket)
            {
                GatorTarget target = new GatorTarget(s, _useReadTimeout);
                T result = _function.apply(target);
                try
                {
                    target.disconnect();
                }
                catch (IOException e)
                {
                    // the daemon may have gone already (exit-ok)
                }
                return result;
            }
        }
    }
}
