package com.belbelio.streamline.jni.common;

import java.util.concurrent.ExecutorService;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Hands the native library the Java thread pool to run its work on, and the factory for the
 * progress monitors of that work.
 */
public final class Executor
{
    /** The pool the native library may run its work on. */
    private final @NonNull ExecutorService m_executorService;
    private final @NonNull IProgressMonitorFactory m_progressMonitorFactory;

    public Executor(@NonNull ExecutorService _executorService, @NonNull IProgressMonitorFactory _progressMonitorFactory)
    {
        m_executorService = _executorService;
        m_progressMonitorFactory = _progressMonitorFactory;
    }

    /** Makes the monitor for a named native task. */
    public @NonNull IProgressMonitor createMonitor(@NonNull String _name)
    {
        return m_progressMonitorFactory.create(_name);
    }
}
