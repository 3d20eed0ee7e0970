package com.belbelio.streamline.databrowser;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Values shared by everything that connects to the capture daemon.
 */
public final class GatorConnectionConstants
{
    /** Held while a connection is set up (port probes, forwards), so two set-ups never interleave. */
    public static final @NonNull Object SETUP_LOCK = new Object();

    /** The port the daemon listens on unless told otherwise. */
    public static final int DEFAULT_PORT = 8080;

    /** Time allowed to open a connection, in milliseconds. */
    public static final int CONNECT_TIMEOUT = 5000;

    private GatorConnectionConstants()
    {
    }
}
