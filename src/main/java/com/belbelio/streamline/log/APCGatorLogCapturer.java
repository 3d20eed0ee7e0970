package com.belbelio.streamline.log;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Takes the log data a target sends and hands it to a log writer, unless the capture is
 * being discarded.
 */
public class APCGatorLogCapturer implements Consumer<byte[]>, AutoCloseable
{
    private final @NonNull APCGatorLogWriter m_writer;
    private final @NonNull BooleanSupplier m_discard;

    /**
     * @param _discard read on each block: true while the capture is being discarded
     */
    public APCGatorLogCapturer(final @NonNull APCGatorLogWriter _writer, final @NonNull BooleanSupplier _discard)
    {
        m_writer = _writer;
        m_discard = _discard;
    }

    /**
     * Writes one block of log data.
     */
    @Override
    public void accept(final byte[] _data)
    {
        if (_data == null || m_discard.getAsBoolean())
        {
            return;
        }
        try
        {
            m_writer.write(_data, 0, _data.length);
        }
        catch (final IOException e)
        {
            throw new IllegalStateException("Unable to write the capture log", e); //$NON-NLS-1$
        }
    }

    @Override
    public void close() throws IOException
    {
        m_writer.close();
    }
}
