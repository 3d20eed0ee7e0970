/*
 * Finds the devices adb lists and works out, for each, whether gatord answers and how it was
 * started. startBrowsing launches a daemon thread that runs browseRound every interval; it repeats
 * only when browsing continuously and not stopped, and it skips rounds while paused. Each round
 * enumerates the devices and describes each one with adb shell commands. It then compares the
 * serials with the previous round's map, under m_lock, to report removals, and reports every
 * current device to the clients. browseOne applies the same description to a single given address.
 */
package com.belbelio.streamline.databrowser.browser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.belbelio.streamline.common.xml.gatorConfig.GatorCurrentConfig;
import com.belbelio.streamline.databrowser.GatorSendCommandUtility;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.deviceconn.IBasicInteractiveShell.InteractiveCommandResult;
import com.belbelio.streamline.deviceconn.adb.AdbCommandRunner;
import com.belbelio.streamline.deviceconn.adb.IAdbProcessRunner;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDevice;
import com.belbelio.streamline.deviceconn.adb.utils.AdbDeviceEnumeration;

/**
 * Finds the Android devices adb lists and whether gatord runs on each (through an adb forward).
 */
public final class AdbTargetBrowser implements ITargetBrowser
{
    /**
     * The ps scan looks for this option; the word that follows it is taken as the package gatord
     * waits for.
     */
    private static final @NonNull String ANDROID_PACKAGE_OPTION = "--android-pkg"; //$NON-NLS-1$

    private final @NonNull IAdbProcessRunner m_adb;
    /**
     * Optional; when set, it hears each IOException that ends a round, in addition to the clients
     * being told of the failure.
     */
    private final @Nullable Consumer<@NonNull Exception> m_exceptionConsumer;
    /**
     * Used only when browseRound makes addresses; browseOne keeps the address it is given.
     */
    private final boolean m_preferTcp;
    private final @NonNull List<ITargetBrowserClient> m_clients = new CopyOnWriteArrayList<>();
    /**
     * Keyed by serial number: the previous round's results, used to find devices that have gone.
     */
    private final @NonNull Map<@NonNull String, @NonNull BrowseResult> m_known = new HashMap<>();
    private final @NonNull Object m_lock = new Object();
    /**
     * Read and written only in the synchronized startBrowsing and stopBrowsing.
     */
    private @Nullable Thread m_thread;
    /**
     * Both flags are volatile because the browse thread reads them while other threads set them.
     */
    private volatile boolean m_paused;
    private volatile boolean m_stop;

    public AdbTargetBrowser(@NonNull IAdbProcessRunner _adb)
    {
        this(_adb, null);
    }

    public AdbTargetBrowser(@NonNull IAdbProcessRunner _adb, @Nullable Consumer<@NonNull Exception> _exceptionConsumer)
    {
        this(_adb, _exceptionConsumer, false);
    }

    /**
     * @param _preferTcp true to give the devices adb+tcp: addresses, else adb: (the daemon's unix socket)
     */
    public AdbTargetBrowser(@NonNull IAdbProcessRunner _adb, @Nullable Consumer<@NonNull Exception> _exceptionConsumer, boolean _preferTcp)
    {
        m_adb = _adb;
        m_exceptionConsumer = _exceptionConsumer;
        m_preferTcp = _preferTcp;
    }

    /**
     * Looks at one device.
     *
     * @return what was found, or null when adb does not list the device
     */
    public @Nullable BrowseResult browseOne(@NonNull TargetAddressString _address) throws IOException
    {
        String serial = _address.getAndroidSerialNumber();
        // Enumerates every device on each call and matches the serial exactly; the first match
        // wins.
        for (AdbDevice device : AdbDeviceEnumeration.enumerate(m_adb))
        {
            if (device.getSerialNo().equals(serial))
            {
                return describe(device, _address);
            }
        }
        return null;
    }

