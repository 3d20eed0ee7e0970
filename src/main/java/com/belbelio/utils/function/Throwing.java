package com.belbelio.utils.function;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.map.TIntLongMap;

/**
 * Loops and clean-up that let the loop body throw a checked exception.
 */
public final class Throwing
{
    /**
     * Takes an int key and a long value, and may throw E.
     */
    @FunctionalInterface
    public interface IThrowingIntLongConsumer<E extends Throwable>
    {
        void accept(int _key, long _value) throws E;
    }

    private Throwing()
    {
    }

    public static <T, E extends Throwable> void forEach(@NonNull Iterable<T> _items,
            @NonNull IThrowingConsumer<? super T, E> _consumer) throws E
    {
        for (T item : _items)
        {
            _consumer.accept(item);
        }
    }

    public static <T, E extends Throwable> void forEach(@NonNull Stream<T> _items,
            @NonNull IThrowingConsumer<? super T, E> _consumer) throws E
    {
        final Iterator<T> iterator = _items.iterator();
        while (iterator.hasNext())
        {
            _consumer.accept(iterator.next());
        }
    }

    public static <K, V, E extends Throwable> void forEach(@NonNull Map<K, V> _map,
            @NonNull IThrowingBiConsumer<? super K, ? super V, E> _consumer) throws E
    {
        for (Map.Entry<K, V> entry : _map.entrySet())
        {
            _consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    public static <E extends Throwable> void forEach(@NonNull TIntLongMap _map,
            @NonNull IThrowingIntLongConsumer<E> _consumer) throws E
    {
        final TIntLongIterator iterator = _map.iterator();
        while (iterator.hasNext())
        {
            iterator.advance();
            _consumer.accept(iterator.key(), iterator.value());
        }
    }

    /**
     * Closes every item, even when some fail; the first failure is thrown with the later ones suppressed.
     */
    public static void closeAll(@Nullable Closeable... _closeables) throws IOException
    {
        IOException failure = null;
        if (_closeables != null)
        {
            for (Closeable closeable : _closeables)
            {
                failure = close(closeable, failure);
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    /**
     * Closes every item of every collection, even when some fail; the first failure is thrown with the
     * later ones suppressed.
     */
    @SafeVarargs
    public static void closeAll(@NonNull Iterable<? extends @Nullable Closeable>... _collections) throws IOException
    {
        IOException failure = null;
        for (Iterable<? extends Closeable> collection : _collections)
        {
            for (Closeable closeable : collection)
            {
                failure = close(closeable, failure);
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    private static @Nullable IOException close(@Nullable Closeable _closeable, @Nullable IOException _failure)
    {
        if (_closeable == null)
        {
            return _failure;
        }
        try
        {
            _closeable.close();
        }
        catch (IOException e)
        {
            if (_failure == null)
            {
                return e;
            }
            _failure.addSuppressed(e);
        }
        return _failure;
    }

    /**
     * Closes each item that is AutoCloseable, even when some fail; the first failure is thrown with the
     * later ones suppressed.
     */
    public static void closeAllIfCloseable(@NonNull Collection<?> _items) throws Exception
    {
        Exception failure = null;
        for (Object item : _items)
        {
            if (item instanceof AutoCloseable)
            {
                try
                {
                    ((AutoCloseable) item).close();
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

    /**
     * Closes the item if it is AutoCloseable, ignoring any failure.
     */
    public static void closeIfClosableAndDiscardException(@Nullable Object _item)
    {
        if (_item instanceof AutoCloseable)
        {
            try
            {
                ((AutoCloseable) _item).close();
            }
            catch (Exception e)
            {
                // discarded by design
            }
        }
    }
}
