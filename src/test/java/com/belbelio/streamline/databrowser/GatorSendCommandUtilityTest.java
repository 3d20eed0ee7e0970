package com.belbelio.streamline.databrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * The probe of a port (the SSH device status, C2 and D2): a port that closes without answering, as an
 * SSH forward with nothing behind it does, has no daemon; a daemon answers its greeting.
 */
public class GatorSendCommandUtilityTest
{
    private static GatorSendCommandUtility.RunningGatordInfo probe(String _answer) throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            CompletableFuture<Void> peer = CompletableFuture.runAsync(() ->
            {
                try (Socket socket = server.accept())
                {
                    assertEquals("STREAMLINE", GatorSendCommandUtility.readLine(socket.getInputStream()));
                    socket.getOutputStream().write(_answer.getBytes(StandardCharsets.ISO_8859_1));
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            });
            GatorSendCommandUtility.RunningGatordInfo info = GatorSendCommandUtility.getRunningGatordInformation(server.getLocalPort());
            peer.get();
            return info;
        }
    }

    @Test
    public void closedWithoutAnswerIsNoDaemon() throws Exception
    {
        assertFalse(probe("").couldConnect());
    }

    @Test
    public void daemonAnswers() throws Exception
    {
        GatorSendCommandUtility.RunningGatordInfo info = probe("GATOR 900\n");
        assertTrue(info.couldConnect());
        assertEquals("900", info.version());
    }
}