    private @NonNull BrowseResult describe(@NonNull AdbDevice _device, @NonNull TargetAddressString _address) throws IOException
    {
        // A device that is not AVAILABLE gets no shell commands: adb's details, an empty version,
        // no config and not running.
        if (_device.getState() != AdbDevice.AdbDeviceState.AVAILABLE)
        {
            return new BrowseResult(_address, _device.getDetails(), "", null, _device.getState(), null, false, ConnectionType.ADB); //$NON-NLS-1$
        }
        AdbCommandRunner runner = new AdbCommandRunner(m_adb, _device.getSerialNo());
        // the daemon answers on the forwarded port when it runs
        GatorSendCommandUtility.RunningGatordInfo info;
        // A failure to resolve the forwarded port or to query the daemon counts as "not running"
        // rather than failing the whole round.
        try
        {
            int port = GatorSendCommandUtility.resolve(_address, m_adb).port();
            info = GatorSendCommandUtility.getRunningGatordInformation(port);
        }
        catch (IOException e)
        {
            info = new GatorSendCommandUtility.RunningGatordInfo(false, null);
        }
        String version = info.version();
        // Running is taken from a non-null version, not from the info's boolean.
        boolean running = version != null;
        GatorCurrentConfig currentConfig = running ? findCurrentConfig(runner) : null;
        // The model falls back to adb's details when getprop fails or prints nothing.
        String model = firstLine(runner.runCommandAndGetOutput("getprop", "ro.product.model")); //$NON-NLS-1$ //$NON-NLS-2$
        BrowseResult result = new BrowseResult(_address, model.isEmpty() ? _device.getDetails() : model, version != null ? version : "", //$NON-NLS-1$
                null, _device.getState(), currentConfig, running, ConnectionType.ADB);
        String egl = firstLine(runner.runCommandAndGetOutput("getprop", "ro.hardware.egl")); //$NON-NLS-1$ //$NON-NLS-2$
        // An empty or failed result gives "", so no Mali GPU; otherwise, for example, "mali" gives
        // true.
        result.setMaliGpuDetected(egl.toLowerCase().contains("mali")); //$NON-NLS-1$
        return result;
    }

    private static @NonNull String firstLine(@NonNull InteractiveCommandResult _result)
    {
        // Takes the first output line, trimmed, or "" when the command failed or printed nothing.
        return _result.status.isSuccessful() && !_result.output.isEmpty() ? _result.output.get(0).trim() : ""; //$NON-NLS-1$
    }

