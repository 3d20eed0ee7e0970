package com.belbelio.streamline.databrowser.browser;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.databrowser.GatorConnectionConstants;
import com.belbelio.streamline.databrowser.GatorSendCommandUtility;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbCommandIOException;
import com.belbelio.streamline.deviceconn.adb.utils.AdbRedirects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.eclipse.jdt.annotation.NonNull;

/** Setup {@code adb} port forwarding. */
public final class AdbPortForwarder {
    /** A pair of forwarded ports. */
    public final static class AdbPortPair {
        /** The TCP port. */
        public final int tcp;
        /** The UDS port. */
        public final int uds;

        public AdbPortPair(int tcp, int uds) {
            this.uds = uds;
            this.tcp = tcp;
        }
    }

    /** The port number used by the server in the target. */
    private static final int TCP_PORT_NO = 8080;

    /** The unix domain socket name used by the server in the target. */
    @NonNull
    private static final String UDS_SOCKET_NAME = "streamline-data";

    /** How long a port probe waits for the peer to answer, in milliseconds. */
    private static final int PROBE_READ_TIMEOUT_MS = 1000;

    /**
     * Check if a port number is available.
     *
     * @param port The port to query.
     * @return {@code true} it it is available.
     */
    @SuppressFBWarnings(value = "UNENCRYPTED_SOCKET")
    private static boolean available(int port) {
        // Probes are serialized with any other code that holds
        // GatorConnectionConstants.SETUP_LOCK.
        synchronized (GatorConnectionConstants.SETUP_LOCK) {
            // Any listener that accepts a loopback connection on this port counts as occupied.
            // Only an IOException, at any step, counts as free. A read that times out gives no line.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                    OutputStream dataStream = socket.getOutputStream();
                    LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(socket.getInputStream())
            ) {
                socket.setSoTimeout(PROBE_READ_TIMEOUT_MS);
                // The line is written with the platform default charset.
                dataStream.write("STREAMLINE\n".getBytes());

                /* Shutdown the connection */
                final String receivedData = GatorSendCommandUtility.readLine(inputStream);
                // Each request is 5 bytes. Only the leading byte is set and the rest stay zero.
                final byte[] request = new byte[5];
                if (receivedData != null) {
                    // The request with leading byte 5 is sent only when the peer answered the
                    // first line.
                    request[0] = 5;
                    dataStream.write(request);
                }
                // The request with leading byte 4 is always sent before closing.
                request[0] = 4;
                dataStream.write(request);

                // Completing the exchange without an IOException means the port is taken.
                return false;
            }
            catch (IOException ignored) {
                // Not able to communicate with our server, assume port is available
            }
            return true;
        }
    }

    /** The runner for adb commands. */
    @NonNull
    private final IAdbProcessRunner commandRunner;

    /** Map device serial num to forwarded ports for TCP. */
    private final @NonNull TObjectIntMap<String> mForwardedPortsTcp = new TObjectIntHashMap<>(10, 0.5f, 0);

    /** Map device serial num to forwarded ports for UDS. */
    private final @NonNull TObjectIntMap<String> mForwardedPortsUds = new TObjectIntHashMap<>(10, 0.5f, 0);

    /** Next port that we will attempt to use for a port forward. */
    private int mNextPort = TCP_PORT_NO + 4;

    /**
     * Prepare an {@link AdbPortForwarder} class that will track all of the active ADB port forwarding information.
     *
     * @param commandRunner The process runner to query.
     * @throws IOException Error reading existing mappings.
     */
    public AdbPortForwarder(@NonNull IAdbProcessRunner commandRunner) throws IOException {
        // Existing adb forwards are adopted so that a new instance reuses local ports already
        // pointing at the target server.
        this.commandRunner = commandRunner;
        for (final AdbRedirects.AdbRedirect redirects : AdbRedirects.enumerateForwards(commandRunner)) {
            // Only forwards with a local TCP end are recorded. If a serial has several matching
            // forwards, the last one enumerated wins.
            if (redirects.getLocalType() == AdbRedirects.AdbRedirectType.TCP) {
                if (redirects.getRemoteType() == AdbRedirects.AdbRedirectType.TCP && redirects.getRemoteValue()
                        .asInt() == TCP_PORT_NO) {
                    // These are forwards to remote TCP port TCP_PORT_NO.
                    this.mForwardedPortsTcp.put(redirects.getSerialNumber(), redirects.getLocalValue().asInt());
                }
                else if (redirects.getRemoteType() == AdbRedirects.AdbRedirectType.LOCALABSTRACT && UDS_SOCKET_NAME
                        .contentEquals(redirects.getRemoteValue().asString())) {
                    // These are forwards to the abstract socket named UDS_SOCKET_NAME.
                    this.mForwardedPortsUds.put(redirects.getSerialNumber(), redirects.getLocalValue().asInt());
                }
            }
        }
    }

    /**
     * Set up port forwarding for Android over TCP and UDS.
     *
     * @param device The ADB device to target.
     * @return The destination port list for Android.
     * @throws IOException Error setting up the port forwarding.
     */
    public @NonNull AdbPortPair getAdbDevicePorts(final @NonNull String device) throws IOException {
        // TCP is set up before UDS. Both take ports from getNextPort, so they differ, and either
        // one may be 0 if its forward failed.
        final int tcp = this.getAdbDevicePortTcp(device);
        final int uds = this.getAdbDevicePortUds(device);
        return new AdbPortPair(tcp, uds);
    }

    /**
     * Set up port forwarding for Android over TCP.
     *
     * @param device The ADB device to target.
     * @return The destination port to use when targeting ADB.
     * @throws IOException Error setting up the port forwarding.
     */
    private int getAdbDevicePortTcp(final @NonNull String device) throws IOException {
        // Query our internal map to see if we have forwarded a port for this device
        int result = this.mForwardedPortsTcp.get(device);
        // Both maps use 0 as their no-entry value, so 0 means no recorded forward for this device.
        if (result == this.mForwardedPortsTcp.getNoEntryValue()) {
            // The chosen port is consumed even if the forward below fails.
            result = this.getNextPort();
            try {
                AdbRedirects.forward(this.commandRunner, device, result, TCP_PORT_NO);
            }
            catch (AdbCommandIOException e) {
                StdLog.error(StreamlinePlugin.getInstance(), "Failed to setup " + TCP_PORT_NO + " port forward", e);
                // Nothing is recorded on failure, so the next call tries again with a fresh port.
                // Any other IOException propagates.
                return 0;
            }
            // The port is stored only after adb accepted the forward.
            this.mForwardedPortsTcp.put(device, result);
        }

        return result;
    }

    /**
     * Set up port forwarding for Android over UDS.
     *
     * @param device The ADB device to target.
     * @return The destination port to use when targeting ADB.
     * @throws IOException Error setting up the port forwarding.
     */
    private int getAdbDevicePortUds(final @NonNull String device) throws IOException {
        // Query our internal map to see if we have forwarded a port for this device
        int result = this.mForwardedPortsUds.get(device);
        // Both maps use 0 as their no-entry value, so 0 means no recorded forward for this device.
        if (result == this.mForwardedPortsUds.getNoEntryValue()) {
            result = this.getNextPort();
            try {
                AdbRedirects.forward(this.commandRunner, device, result, UDS_SOCKET_NAME);
            }
            catch (AdbCommandIOException e) {
                StdLog.error(StreamlinePlugin.getInstance(), "Failed to setup UDS port forward", e);
                // Nothing is recorded on failure, so the next call tries again with a fresh port.
                return 0;
            }
            this.mForwardedPortsUds.put(device, result);
        }

        return result;
    }

    /**
     * Get the next port that we can use for ADB port forwarding.
     *
     * @return The next port to use.
     */
    private int getNextPort() {
        // mNextPort starts at TCP_PORT_NO + 4 (8084) and only grows. Ports are never handed out
        // twice by one instance.
        while (!available(this.mNextPort)) {
            this.mNextPort++;
        }
        // Post-increment: if 8084 is busy and 8085 is free, this returns 8085 and leaves mNextPort
        // at 8086.
        return this.mNextPort++;
    }
}
