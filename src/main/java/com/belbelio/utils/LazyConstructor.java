package com.belbelio.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds a value that is constructed on first use. Thread safe.
 */
public final class LazyConstructor<T>
{
    private final @NonNull Supplier<@NonNull T> m_constructor;
    private volatile @Nullable T m_value;

    public LazyConstructor(@NonNull Supplier<@NonNull T> _constructor)
    {
        m_constructor = _constructor;
    }

    /**
     * @return the value, constructing it if that has not happened yet
     */
    public @NonNull T get()
    {
        T value = m_value;
        if (value == null)
        {
            synchronized (this)
            {
                value = m_value;
                if (value == null)
                {
                    value = m_constructor.get();
                    m_value = value;
                }
            }
        }
        return value;
    }

    /**
     * Passes the value to the consumer only if it has already been constructed.
     */
    public void consumeIfAvailable(@NonNull Consumer<? super @NonNull T> _consumer)
    {
        final T value = m_value;
        if (value != null)
        {
            _consumer.accept(value);
        }
    }
}
