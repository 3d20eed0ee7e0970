/*
 * Speaks the daemon's framed protocol over one socket. The constructor does the text handshake and
 * must run first. After it, each call of send writes one frame and readResponse reads one back.
 * requestXML, sendXML and sendExitOk each expect a fixed reply code, while readAPCData loops over
 * the capture stream: it skips acks, passes log blocks to the registered capturers and pings on
 * timeouts. The header and body read state lives in fields, not locals, so a read cut off by a
 * socket timeout picks up at the same byte on the next call.
 */
package com.belbelio.streamline.databrowser;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.common.utility.io.XMLParser;

/**
 * Client of the capture daemon. After the text handshake ("VERSION n", "STREAMLINE", answer "gator
 * [version]") every message is a type byte, a little-endian 32-bit length and the body.
 */
public class GatorTarget implements ITarget
{
    /** Read timeout during a capture, in milliseconds: one missed read sends a ping. */
    private static final int TIMEOUT = 5000;
    /**
     * Sent in the handshake's first line, which becomes "VERSION 14".
     */
    private static final int CLIENT_VERSION = 14;
    /**
     * 2^24 bytes (16 MiB); readResponse rejects any larger frame length before it allocates the
     * body buffer.
     */
    private static final int MAX_LENGTH = 16777216;

    /**
     * Command codes go in byte 0 of each frame that send writes.
     */
    private static final byte COMMAND_REQUEST_XML = 0;
    private static final byte COMMAND_DELIVER_XML = 1;
    private static final byte COMMAND_APC_START = 2;
    private static final byte COMMAND_APC_STOP = 3;
    private static final byte COMMAND_DISCONNECT = 4;
    private static final byte COMMAND_PING = 5;
    /** Asks the daemon to exit once it has answered. */
    private static final byte COMMAND_EXIT_OK = 6;

    /**
     * Response codes are compared with the signed byte taken from m_header[0].
     */
    private static final byte RESPONSE_XML = 1;
    private static final byte RESPONSE_APC_DATA = 3;
    private static final byte RESPONSE_ACK = 4;
    private static final byte RESPONSE_NAK = 5;
    /** A block of the daemon's log, sent during a capture when the log is asked for. */
    private static final byte RESPONSE_LOG = 6;
    /**
     * A header byte of 0xFF reads as the signed byte -1, so it matches this code with no masking.
     */
    private static final byte RESPONSE_ERROR = -1;

    /**
     * Request type names that requestXML puts into the XML request.
     */
    public static final @NonNull String VALUE_PROTOCOL = "protocol"; //$NON-NLS-1$
    public static final @NonNull String VALUE_EVENTS = "events"; //$NON-NLS-1$
    public static final @NonNull String VALUE_CONFIGURATION = "configuration"; //$NON-NLS-1$
    public static final @NonNull String VALUE_COUNTERS = "counters"; //$NON-NLS-1$
    public static final @NonNull String VALUE_CAPTURED = "captured"; //$NON-NLS-1$
    public static final @NonNull String VALUE_DEFAULTS = "defaults"; //$NON-NLS-1$

    /**
     * One decoded frame: the control byte and a body of exactly the announced length.
     */
    private static final class Response
    {
        int control;
        byte[] data;
    }

    private final @NonNull Socket m_socket;
    private final @NonNull OutputStream m_out;
    private final @NonNull LittleEndianDataInputStream m_in;
    private final boolean m_useReadTimeout;
    /**
     * Copy-on-write, so a capturer added on another thread does not disturb the iteration in
     * readAPCData.
     */
    private final @NonNull List<@NonNull Consumer<byte[]>> m_logCapturers = new CopyOnWriteArrayList<>();
    /**
     * Stays 0 until the handshake or getProtocol gives a positive version; requestXML picks its
     * request form from it.
     */
    private int m_version;
    /** Frame being read when a read timed out, kept so that the next read goes on with it. */
    private final byte @NonNull [] m_header = new byte[5];
    /**
     * Count of header bytes already read into m_header; it is kept between calls.
     */
    private int m_headerRead;
    /**
     * Non-null once a header has been decoded and its body buffer allocated, but the body is not
     * yet fully read.
     */
    private @Nullable Response m_partial;
    private int m_partialRead;

