package com.belbelio.streamline.jni.common;

import java.util.Collection;
import java.util.function.LongConsumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Owns one native handle and frees it once, on the first close. Work with the handle goes through
 * doWith or doWithResult, which hold the handle against a concurrent close and fail once the
 * handle is closed.
 */
public final class NativeHandle implements AutoCloseable
{
    private final @NonNull LongConsumer m_destroyer;
    private long m_handle;

    public NativeHandle(long _handle, @NonNull LongConsumer _destroyer)
    {
        m_handle = _handle;
        m_destroyer = _destroyer;
    }

    /**
     * Runs the work with the open handle.
     *
     * @throws IllegalStateException when the handle is closed
     */
    public synchronized <R, E extends Exception> R doWith(@NonNull HandleFunction<R, E> _work) throws E
    {
        if (m_handle == 0)
        {
            throw new IllegalStateException("Native handle is closed"); //$NON-NLS-1$
        }
        return _work.apply(m_handle);
    }

    /** The same as {@link #doWith}. */
    public <R, E extends Exception> R doWithResult(@NonNull HandleFunction<R, E> _work) throws E
    {
        return doWith(_work);
    }

    @Override
    public synchronized void close()
    {
        final long handle = m_handle;
        if (handle != 0)
        {
            m_handle = 0;
            m_destroyer.accept(handle);
        }
    }

    /**
     * Closes every non-null item of every collection, even when some fail. The first failure is
     * thrown at the end with the later ones added to it as suppressed.
     */
    @SafeVarargs
    public static void closeAll(@NonNull Collection<? extends @Nullable AutoCloseable>... _collections) throws Exception
    {
        Exception failure = null;
        for (final Collection<? extends @Nullable AutoCloseable> collection : _collections)
        {
            for (final AutoCloseable item : collection)
            {
                if (item == null)
                {
                    continue;
                }
                try
                {
                    item.close();
                }
                catch (Exception e)
                {
                    if (failure == null)
                    {
                        failure = e;
                    }
                    else
                    {
                        failure.addSuppressed(e);
                    }
                }
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }
}
