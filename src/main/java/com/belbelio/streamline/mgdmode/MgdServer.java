/*
 * Drives a graphics analyzer over a loopback socket using one text line per request and one line
 * per reply. create either connects or returns null. request writes a UTF-8 line and blocks for
 * the answering line, and every query is built on it. Requests share one reader and one writer, so
 * replies are matched to requests only by their order. The product version is fetched once and
 * kept in m_version.
 */
package com.belbelio.streamline.mgdmode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The remote control of a graphics analyzer running on the host: a line protocol on a loopback port
 * (property streamline.mgd.port, 5003 by default). "VERSION" answers its product version; "CONNECT
 * address timebase" starts tracing and answers "OK".
 */
public final class MgdServer implements IMgdServer
{
    private static final int DEFAULT_PORT = 5003;
    /**
     * Milliseconds: connect waits 500, and each read waits four times that, 2000.
     */
    private static final int TIMEOUT = 500;
    /**
     * find() takes the first major.minor, with an optional patch, anywhere in the reply. Only the
     * major and minor groups are read.
     */
    private static final @NonNull Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?"); //$NON-NLS-1$

    private final @NonNull Socket m_socket;
    private final @NonNull BufferedReader m_in;
    private final @NonNull OutputStream m_out;
    private @Nullable String m_version;

    private MgdServer(@NonNull Socket _socket) throws IOException
    {
        m_socket = _socket;
        m_in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8));
        m_out = _socket.getOutputStream();
    }

    /**
     * @return the connection, or null when no graphics analyzer listens
     */
    public static @Nullable IMgdServer create()
    {
        Socket socket = new Socket();
        try
        {
            // Integer.getInteger falls back to 5003 when the property is unset or is not a number.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("streamline.mgd.port", DEFAULT_PORT).intValue()), //$NON-NLS-1$
                    TIMEOUT);
            // A reply slower than 2000 ms throws SocketTimeoutException, which callers see as an
            // IOException.
            socket.setSoTimeout(TIMEOUT * 4);
            return new MgdServer(socket);
        }
        catch (IOException e)
        {
            try
            {
                // The socket was opened before connect, so it is closed here even though
                // connecting failed.
                socket.close();
            }
            catch (IOException e1)
            {
                // ignore
            }
            return null;
        }
    }

    /**
     * @return the time base argument of the graphics analyzer's command line
     */
    public static @NonNull String formatTimebaseParameter(long _timestampBase)
    {
        return "--timebase=" + _timestampBase; //$NON-NLS-1$
    }

    private @Nullable String request(@NonNull String _line) throws IOException
    {
        m_out.write((_line + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
        m_out.flush();
        // Null means the analyzer closed the stream.
        return m_in.readLine();
    }

    @Override
    public @Nullable String getMgdProductVersion()
    {
        if (m_version == null)
        {
            try
            {
                // A null reply or a failure leaves m_version null, so the next call asks again.
                m_version = request("VERSION"); //$NON-NLS-1$
            }
            catch (IOException e)
            {
                m_version = null;
            }
        }
        return m_version;
    }

    /**
     * Versions from 3.6 on take remote tracing.
     */
    @Override
    public boolean isSupportedVersion()
    {
        String version = getMgdProductVersion();
        if (version == null)
        {
            return false;
        }
        Matcher matcher = VERSION.matcher(version);
        if (!matcher.find())
        {
            return false;
        }
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        // Example: "3.5.2" gives false; "3.6" and "4.0.1" give true.
        return major > 3 || (major == 3 && minor >= 6);
    }

    @Override
    public boolean startTracing(@NonNull String _targetIpAddress, long _timestampBase) throws IOException
    {
        String answer = request("CONNECT " + _targetIpAddress + " " + formatTimebaseParameter(_timestampBase)); //$NON-NLS-1$ //$NON-NLS-2$
        // Example: a reply of " ok" passes after trim with case ignored. Unlike the version query,
        // I/O errors reach the caller.
        return answer != null && answer.trim().equalsIgnoreCase("OK"); //$NON-NLS-1$
    }

    @Override
    public void close() throws IOException
    {
        m_socket.close();
    }
}
