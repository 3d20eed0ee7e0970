/*
 * Wraps a running command's two output streams. One daemon thread per stream reads lines into that
 * stream's list and into a combined list, all guarded by this object's monitor, and wakes any
 * waiter. waitForLineMatching scans one list, waiting on the monitor until a line matches or both
 * readers have finished. Closing hands off to the supplied closer.
 */
package com.belbelio.streamline.deviceconn;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An {@link IInteractiveCommand} over a local process (adb shell, ssh channel streams...): two reader
 * threads gather its output lines as they come.
 */
public class ProcessCommand implements IInteractiveCommand
{
    private final @NonNull List<@NonNull String> m_out = new ArrayList<>();
    private final @NonNull List<@NonNull String> m_err = new ArrayList<>();
    private final @NonNull List<@NonNull String> m_all = new ArrayList<>();
    /**
     * Counts reader threads still open. At zero no more lines can arrive, which ends waits, and
     * without a process it also decides isRunning.
     */
    private int m_openStreams = 2;
    private final Process m_process;
    private final ICloser m_closer;

    /** What closes the command. */
    public interface ICloser
    {
        void close() throws IOException;
    }

    public ProcessCommand(@NonNull Process _process)
    {
        // With Process.destroy as the closer, close kills the process.
        this(_process.getInputStream(), _process.getErrorStream(), _process, _process::destroy);
    }

    public ProcessCommand(@NonNull InputStream _out, @NonNull InputStream _err, Process _process, @NonNull ICloser _closer)
    {
        m_process = _process;
        m_closer = _closer;
        startReader(_out, m_out, "command output"); //$NON-NLS-1$
        startReader(_err, m_err, "command errors"); //$NON-NLS-1$
    }

    private void startReader(InputStream _in, List<@NonNull String> _lines, String _name)
    {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(_in, StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Inside the lambda this is the ProcessCommand, so readers lock the same
                    // monitor that the synchronized methods hold and wait on.
                    synchronized (this)
                    {
                        _lines.add(line);
                        m_all.add(line);
                        notifyAll();
                    }
                }
            }
            catch (IOException e)
            {
                // the stream ended
            }
            finally
            {
                // Runs both at end of stream and after a read error, so a waiter never blocks
                // forever on a dead stream.
                synchronized (this)
                {
                    m_openStreams--;
                    notifyAll();
                }
            }
        }, _name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized @NonNull String waitForLineMatching(boolean _fromStdErr, @NonNull Pattern _pattern, boolean _logOutput)
            throws IOException
    {
        List<@NonNull String> lines = _fromStdErr ? m_err : m_out;
        // Each call scans from the first line, so a line matched by an earlier call can be
        // returned again.
        int index = 0;
        while (true)
        {
            while (index < lines.size())
            {
                String line = lines.get(index++);
                if (_logOutput)
                {
                    Log.debug(line);
                }
                if (_pattern.matcher(line).find())
                {
                    return line;
                }
            }
            if (m_openStreams == 0)
            {
                // The message carries all output from both streams, to show why the expected line
                // never came.
                throw new EOFException(String.join("\n", m_all)); //$NON-NLS-1$
            }
            try
            {
                // The wait releases the monitor so readers can append. The timeout only bounds
                // each sleep before rescanning.
                wait(100);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }

    @Override
    public synchronized @NonNull List<@NonNull String> getOutputSoFar()
    {
        return new ArrayList<>(m_all);
    }

    @Override
    public boolean isRunning()
    {
        // Without a process, the command counts as running while either reader is still open.
        return m_process != null ? m_process.isAlive() : m_openStreams > 0;
    }

    @Override
    public void close() throws IOException
    {
        m_closer.close();
    }

    @Override
    public synchronized String toString()
    {
        return String.join("\n", m_all); //$NON-NLS-1$
    }
}
