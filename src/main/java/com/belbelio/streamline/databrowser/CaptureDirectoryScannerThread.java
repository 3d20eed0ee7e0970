package com.belbelio.streamline.databrowser;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Looks through the watched folders for capture folders, now and then or when asked, and hands
 * the set found to a consumer.
 */
public final class CaptureDirectoryScannerThread
{
    /** How often the folders are looked at without being asked, in milliseconds. */
    private static final long POLL_INTERVAL = 2000;

    /** Hears whether a scan is under way. */
    @FunctionalInterface
    public interface IBusyListener
    {
        void busy(boolean _busy);
    }

    private final @NonNull Predicate<@NonNull Set<@NonNull File>> m_consumer;
    private final @NonNull IBusyListener m_busyListener;
    private final @NonNull Thread m_thread;
    private @NonNull File @NonNull [] m_directories;
    private boolean m_rescan = true;
    private volatile boolean m_stop;
    private volatile boolean m_interrupted;

    /**
     * Starts the thread.
     *
     * @param _consumer takes the capture folders found; false when it was interrupted
     */
    public CaptureDirectoryScannerThread(@NonNull File @NonNull [] _directories, @NonNull Predicate<@NonNull Set<@NonNull File>> _consumer,
            @NonNull IBusyListener _busyListener)
    {
        m_directories = _directories;
        m_consumer = _consumer;
        m_busyListener = _busyListener;
        m_thread = new Thread(this::run, "Capture directory scanner"); //$NON-NLS-1$
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * A capture folder holds captured.xml, astf-trace.xml or is named *.apc.
     */
    private static boolean isCaptureDirectory(@NonNull File _directory)
    {
        return _directory.getName().toLowerCase().endsWith(".apc") || new File(_directory, "captured.xml").isFile() //$NON-NLS-1$ //$NON-NLS-2$
                || new File(_directory, "astf-trace.xml").isFile(); //$NON-NLS-1$
    }

    private void run()
    {
        while (!m_stop)
        {
            @NonNull
            File @NonNull [] directories;
            synchronized (this)
            {
                if (!m_rescan)
                {
                    try
                    {
                        wait(POLL_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                m_rescan = false;
                m_interrupted = false;
                directories = m_directories;
            }
            if (m_stop)
            {
                return;
            }
            m_busyListener.busy(true);
            try
            {
                Set<@NonNull File> found = new LinkedHashSet<>();
                for (File directory : directories)
                {
                    if (isCaptureDirectory(directory))
                    {
                        found.add(directory);
                    }
                    File[] children = directory.listFiles(File::isDirectory);
                    if (children != null)
                    {
                        for (File child : children)
                        {
                            if (isCaptureDirectory(child))
                            {
                                found.add(child);
                            }
                        }
                    }
                }
                m_consumer.test(found);
            }
            finally
            {
                m_busyListener.busy(false);
            }
        }
    }

    /**
     * @return true when the running scan should give up (a new scan or a stop was asked for)
     */
    public boolean interrupted()
    {
        return m_interrupted || m_stop;
    }

    /** Scans again now. */
    public synchronized void rescan()
    {
        m_rescan = true;
        m_interrupted = true;
        notifyAll();
    }

    public synchronized void setScanDirectories(@NonNull File @NonNull [] _directories)
    {
        m_directories = _directories;
        rescan();
    }

    public void stop()
    {
        m_stop = true;
        synchronized (this)
        {
            notifyAll();
        }
        m_thread.interrupt();
    }
}
