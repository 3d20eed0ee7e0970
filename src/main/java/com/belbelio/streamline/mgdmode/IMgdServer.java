package com.belbelio.streamline.mgdmode;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A graphics analyzer running on the host, told what to do through its remote control.
 */
public interface IMgdServer extends AutoCloseable
{
    @Nullable
    String getMgdProductVersion();

    boolean isSupportedVersion();

    /**
     * Tells it to connect to the target's daemon and trace, with this program's time base.
     */
    boolean startTracing(@NonNull String _targetIpAddress, long _timestampBase) throws IOException;

    @Override
    void close() throws IOException;
}
