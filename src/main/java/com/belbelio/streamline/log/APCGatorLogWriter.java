/*
 * Appends log bytes to gator.log in the given directory, opening the file in append mode on the
 * first write and flushing after every write. The write and close methods synchronize on the
 * writer and share m_stream, and a write after close reopens the file and appends to it.
 */
package com.belbelio.streamline.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes the log the target's daemon sends during a capture to gator.log in the capture
 * (.apc) directory. The file is made on the first write.
 */
public class APCGatorLogWriter implements AutoCloseable
{
    public static final String FILE_NAME = "gator.log"; //$NON-NLS-1$

    private final @NonNull File m_file;
    private @Nullable OutputStream m_stream;

    public APCGatorLogWriter(final @NonNull File _captureDirectory)
    {
        m_file = new File(_captureDirectory, FILE_NAME);
    }

    public synchronized void write(final byte @NonNull [] _data, final int _offset, final int _length) throws IOException
    {
        OutputStream stream = m_stream;
        if (stream == null)
        {
            // Append mode keeps the earlier content when the file is reopened after a close.
            stream = new FileOutputStream(m_file, true);
            m_stream = stream;
        }
        stream.write(_data, _offset, _length);
        stream.flush();
    }

    /**
     * The text is encoded as UTF-8 and passed to the synchronized byte form.
     */
    public void write(final @NonNull String _text) throws IOException
    {
        final byte[] bytes = _text.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    @Override
    public synchronized void close() throws IOException
    {
        final OutputStream stream = m_stream;
        m_stream = null;
        if (stream != null)
        {
            stream.close();
        }
    }
}
