/*
 * Joins the shared UdpTargetBrowserService through one filtering client, m_filter, and passes on
 * to its own clients only the events whose connection type is allowed. Search failures carry no
 * type and always pass through. While paused, only found-target reports are dropped. startBrowsing
 * and stopBrowsing ignore their arguments and only register or unregister the filter, with
 * m_started keeping each from acting twice.
 */
package com.belbelio.streamline.databrowser.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Finds targets on the network through the daemon's UDP discovery, passing on only the connection
 * types asked for.
 */
public final class StdTargetBrowser implements ITargetBrowser
{
    private final @NonNull ConnectionType @NonNull [] m_allowedTypes;
    private final @NonNull List<ITargetBrowserClient> m_clients = new CopyOnWriteArrayList<>();
    /**
     * The service sees only this instance; the same object is added and later removed, so
     * removeClient can match it.
     */
    private final @NonNull ITargetBrowserClient m_filter = new ITargetBrowserClient()
    {
        @Override
        public void beginBrowse(@NonNull ConnectionType _connectionType)
        {
            if (allowed(_connectionType))
            {
                for (ITargetBrowserClient client : m_clients)
                {
                    client.beginBrowse(_connectionType);
                }
            }
        }

        @Override
        public void endBrowse(@NonNull ConnectionType _connectionType)
        {
            if (allowed(_connectionType))
            {
                for (ITargetBrowserClient client : m_clients)
                {
                    client.endBrowse(_connectionType);
                }
            }
        }

        @Override
        public void foundNewDebugHardware(@NonNull BrowseResult _newHardware)
        {
            // Pausing drops only new-target reports. Removals and round brackets still pass, so a
            // target lost while paused is still removed.
            if (!m_paused && allowed(_newHardware.getConnectionType()))
            {
                for (ITargetBrowserClient client : m_clients)
                {
                    client.foundNewDebugHardware(_newHardware);
                }
            }
        }

        @Override
        public void removeDebugHardware(@NonNull BrowseResult _removeHardware)
        {
            if (allowed(_removeHardware.getConnectionType()))
            {
                for (ITargetBrowserClient client : m_clients)
                {
                    client.removeDebugHardware(_removeHardware);
                }
            }
        }

        @Override
        public void debugHardwareSearchFailed(@NonNull String _reason)
        {
            // Failures name no connection type, so every client hears them.
            for (ITargetBrowserClient client : m_clients)
            {
                client.debugHardwareSearchFailed(_reason);
            }
        }
    };
    private volatile boolean m_paused;
    /**
     * Guarded by the synchronized start and stop methods, so the filter is never registered twice.
     */
    private boolean m_started;

    public StdTargetBrowser(@NonNull ConnectionType @NonNull [] _allowedTypes)
    {
        m_allowedTypes = _allowedTypes;
    }

    private boolean allowed(@NonNull ConnectionType _type)
    {
        // A linear scan; an empty array allows no typed events at all.
        for (ConnectionType type : m_allowedTypes)
        {
            if (type == _type)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addClient(ITargetBrowserClient _client)
    {
        m_clients.add(_client);
    }

    @Override
    public synchronized void startBrowsing(int _browseTimeoutInSeconds, boolean _browseContinuously)
    {
        // The timeout and continuous flags play no part here.
        if (!m_started)
        {
            m_started = true;
            UdpTargetBrowserService.get().addClient(m_filter);
        }
    }

    @Override
    public synchronized void stopBrowsing()
    {
        if (m_started)
        {
            m_started = false;
            UdpTargetBrowserService.get().removeClient(m_filter);
        }
    }

    @Override
    public void pauseContinuousBrowsing()
    {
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
        // Unregisters first, so the service stops calling the filter, and then drops the clients.
        stopBrowsing();
        m_clients.clear();
    }
}
