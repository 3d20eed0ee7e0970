package com.belbelio.streamline.jni.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Lets Java cancel a running native call. Each predicate has a handle that is passed to the native
 * library, which asks {@link #isCancelled(long)} with it while it works. The handle is valid until
 * the predicate is closed.
 */
public final class CancellationPredicate implements AutoCloseable
{
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, CancellationPredicate> OPEN = new ConcurrentHashMap<>();

    private final long m_handle;
    private volatile boolean m_cancelled;

    public CancellationPredicate()
    {
        m_handle = NEXT_HANDLE.getAndIncrement();
        OPEN.put(m_handle, this);
    }

    /** Asks the native calls made with this predicate to stop. */
    public void cancel()
    {
        m_cancelled = true;
    }

    public boolean isCancelled()
    {
        return m_cancelled;
    }

    /**
     * Called by the native library: true when the predicate with this handle was cancelled or is
     * closed.
     */
    public static boolean isCancelled(long _handle)
    {
        final CancellationPredicate predicate = OPEN.get(_handle);
        return predicate == null || predicate.m_cancelled;
    }

    /** Runs the work with this predicate's handle. */
    public <R, E extends Exception> R doWith(@NonNull HandleFunction<R, E> _work) throws E
    {
        return _work.apply(m_handle);
    }

    /** The same as {@link #doWith}. */
    public <R, E extends Exception> R doWithResult(@NonNull HandleFunction<R, E> _work) throws E
    {
        return doWith(_work);
    }

    @Override
    public void close()
    {
        OPEN.remove(m_handle);
    }
}
