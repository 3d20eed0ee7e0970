/*
 * Sends discovery answers from a loopback UDP socket to port 30002, where the shared
 * UdpTargetBrowserService listens, and collects the targets reported to a registered client. Each
 * round sends a packet with the wrong magic and then a good answer, and waits up to 250 ms for a
 * result; 40 rounds allow about ten seconds. The client is removed in finally so the shared
 * service stops reporting to it.
 */
package com.belbelio.streamline.databrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Target discovery (D2): answers of 84 bytes sent to the service's port, "STR_ANS " first, the
 * name at 28, the port at 72 and the version at 76, little-endian.
 */
public class UdpTargetBrowserServiceTest
{
    /**
     * Exactly 8 magic bytes are copied, and the name by its length, with zeros left after it; port
     * and version go low byte first, so 8080 (0x1F90) becomes 0x90,0x1F,0,0 at offset 72.
     */
    private static byte[] answer(String _magic, String _name, int _port, int _version)
    {
        byte[] data = new byte[84];
        System.arraycopy(_magic.getBytes(StandardCharsets.US_ASCII), 0, data, 0, 8);
        System.arraycopy(_name.getBytes(StandardCharsets.US_ASCII), 0, data, 28, _name.length());
        for (int i = 0; i < 4; i++)
        {
            data[72 + i] = (byte) (_port >>> (8 * i));
            data[76 + i] = (byte) (_version >>> (8 * i));
        }
        return data;
    }

    @Test
    public void answersBecomeTargetsAndOtherPacketsAreIgnored() throws Exception
    {
        BlockingQueue<BrowseResult> found = new LinkedBlockingQueue<>();
        ITargetBrowserClient client = new ITargetBrowserClient()
        {
            @Override
            public void beginBrowse(ConnectionType _connectionType)
            {
            }

            @Override
            public void endBrowse(ConnectionType _connectionType)
            {
            }

            @Override
            public void foundNewDebugHardware(BrowseResult _newHardware)
            {
                // A blocking queue, because the service reports from its own thread while the test
                // polls.
                found.add(_newHardware);
            }

            @Override
            public void removeDebugHardware(BrowseResult _removeHardware)
            {
            }

            @Override
            public void debugHardwareSearchFailed(String _reason)
            {
            }
        };
        // get returns a shared instance, which is why the client is added here and removed at the
        // end.
        UdpTargetBrowserService service = UdpTargetBrowserService.get();
        service.addClient(client);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket target = new DatagramSocket(0, loopback))
        {
            // The service binds its port on its own thread; answer until it hears.
            BrowseResult result = null;
            for (int i = 0; i < 40 && result == null; i++)
            {
                // The STR_REQ packet must not produce a target; the drain at the end checks that
                // it never did.
                byte[] wrong = answer("STR_REQ ", "wrong", 1, 1);
                target.send(new DatagramPacket(wrong, wrong.length, loopback, 30002));
                // A name ending in .invalid never resolves, so it cannot match the sender.
                byte[] data = answer("STR_ANS ", "no-such-host.invalid", 8080, 970);
                target.send(new DatagramPacket(data, data.length, loopback, 30002));
                result = found.poll(250, TimeUnit.MILLISECONDS);
            }
            assertNotNull("no target found", result);
            assertEquals("no-such-host.invalid", result.getDetails());
            assertEquals("970", result.getVersion());
            // The address is the packet's sender, not anything in the answer.
            assertEquals("127.0.0.1", result.getIpAddress());
            // The name does not resolve to the sender, so the numeric address is used.
            assertEquals("127.0.0.1:8080", result.getTargetAddressString().toString());
            assertEquals(ConnectionType.STREAMLINE, result.getConnectionType());
            // Repeated rounds may yield more reports; after the pause every leftover must be this
            // same target.
            Thread.sleep(300);
            for (BrowseResult other = found.poll(); other != null; other = found.poll())
            {
                assertEquals("no-such-host.invalid", other.getDetails());
            }
        }
        finally
        {
            service.removeClient(client);
        }
    }
}