    /**
     * Reads how the running gatord was started: the user it runs as and the package it waits for.
     */
    private static @Nullable GatorCurrentConfig findCurrentConfig(@NonNull AdbCommandRunner _runner) throws IOException
    {
        // Asks ps for one line per process, with the UID followed by the full command line.
        InteractiveCommandResult ps = _runner.runCommandAndGetOutput("ps", "-A", "-o", "UID,ARGS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if (!ps.status.isSuccessful())
        {
            return null;
        }
        for (String line : ps.output)
        {
            // For example, "2000 /data/local/tmp/gatord --android-pkg com.example.app" splits into
            // four words. words[1] ends with gatord, and the option at index 2 gives waitFor =
            // words[3]. A header line such as "UID ARGS" is skipped.
            String[] words = line.trim().split("\\s+"); //$NON-NLS-1$
            if (words.length < 2 || !words[1].endsWith("gatord")) //$NON-NLS-1$
            {
                continue;
            }
            String waitFor = null;
            // The bound i + 1 < length ignores the option when it is the last word; a later
            // occurrence overwrites an earlier one.
            for (int i = 2; i + 1 < words.length; i++)
            {
                if (words[i].equals(ANDROID_PACKAGE_OPTION))
                {
                    waitFor = words[i + 1];
                }
            }
            try
            {
                // Only the first gatord line is used; a UID that is not numeric gives null rather
                // than trying later lines.
                return new GatorCurrentConfig(Integer.parseInt(words[0]), waitFor);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * One round: lists the devices and tells the clients what came and went.
     */
    private void browseRound()
    {
        // Begin is sent before any adb work and end is sent in finally, so each beginBrowse is
        // paired with an endBrowse even when the round fails.
        for (ITargetBrowserClient client : m_clients)
        {
            client.beginBrowse(ConnectionType.ADB);
        }
        try
        {
            Map<@NonNull String, @NonNull BrowseResult> found = new HashMap<>();
            for (AdbDevice device : AdbDeviceEnumeration.enumerate(m_adb))
            {
                TargetAddressString address = TargetAddressString.makeAndroid(device.getSerialNo(), m_preferTcp);
                // An IOException from describe abandons the round: no removals or finds are
                // reported, and m_known stays as it was.
                found.put(device.getSerialNo(), describe(device, address));
            }
            synchronized (m_lock)
            {
                // Removal is reported only for serials absent this round; the map is then replaced
                // as a whole.
                for (Map.Entry<@NonNull String, @NonNull BrowseResult> entry : m_known.entrySet())
                {
                    if (!found.containsKey(entry.getKey()))
                    {
                        for (ITargetBrowserClient client : m_clients)
                        {
                            client.removeDebugHardware(entry.getValue());
                        }
                    }
                }
                m_known.clear();
                m_known.putAll(found);
            }
            // Every found device is reported on every round, including ones reported before, and
            // this happens outside the lock.
            for (BrowseResult result : found.values())
            {
                for (ITargetBrowserClient client : m_clients)
                {
                    client.foundNewDebugHardware(result);
                }
            }
        }
        catch (IOException e)
        {
            Consumer<@NonNull Exception> consumer = m_exceptionConsumer;
            if (consumer != null)
            {
                consumer.accept(e);
            }
            for (ITargetBrowserClient client : m_clients)
            {
                // String.valueOf turns a null message into "null", keeping the reason non-null.
                client.debugHardwareSearchFailed(String.valueOf(e.getMessage()));
            }
        }
        finally
        {
            for (ITargetBrowserClient client : m_clients)
            {
                client.endBrowse(ConnectionType.ADB);
            }
        }
    }

    @Override
    public void addClient(ITargetBrowserClient _client)
    {
        m_clients.add(_client);
    }

    @Override
    public synchronized void startBrowsing(int _browseTimeoutInSeconds, boolean _browseContinuously)
    {
        Thread current = m_thread;
        // While a browse thread is alive, a new call does nothing, even with different arguments.
        if (current != null && current.isAlive())
        {
            return;
        }
        // Reset so that a restart after stopBrowsing loops again.
        m_stop = false;
        // Zero or negative gives 1 s, and 5 gives 5000 ms; the long multiply keeps large values
        // from overflowing int.
        final long interval = Math.max(1, _browseTimeoutInSeconds) * 1000L;
        Thread thread = new Thread(() -> {
            // The do-while always runs one round. Without continuous browsing, the thread does one
            // round, sleeps one interval, then exits.
            do
            {
                if (!m_paused)
                {
                    browseRound();
                }
                try
                {
                    Thread.sleep(interval);
                }
                catch (InterruptedException e)
                {
                    // An interrupt that arrives during the sleep ends the thread here.
                    return;
                }
            }
            while (_browseContinuously && !m_stop);
        }, "adb target browser"); //$NON-NLS-1$
        // A daemon thread, so browsing does not keep the JVM alive.
        thread.setDaemon(true);
        m_thread = thread;
        thread.start();
    }

    @Override
    public synchronized void stopBrowsing()
    {
        // m_stop ends the loop at its next check, and the interrupt cuts short the current sleep.
        m_stop = true;
        Thread thread = m_thread;
        if (thread != null)
        {
            thread.interrupt();
            m_thread = null;
        }
    }

    @Override
    public void pauseContinuousBrowsing()
    {
        // Pausing leaves the thread alive: rounds are skipped, but the interval sleeps continue.
        m_paused = true;
    }

    @Override
    public void resumeContinuousBrowsing()
    {
        m_paused = false;
    }

    @Override
    public void closeBrowser()
    {
        // Clients are cleared after the thread is told to stop; a round already iterating its own
        // snapshot of the list may still call them.
        stopBrowsing();
        m_clients.clear();
    }
}
