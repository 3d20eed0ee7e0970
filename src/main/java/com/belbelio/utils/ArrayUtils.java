package com.belbelio.utils;

import java.util.Objects;
import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helpers for building and searching arrays.
 */
public final class ArrayUtils
{
    /**
     * Makes the element for an index; may throw E.
     */
    @FunctionalInterface
    public interface IElementFactory<T, E extends Throwable>
    {
        T create(int _index) throws E;
    }

    private ArrayUtils()
    {
    }

    /**
     * Creates an array of the given length, each element made by the element factory from its index. The
     * factory may throw.
     */
    public static <T, E extends Throwable> T @NonNull [] create(@NonNull IntFunction<T[]> _arrayFactory, int _length,
            @NonNull IElementFactory<? extends T, E> _elementFactory) throws E
    {
        final T[] result = _arrayFactory.apply(_length);
        for (int i = 0; i < _length; i++)
        {
            result[i] = _elementFactory.create(i);
        }
        return NullChecking.neverNull(result);
    }

    /**
     * As create, for element factories that never return null.
     */
    public static <T, E extends Throwable> @NonNull T @NonNull [] createNonNull(@NonNull IntFunction<T[]> _arrayFactory, int _length,
            @NonNull IElementFactory<? extends @NonNull T, E> _elementFactory) throws E
    {
        final T[] result = _arrayFactory.apply(_length);
        for (int i = 0; i < _length; i++)
        {
            result[i] = NullChecking.neverNull(_elementFactory.create(i));
        }
        return NullChecking.neverNull(result);
    }

    /**
     * @return the index of the first element equal to the value, or -1
     */
    public static <T> int indexOf(T @Nullable [] _array, @Nullable T _value)
    {
        if (_array != null)
        {
            for (int i = 0; i < _array.length; i++)
            {
                if (Objects.equals(_array[i], _value))
                {
                    return i;
                }
            }
        }
        return -1;
    }
}
