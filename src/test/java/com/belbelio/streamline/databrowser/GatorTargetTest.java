/*
 * Each test starts a loopback server whose peer runs on another thread. The peer checks the
 * client's handshake, answers with a chosen magic line and then follows a script of frames, while
 * the test builds GatorTarget on the client socket and drives it. A frame is one type byte, a
 * four-byte little-endian length and the body. After the script the peer blocks on one more read,
 * so it holds the socket open until the client closes it. Awaiting the peer's future lets its
 * assertion failures fail the test.
 */
package com.belbelio.streamline.databrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The target daemon's protocol (C2, C3, D3, D4) as the client that capture uses speaks it against
 * a scripted peer: the handshake, then frames of one type byte, a little-endian length and the body.
 */
public class GatorTargetTest
{
    /**
     * Runs on the peer's thread; anything it throws is wrapped and completes the peer's future
     * exceptionally.
     */
    private interface Script
    {
        void run(DataInputStream _in, OutputStream _out) throws Exception;
    }

    private ServerSocket m_server;
    private Socket m_client;

    @Before
    public void listen() throws IOException
    {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        m_server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void close() throws IOException
    {
        if (m_client != null)
        {
            m_client.close();
        }
        m_server.close();
    }

    /** Runs the peer: checks the client's handshake, answers with _magic, then runs _script. */
    private CompletableFuture<Void> peer(String _magic, Script _script) throws IOException
    {
        CompletableFuture<Void> done = CompletableFuture.runAsync(() ->
        {
            try (Socket socket = m_server.accept())
            {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // readFully blocks until the whole expected handshake has arrived, however it is
                // split into packets.
                byte[] hello = new byte["VERSION 14\nSTREAMLINE\n".length()];
                in.readFully(hello);
                assertEquals("VERSION 14\nSTREAMLINE\n", new String(hello, StandardCharsets.US_ASCII));
                socket.getOutputStream().write(_magic.getBytes(StandardCharsets.US_ASCII));
                _script.run(in, socket.getOutputStream());
                // Keeps the connection open until the client closes it or sends more, so the
                // client never sees end of stream early.
                socket.getInputStream().read();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // The connection may come before accept runs; the backlog queues it until then.
        m_client = new Socket(InetAddress.getLoopbackAddress(), m_server.getLocalPort());
        return done;
    }

    private static String readFrame(DataInputStream _in, int _type) throws IOException
    {
        assertEquals(_type, _in.readByte());
        // readInt is big-endian, so the bytes are reversed: 3,0,0,0 reads as 0x03000000 and
        // becomes 3.
        byte[] body = new byte[Integer.reverseBytes(_in.readInt())];
        _in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void writeFrame(OutputStream _out, int _type, String _body) throws IOException
    {
        byte[] body = _body.getBytes(StandardCharsets.UTF_8);
        int length = body.length;
        // Length goes low byte first; "<events/>" gives 9,0,0,0.
        _out.write(new byte[] { (byte) _type, (byte) length, (byte) (length >>> 8), (byte) (length >>> 16), (byte) (length >>> 24) });
        _out.write(body);
        _out.flush();
    }

    @Test
    public void versionFromTheHandshakeThenXmlAndCaptureFrames() throws Exception
    {
        // The protocol version, 900, comes from the magic line; the tests use "Gator" and "gator"
        // and both are accepted.
        CompletableFuture<Void> done = peer("Gator 900\n", (_in, _out) ->
        {
            // getEventsXML sends a type-0 request frame, and the type-1 reply carries the XML.
            assertTrue(readFrame(_in, 0).contains("<request type=\"events\""));
            writeFrame(_out, 1, "<events/>");
            assertEquals("<x/>", readFrame(_in, 1));
            // An empty type-5 answer to the type-1 frame from sendXML, for which sendXML returns
            // false.
            writeFrame(_out, 5, "");
            // start sends an empty type-2 frame.
            assertEquals("", readFrame(_in, 2));
            writeFrame(_out, 4, "");
            writeFrame(_out, 3, "abc");
            writeFrame(_out, 3, "");
        });
        GatorTarget target = new GatorTarget(m_client, true);
        assertEquals(900, target.getProtocol());
        assertEquals("<events/>", new String(target.getEventsXML(), StandardCharsets.UTF_8));
        assertFalse(target.sendXML("<x/>".getBytes(StandardCharsets.UTF_8)));
        target.start();
        // ACKs are skipped; an empty data frame ends the capture.
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), target.readAPCData());
        assertEquals(0, target.readAPCData().length);
        target.disconnect();
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aFrameCutByAReadTimeoutGoesOnAfterThePing() throws Exception
    {
        CompletableFuture<Void> done = peer("gator 900\n", (_in, _out) ->
        {
            // A type-3 frame of length 6; only the header and "abc" go out first.
            byte[] frame = { 3, 6, 0, 0, 0, 'a', 'b', 'c', 'd', 'e', 'f' };
            _out.write(frame, 0, 8);
            _out.flush();
            // Waiting for a read timeout, the client sends an empty type-5 frame, and only then
            // does the peer send the rest of the body.
            assertEquals("", readFrame(_in, 5));
            _out.write(frame, 8, 3);
            _out.flush();
        });
        GatorTarget target = new GatorTarget(m_client, true);
        // Set after construction, so the handshake is not cut short by it.
        m_client.setSoTimeout(200);
        // The body arrives whole, joined across the timeout.
        assertArrayEquals("abcdef".getBytes(StandardCharsets.UTF_8), target.readAPCData());
        m_client.close();
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void handshakeWithoutVersionAsksForTheProtocolInTheOldForm() throws Exception
    {
        CompletableFuture<Void> done = peer("gator\n", (_in, _out) ->
        {
            // With no version in the magic line the client requests the protocol and reads the
            // version from the XML reply.
            assertTrue(readFrame(_in, 0).contains("<request protocol=\"yes\""));
            writeFrame(_out, 1, "<?xml version=\"1.0\"?><protocol version=\"900\"/>");
        });
        assertEquals(900, new GatorTarget(m_client, true).getProtocol());
        m_client.close();
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void anotherPeerIsRefused() throws Exception
    {
        // The peer is not awaited, since the constructor throws before any frame.
        peer("caiman 900\n", (_in, _out) -> {});
        try
        {
            new GatorTarget(m_client, true);
            fail("handshake accepted");
        }
        catch (IOException e)
        {
            // The message quotes the magic line without its newline.
            assertEquals(MessageFormat.format(DocumentsMessages.GATOR_ERROR_MAGIC_SEQUENCE, "caiman 900"), e.getMessage());
        }
    }

    @Test
    public void errorFramesCarryTheTargetsMessage() throws Exception
    {
        peer("gator 900\n", (_in, _out) ->
        {
            readFrame(_in, 0);
            // The body of a 0xFF frame is appended to GATOR_ERROR_FROM_TARGET in the IOException's
            // message.
            writeFrame(_out, 0xFF, "no counters");
        });
        GatorTarget target = new GatorTarget(m_client, true);
        try
        {
            target.requestXML(GatorTarget.VALUE_COUNTERS);
            fail();
        }
        catch (IOException e)
        {
            assertEquals(DocumentsMessages.GATOR_ERROR_FROM_TARGET + "no counters", e.getMessage());
        }
    }
}