    /**
     * Does the handshake.
     *
     * @param _useReadTimeout true to ping the daemon when a capture read waits for long
     */
    public GatorTarget(@NonNull Socket _socket, boolean _useReadTimeout) throws IOException
    {
        m_socket = _socket;
        m_out = _socket.getOutputStream();
        m_in = new LittleEndianDataInputStream(_socket.getInputStream());
        m_useReadTimeout = _useReadTimeout;
        if (_useReadTimeout)
        {
            // With this set, a read blocked for 5 s throws SocketTimeoutException. Only
            // readAPCData answers it with a ping; the handshake and XML requests let it propagate.
            _socket.setSoTimeout(TIMEOUT);
        }
        m_out.write(("VERSION " + CLIENT_VERSION + "\nSTREAMLINE\n").getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$ //$NON-NLS-2$
        m_out.flush();
        // Null means the daemon closed the stream or sent an empty first line, which counts as a
        // communication failure.
        String magic = GatorSendCommandUtility.readLine(m_in);
        if (magic == null)
        {
            throw new IOException(DocumentsMessages.GATOR_ERROR_COMMUNICATION);
        }
        String lower = magic.trim().toLowerCase();
        if (!lower.startsWith("gator")) //$NON-NLS-1$
        {
            throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_MAGIC_SEQUENCE, magic));
        }
        // Example: "Gator 17" lowercases to "gator 17", so rest is "17" and the version is 17. A
        // bare "gator" leaves rest empty and the version 0.
        String rest = lower.substring("gator".length()).trim(); //$NON-NLS-1$
        if (!rest.isEmpty())
        {
            try
            {
                m_version = Integer.parseInt(rest);
            }
            catch (NumberFormatException e)
            {
                // A non-numeric suffix leaves the version unknown, so getProtocol will ask for it.
                m_version = 0;
            }
        }
    }

    /**
     * @return the protocol version the daemon gave, asking for it when the handshake had none
     */
    public int getProtocol() throws IOException
    {
        if (m_version > 0)
        {
            return m_version;
        }
        // m_version is 0 here, so below 11, and requestXML sends the old form <request
        // protocol="yes"/>.
        try (XMLParser in = XMLParser.create(new ByteArrayInputStream(requestXML(VALUE_PROTOCOL))))
        {
            String tag;
            while ((tag = in.nextTag()) != null)
            {
                if (VALUE_PROTOCOL.equals(tag))
                {
                    // A tag without the attribute gives 0, so the method can still return 0.
                    m_version = in.getIntegerAttribute("version", 0); //$NON-NLS-1$
                }
                in.skip();
            }
        }
        return m_version;
    }

    /**
     * Asks for one XML description: &lt;request type="..."/&gt; from protocol version 11, else
     * &lt;request NAME="yes"/&gt;.
     */
    public byte @NonNull [] requestXML(@NonNull String _type) throws IOException
    {
        // Example: type "events" at version 14 gives <request type="events"/>; at version 0 it
        // gives <request events="yes"/>.
        String request = m_version >= 11 ? "<request type=\"" + _type + "\"/>" : "<request " + _type + "=\"yes\"/>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + request + "\n").getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
        send(COMMAND_REQUEST_XML, body);
        Response response = readResponse();
        // An error frame with a body has already thrown inside readResponse. An empty error frame
        // arrives here as control -1 and is reported as an invalid code.
        if (response.control != RESPONSE_XML)
        {
            throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_INVALID_CONTROL_CODE, Integer.valueOf(response.control)));
        }
        return response.data;
    }

    @Override
    public @NonNull GatorCapturedRawXML getGatorCapturedRawXML() throws IOException
    {
        try (XMLParser in = XMLParser.create(new ByteArrayInputStream(requestXML(VALUE_CAPTURED))))
        {
            return GatorCapturedRawXML.read(in);
        }
    }

    @Override
    public byte @NonNull [] getEventsXML() throws IOException
    {
        return requestXML(VALUE_EVENTS);
    }

    @Override
    public byte @NonNull [] getCountersXML() throws IOException
    {
        return requestXML(VALUE_COUNTERS);
    }

    public byte @NonNull [] getConfigurationXML() throws IOException
    {
        return requestXML(VALUE_CONFIGURATION);
    }

    public byte @NonNull [] getDefaultsXML() throws IOException
    {
        return requestXML(VALUE_DEFAULTS);
    }

    @Override
    public boolean sendXML(byte @NonNull [] _data) throws IOException
    {
        // Delivers an XML document; the daemon answers ACK for accepted or NAK for rejected, and
        // any other code throws.
        send(COMMAND_DELIVER_XML, _data);
        Response response = readResponse();
        if (response.control == RESPONSE_ACK)
        {
            return true;
        }
        if (response.control == RESPONSE_NAK)
        {
            return false;
        }
        throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_INVALID_CONTROL_CODE, Integer.valueOf(response.control)));
    }

    @Override
    public void start() throws IOException
    {
        // No reply is read here; an ack that arrives later is skipped by readAPCData.
        send(COMMAND_APC_START, new byte[0]);
    }

    @Override
    public void stop() throws IOException
    {
        send(COMMAND_APC_STOP, new byte[0]);
    }

    @Override
    public void disconnect() throws IOException
    {
        try
        {
            // Close runs even if the disconnect frame cannot be written, so the socket never stays
            // open.
            send(COMMAND_DISCONNECT, new byte[0]);
        }
        finally
        {
            m_socket.close();
        }
    }

    /**
     * Tells the daemon to exit, and waits for its answer.
     */
    public void sendExitOk() throws IOException
    {
        send(COMMAND_EXIT_OK, new byte[0]);
        Response response = readResponse();
        if (response.control != RESPONSE_ACK)
        {
            throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_INVALID_CONTROL_CODE, Integer.valueOf(response.control)));
        }
    }

    @Override
    public void addLogDataCapturer(@NonNull Consumer<byte[]> _capturer)
    {
        m_logCapturers.add(_capturer);
    }

    @Override
    public byte @Nullable [] readAPCData() throws IOException
    {
        // Tracks whether a ping was sent since the last frame arrived; any frame resets it.
        boolean pinged = false;
        while (true)
        {
            try
            {
                Response response = readResponse();
                pinged = false;
                switch (response.control)
                {
                    case RESPONSE_APC_DATA:
                        return response.data;
                    case RESPONSE_ACK:
                        continue;
                    case RESPONSE_LOG:
                        // Each log block goes to every capturer in the order they were added,
                        // before reading continues.
                        for (Consumer<byte[]> capturer : m_logCapturers)
                        {
                            capturer.accept(response.data);
                        }
                        continue;
                    default:
                        throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_INVALID_CONTROL_CODE,
                                Integer.valueOf(response.control)));
                }
            }
            catch (SocketTimeoutException e)
            {
                // one silent period sends a ping; a second in a row fails
                if (pinged || !m_useReadTimeout)
                {
                    // Rethrown when pinging is off or the silence follows a ping. With the 5 s
                    // timeout, that means about 10 s with no frame at all.
                    throw e;
                }
                // The half-read frame state stays in the fields, so the next readResponse resumes
                // it instead of misreading the ping's reply.
                send(COMMAND_PING, new byte[0]);
                pinged = true;
            }
        }
    }

    /**
     * Synchronized so that a ping and a command from another thread cannot mix their header and
     * body bytes. Example: an empty body gives header {command, 0, 0, 0, 0}.
     */
    private synchronized void send(byte _command, byte @NonNull [] _body) throws IOException
    {
        byte[] header = new byte[5];
        header[0] = _command;
        BufferUtils.writeLEInt(header, 1, _body.length);
        m_out.write(header);
        m_out.write(_body);
        m_out.flush();
    }

    private @NonNull Response readResponse() throws IOException
    {
        // Loops because read may return fewer bytes than asked; a timeout here keeps m_headerRead,
        // so the header fill resumes later.
        while (m_headerRead < m_header.length)
        {
            int read = m_in.read(m_header, m_headerRead, m_header.length - m_headerRead);
            if (read < 0)
            {
                throw new EOFException();
            }
            m_headerRead += read;
        }
        // A non-null m_partial means an earlier call decoded this header and then timed out while
        // reading the body.
        Response response = m_partial;
        if (response == null)
        {
            response = new Response();
            response.control = m_header[0];
            // Little-endian decode. Example: bytes 10 00 00 00 give 16, and 00 00 00 01 give
            // 16777216, which is still allowed. A top byte of 0x80 or more gives a negative
            // length, which is rejected.
            int length = (m_header[1] & 0xff) | ((m_header[2] & 0xff) << 8) | ((m_header[3] & 0xff) << 16) | ((m_header[4] & 0xff) << 24);
            if (length > MAX_LENGTH || length < 0)
            {
                throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_INVALID_LENGTH, Integer.valueOf(response.control)));
            }
            response.data = new byte[length];
            m_partial = response;
            m_partialRead = 0;
        }
        int length = response.data.length;
        while (m_partialRead < length)
        {
            // Body bytes land at m_partialRead, so a read resumed after a timeout continues where
            // the last one stopped.
            int read = m_in.read(response.data, m_partialRead, length - m_partialRead);
            if (read < 0)
            {
                throw new IOException(MessageFormat.format(DocumentsMessages.GATOR_ERROR_READING_DATA, Integer.valueOf(length),
                        Integer.valueOf(m_partialRead)));
            }
            m_partialRead += read;
        }
        // Clearing all three fields makes the next call start on a fresh header.
        m_partial = null;
        m_partialRead = 0;
        m_headerRead = 0;
        if (response.control == RESPONSE_ERROR && length > 0)
        {
            throw new IOException(DocumentsMessages.GATOR_ERROR_FROM_TARGET + new String(response.data, StandardCharsets.UTF_8));
        }
        return response;
    }
}
