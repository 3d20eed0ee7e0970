/*
 * Passes each call on to every browser in the list, in list order. The list is copied when the
 * forwarder is built, so later changes to the caller's list are not seen.
 */
package com.belbelio.streamline.databrowser.browser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Passes every call on to several browsers.
 */
public final class TargetBrowserForwarder implements ITargetBrowser
{
    private final @NonNull List<@NonNull ITargetBrowser> m_browsers;

    public TargetBrowserForwarder(@NonNull List<@NonNull ITargetBrowser> _browsers)
    {
        m_browsers = new ArrayList<>(_browsers);
    }

    @Override
    public void addClient(ITargetBrowserClient _client)
    {
        // The same client joins each browser, so it hears every browser's rounds, each framed by
        // its own beginBrowse and endBrowse.
        for (ITargetBrowser browser : m_browsers)
        {
            browser.addClient(_client);
        }
    }

    @Override
    public void startBrowsing(int _browseTimeoutInSeconds, boolean _browseContinuously)
    {
        for (ITargetBrowser browser : m_browsers)
        {
            browser.startBrowsing(_browseTimeoutInSeconds, _browseContinuously);
        }
    }

    @Override
    public void stopBrowsing()
    {
        for (ITargetBrowser browser : m_browsers)
        {
            browser.stopBrowsing();
        }
    }

    @Override
    public void pauseContinuousBrowsing()
    {
        for (ITargetBrowser browser : m_browsers)
        {
            browser.pauseContinuousBrowsing();
        }
    }

    @Override
    public void resumeContinuousBrowsing()
    {
        for (ITargetBrowser browser : m_browsers)
        {
            browser.resumeContinuousBrowsing();
        }
    }

    @Override
    public void closeBrowser()
    {
        for (ITargetBrowser browser : m_browsers)
        {
            // Each browser stops and drops its own clients; this forwarder keeps its list of
            // browsers.
            browser.closeBrowser();
        }
    }
}
