package com.belbelio.streamline.databrowser.browser;

/**
 * Looks for targets.
 */
public interface ITargetBrowser
{
    void addClient(ITargetBrowserClient _client);

    /**
     * @param _browseTimeoutInSeconds the time one round of browsing takes at most
     * @param _browseContinuously true to keep browsing round after round
     */
    void startBrowsing(int _browseTimeoutInSeconds, boolean _browseContinuously);

    void stopBrowsing();

    void pauseContinuousBrowsing();

    void resumeContinuousBrowsing();

    void closeBrowser();
}
