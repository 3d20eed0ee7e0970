package com.belbelio.streamline.databrowser.browser;

/**
 * How a target was found.
 */
public enum ConnectionType
{
    /** Answered the daemon's UDP discovery broadcast. */
    STREAMLINE,
    /** Listed by adb. */
    ADB;
}
