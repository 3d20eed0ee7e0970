package com.belbelio.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;

/**
 * Helpers for streams.
 */
public final class StreamUtils
{
    private StreamUtils()
    {
    }

    /**
     * @return the stream without its null elements
     */
    @SuppressWarnings("null")
    public static <T> @NonNull Stream<@NonNull T> filterOutNull(@NonNull Stream<@Nullable T> _stream)
    {
        return _stream.filter(Objects::nonNull);
    }

    /**
     * @return a stream of the array's elements, empty for a null array
     */
    public static <T> @NonNull Stream<T> emptyIfNullOfArray(T @Nullable [] _array)
    {
        return NullChecking.neverNull(_array != null ? Arrays.stream(_array) : Stream.<T> empty());
    }

    /**
     * @return a stream of the collection's ints
     */
    public static @NonNull IntStream of(@NonNull TIntCollection _collection)
    {
        final TIntIterator iterator = _collection.iterator();
        final Spliterator.OfInt spliterator = Spliterators.spliterator(new java.util.PrimitiveIterator.OfInt()
        {
            @Override
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            @Override
            public int nextInt()
            {
                return iterator.next();
            }
        }, _collection.size(), Spliterator.SIZED);
        return NullChecking.neverNull(StreamSupport.intStream(spliterator, false));
    }

    /**
     * Widens the element type of a stream.
     */
    @SuppressWarnings("unchecked")
    public static <T> @NonNull Stream<T> superOf(@NonNull Stream<? extends T> _stream)
    {
        return (Stream<T>) _stream;
    }

    /**
     * @return a stream of the first element followed by the rest
     */
    public static <T> @NonNull Stream<T> addFirst(T _first, @NonNull Stream<? extends T> _rest)
    {
        return NullChecking.neverNull(Stream.concat(Stream.of(_first), _rest));
    }

    /**
     * @return a stream of the seed, then next(seed), next(next(seed))... up to but excluding the first null
     */
    public static <T> @NonNull Stream<@NonNull T> whileNotNull(@Nullable T _seed,
            @NonNull Function<? super @NonNull T, ? extends @Nullable T> _next)
    {
        return NullChecking.neverNull(Stream.<T> iterate(_seed, Objects::nonNull, v -> _next.apply(v)));
    }
}
