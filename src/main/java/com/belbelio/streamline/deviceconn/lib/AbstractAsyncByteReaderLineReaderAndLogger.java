package com.belbelio.streamline.deviceconn.lib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads a command's byte output on its own thread and hands it to a consumer.
 */
public abstract class AbstractAsyncByteReaderLineReaderAndLogger
{
    /** True when command output may be echoed to the console (set by the property streamline.deviceconn.log). */
    public static final boolean LOG_OUTPUT_TO_SCREEN = Boolean.getBoolean("streamline.deviceconn.log"); //$NON-NLS-1$

    /** Takes the bytes a command prints. */
    public interface IByteConsumer extends AutoCloseable
    {
        void accept(byte @NonNull [] _bytes, int _offset, int _length) throws IOException;

        @Override
        void close() throws IOException;
    }

    /** Makes a byte consumer when the command starts. */
    @FunctionalInterface
    public interface IByteConsumerFactory
    {
        @NonNull
        IByteConsumer create() throws IOException;
    }

    /** Writes the bytes to a file. */
    public static final class OutputStreamByteConsumer implements IByteConsumer
    {
        private final @NonNull OutputStream m_out;

        public OutputStreamByteConsumer(@NonNull File _file) throws IOException
        {
            m_out = new BufferedOutputStream(new FileOutputStream(_file));
        }

        @Override
        public void accept(byte @NonNull [] _bytes, int _offset, int _length) throws IOException
        {
            m_out.write(_bytes, _offset, _length);
        }

        @Override
        public void close() throws IOException
        {
            m_out.close();
        }
    }

    private AbstractAsyncByteReaderLineReaderAndLogger()
    {
    }

    /**
     * Copies the stream into the consumer until it ends, then closes the consumer.
     */
    public static void pump(@NonNull InputStream _in, @NonNull IByteConsumer _consumer) throws IOException
    {
        try (IByteConsumer consumer = _consumer)
        {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = _in.read(buffer)) >= 0)
            {
                consumer.accept(buffer, 0, read);
            }
        }
    }
}
