/*
 * Discovers debug hardware on the local network over UDP and reports it to registered clients. A
 * singleton starts two threads. A listener thread binds a socket and repeatedly runs
 * readResponses. A pinger broadcasts a request through that socket roughly once a second while any
 * client is registered. Each valid response becomes a BrowseResult built off the receive loop,
 * stamped with System.nanoTime() and announced to clients, and the pinger drops results not seen
 * for two seconds. Clients, timestamps and the pinger's wait share one lock; the listener uses its
 * own lock only for its retry pause.
 */
package com.belbelio.streamline.databrowser.browser;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.eclipse.toolkit.utility.io.BufferUtils;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.utils.function.IThrowingConsumer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class UdpTargetBrowserService {

    /**
     * Owns the shared socket and a thread started in the constructor. The thread binds the socket,
     * then hands it to the scanner function again and again until interrupt() is called or that
     * function throws.
     */
    public static final class SocketListenerThread {
        /**
         * Binds to the wildcard address on REQ_PORT and enables reuse and broadcast, returning
         * null on failure so the caller retries. The didSucceed flag closes the bound socket if
         * either option setter throws, so a half-configured socket is not left open.
         */
        private static @Nullable DatagramSocket tryCreateSocket() {
            try {
                DatagramSocket result =
                        new DatagramSocket(REQ_PORT, InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 }));
                boolean didSucceed = false;
                try {
                    result.setReuseAddress(true);
                    result.setBroadcast(true);
                    didSucceed = true;
                    return result;
                } finally {
                    if (!didSucceed) {
                        result.close();
                    }
                }
            } catch (SocketException | UnknownHostException e) {
                // Thrown e.g. if the port is already occupied.
                return null;
            }
        }

        private final @NonNull Object lock = new Object();
        /**
         * Cleared by interrupt() or by an InterruptedException. Both loops in run() test it, and
         * it decides whether an IOException from the scanner gets logged.
         */
        private final @NonNull AtomicBoolean enabled = new AtomicBoolean(true);
        private final @NonNull Thread thread;
        /**
         * Null until run() binds a socket, and null again after cleanupSocket(). ping() reads it
         * without a lock, so it may see null and send nothing.
         */
        private final @NonNull AtomicReference<DatagramSocket> socket = new AtomicReference<>();
        private final @NonNull IThrowingConsumer<@NonNull DatagramSocket, IOException> scannerLoopFunction;

        public SocketListenerThread(@NonNull IThrowingConsumer<@NonNull DatagramSocket, IOException> scannerLoopFunction) {
            this.scannerLoopFunction = scannerLoopFunction;
            this.thread = new Thread(this::run, UdpTargetBrowserService.class.getSimpleName() + " Scanner");
            this.thread.start();
        }

        /**
         * The flag is cleared before the socket is closed because closing makes a blocked receive
         * throw an IOException, and run() checks the flag to treat that as a normal stop rather
         * than logging it.
         */
        public void interrupt() {
            enabled.set(false);
            cleanupSocket();
            // Unblock run() if it waits for the timeout to be expired
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Sends one request datagram to each current broadcast address on ANS_PORT. If one send
         * fails, the rest of this round is skipped, and nothing is sent while no socket is bound.
         */
        public void ping() {
            DatagramSocket socket = this.socket.get();
            if (socket != null) {
                try {
                    for (InetAddress broadcastAddress : getBroadcastAddresses()) {
                        socket.send(new DatagramPacket(DST_REQ, DST_REQ.length, broadcastAddress, ANS_PORT));
                    }
                } catch (IOException e) {
                    // Ignore, the next ping will try again
                }
            }
        }

        private void cleanupSocket() {
            // getAndSet ensures the socket is closed once even when interrupt() and the end of
            // run() both clean up.
            DatagramSocket socket = this.socket.getAndSet(null);
            if (socket != null) {
                socket.close();
            }
        }

        private void run() {
            try {
                DatagramSocket socket = null;
                // Retries binding once a second until it succeeds or the thread is disabled; the
                // wait on lock ends early when interrupt() notifies it.
                while (enabled.get() && socket == null) {
                    socket = this.socket.get();
                    if (socket == null) {
                        socket = tryCreateSocket();
                        if (socket != null) {
                            this.socket.set(socket);
                        } else {
                            synchronized (lock) {
                                lock.wait(1000L);
                            }
                        }
                    }
                }
                // Each scanner call handles one datagram, so this loop keeps receiving until
                // disabled. An IOException ends the thread and is logged only if interrupt() did
                // not cause it by closing the socket.
                while (enabled.get()) {
                    if (socket == null) {
                        return;
                    } else {
                        try {
                            scannerLoopFunction.accept(socket);
                        } catch (IOException e) {
                            if (enabled.get()) {
                                CommonPlugin.error(e);
                            }
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                enabled.set(false);
            } finally {
                // Runs on every exit path, so the port is released however the thread ends.
                cleanupSocket();
            }
        }
    }

    /**
     * Request payload sent unchanged by every ping(); the answers to it are parsed in
     * readResponses.
     */
    private static final byte[] DST_REQ = new byte[] { 'D', 'S', 'T', '_', 'R', 'E', 'Q', ' ', 0, 0, 0, 100 };
    private static final int PING_TIMEOUT_IN_SECONDS = 1;
    private static int REQ_PORT = 30002;
    private static int ANS_PORT = 30003;

    /**
     * Built during class initialisation, so both worker threads start the first time the class is
     * initialised.
     */
    private static final @NonNull UdpTargetBrowserService INSTANCE = new UdpTargetBrowserService();

    public static @NonNull UdpTargetBrowserService get() {
        return INSTANCE;
    }

    private static @NonNull Set<@NonNull InetAddress> getBroadcastAddresses() {
        Set<@NonNull InetAddress> result = new HashSet<>();
        try {
            InetAddress multicastAddr = InetAddress.getByAddress(new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255 });
            if (multicastAddr != null) {
                result.add(multicastAddr);
            }
        } catch (UnknownHostException e) {
            // Ignore
        }
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while ((networkInterfaces != null) && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                    if (interfaceAddresses == null) {
                        continue;
                    }
                    for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                        InetAddress broadcastAddress = interfaceAddress.getBroadcast();
                        if (broadcastAddress != null) {
                            result.add(broadcastAddress);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Guarded by lock, as is lastSeenNsByResult; client callbacks run while that lock is held.
     */
    private final @NonNull List<@NonNull ITargetBrowserClient> clients = new ArrayList<>();
    /**
     * Known results mapped to the System.nanoTime() of their last response; runPing removes
     * entries two or more seconds old.
     */
    private final @NonNull Map<@NonNull BrowseResult, @NonNull Long> lastSeenNsByResult = new HashMap<>();
    private final @NonNull Object lock = new Object();
    /**
     * Field initialisers run in declaration order, so lock and the collections above exist before
     * this line starts the listener thread, whose responses lead into addEntry.
     */
    private final @NonNull SocketListenerThread socketListenerThread = new SocketListenerThread(this::readResponses);
    private final @NonNull Thread pingThread;

    private UdpTargetBrowserService() {
        this.pingThread = new Thread(this::runPing, UdpTargetBrowserService.class.getSimpleName() + " Pinger");
        this.pingThread.start();
    }

    /**
     * Replays every currently known result to the new client, then notifies lock so runPing wakes
     * if it was waiting for its first client.
     */
    public void addClient(@NonNull ITargetBrowserClient client) {
        synchronized (lock) {
            this.clients.add(client);
            for (BrowseResult entry : lastSeenNsByResult.keySet()) {
                client.foundNewDebugHardware(entry);
            }
            lock.notify();
        }
    }

    /**
     * Interrupting the listener closes its socket and ends its receive loop; interrupting the
     * pinger breaks its wait or sleep and ends runPing. Nothing here starts either thread again.
     */
    public void close() {
        this.socketListenerThread.interrupt();
        this.pingThread.interrupt();
    }

    public void removeClient(@NonNull ITargetBrowserClient client) {
        synchronized (lock) {
            clients.remove(client);
        }
    }

    private void addEntry(@NonNull BrowseResult entry) {
        synchronized (lock) {
            // A result equal to a known one gets a fresh timestamp, and clients are told about it
            // again on every response.
            lastSeenNsByResult.put(entry, System.nanoTime());
            for (ITargetBrowserClient client : clients) {
                client.foundNewDebugHardware(entry);
            }
        }
    }

    /**
     * Reads the display name from offset 28 up to the first NUL or the end of the buffer, casting
     * each byte to a char. The address lookup runs inside the Runnable given to
     * Task.callOnAnotherThread, not inline in readResponses.
     */
    private void createOne(int port, @NonNull String version, byte @NonNull [] data, @NonNull InetAddress packetAddress) {
        StringBuilder connectionBuilder = new StringBuilder();
        for (int i = 28; i < data.length && data[i] != '\0'; i++) {
            connectionBuilder.append((char) (data[i]));
        }
        String displayName = connectionBuilder.toString();
        Task.callOnAnotherThread(new Runnable() {

            @Override
            public void run() {
                String ipAddr = packetAddress.getHostAddress();
                String targetAddress = ipAddr;
                try {
                    // The display name becomes the target address only when it resolves to the
                    // exact address the packet came from.
                    InetAddress hostnameAddress = InetAddress.getByName(displayName);
                    if (hostnameAddress.equals(packetAddress)) {
                        targetAddress = displayName;
                    }
                } catch (UnknownHostException e) {
                    // Ignore, we'll just use the IP address
                }
                TargetAddressString connection;
                if (port > 0) {
                    connection = new TargetAddressString(targetAddress + ":" + port);
                } else {
                    connection = new TargetAddressString(targetAddress);
                }
                BrowseResult result = new BrowseResult(connection, displayName, version, ipAddr, null, null, true,
                        ConnectionType.STREAMLINE);
                addEntry(result);
            }
        });
    }

    private void readResponses(@NonNull DatagramSocket socket) throws IOException {
        // Blocks for one datagram in a fresh 84-byte buffer. Longer packets are cut to 84 bytes,
        // and shorter ones leave a zero tail, which also ends the name scan in createOne.
        byte[] data = new byte[84];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        socket.receive(packet);
        if (packet.getAddress().isAnyLocalAddress()) {
            // Ignore packets from the wildcard address
            return;
        }
        // Only packets whose first eight bytes match the expected answer header are used; any
        // other packet is dropped silently.
        if ((data[3] == '_') && (data[4] == 'A') && (data[5] == 'N') && (data[6] == 'S') && (data[7] == ' ')) {
            if ((data[0] == 'S') && (data[1] == 'T') && (data[2] == 'R')) {
                try {
                    // Port and version are little-endian ints at offsets 72 and 76; a read error
                    // drops the packet.
                    int port = BufferUtils.readLEInt(data, 72);
                    @NonNull
                    String version = Integer.toString(BufferUtils.readLEInt(data, 76));
                    createOne(port, version, data, packet.getAddress());
                } catch (IOException e) {
                    // Ignore entries with bad data
                }
            }
        }
    }

    /**
     * Each round waits while there are no clients, calls beginBrowse on every client, broadcasts a
     * request, drops stale results, then calls endBrowse in a finally so each begin is matched
     * even if a step throws. It then sleeps one second outside the lock so addEntry and client
     * changes can go ahead.
     */
    private void runPing() {
        try {
            while (true) {
                synchronized (lock) {
                    if (this.clients.isEmpty()) {
                        lock.wait();
                    }
                }
                try {
                    synchronized (lock) {
                        for (ITargetBrowserClient client : this.clients) {
                            client.beginBrowse(ConnectionType.STREAMLINE);
                        }
                    }
                    socketListenerThread.ping();
                    // Two seconds in nanoseconds: 2 * 1000000000 = 2000000000.
                    final long limitNs = Math.max(2, 2) * 1000000000L;
                    final long now = System.nanoTime();
                    synchronized (lock) {
                        Iterator<Map.Entry<BrowseResult, Long>> it = lastSeenNsByResult.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<BrowseResult, Long> entry = it.next();
                            // Subtracting nanoTime values stays correct across counter wrap.
                            // Example: last seen at 5.0 s and now 7.1 s gives 2.1 s, so the result
                            // is removed and every client is told.
                            final long delta = now - entry.getValue().longValue();
                            if (delta >= limitNs) {
                                BrowseResult browseResult = entry.getKey();
                                for (ITargetBrowserClient client : this.clients) {
                                    client.removeDebugHardware(browseResult);
                                }
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException while walking the map.
                                it.remove();
                            }
                        }
                    }
                } finally {
                    synchronized (lock) {
                        for (ITargetBrowserClient client : this.clients) {
                            client.endBrowse(ConnectionType.STREAMLINE);
                        }
                    }
                }
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            // Stop gracefully
        }
    }
}
