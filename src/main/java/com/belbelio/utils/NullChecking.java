package com.belbelio.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helpers for moving values between nullable and non-null types.
 */
public final class NullChecking
{
    private NullChecking()
    {
    }

    /**
     * Declares a value the caller knows to be non-null.
     */
    public static <T> @NonNull T neverNull(@Nullable T _value)
    {
        assert _value != null;
        return _value;
    }

    /**
     * @return the value, or the fallback when the value is null
     */
    public static <T> @NonNull T neverNullOr(@Nullable T _value, @NonNull T _fallback)
    {
        return _value != null ? _value : _fallback;
    }

    /**
     * @return the value, or the fallback when the value is null (which may itself be null)
     */
    public static <T> @Nullable T neverNullOrNullable(@Nullable T _value, @Nullable T _fallback)
    {
        return _value != null ? _value : _fallback;
    }

    /**
     * @return the value, or one made by the factory when the value is null
     */
    public static <T> @NonNull T neverNullOrCreate(@Nullable T _value, @NonNull Supplier<? extends @NonNull T> _factory)
    {
        return _value != null ? _value : _factory.get();
    }

    /**
     * @return the value, or throws the exception made by the factory when the value is null
     */
    public static <T, E extends Throwable> @NonNull T neverNullOrThrow(@Nullable T _value,
            @NonNull Supplier<? extends E> _exceptionFactory) throws E
    {
        if (_value == null)
        {
            throw _exceptionFactory.get();
        }
        return _value;
    }

    /**
     * Declares a value as nullable.
     */
    public static <T> @Nullable T nullable(@Nullable T _value)
    {
        return _value;
    }

    public static boolean isNotNull(@Nullable Object _value)
    {
        return _value != null;
    }

    /**
     * @return true if both are null or both are equal
     */
    public static boolean equalsNullable(@Nullable Object _a, @Nullable Object _b)
    {
        return _a == null ? _b == null : _a.equals(_b);
    }

    /**
     * @return true if the two non-null values are equal
     */
    public static boolean equalsNeverNull(@NonNull Object _a, @NonNull Object _b)
    {
        return _a.equals(_b);
    }

    /**
     * @return the value's hash code, or 0 for null
     */
    public static int hashNullable(@Nullable Object _value)
    {
        return _value != null ? _value.hashCode() : 0;
    }

    /**
     * Passes the value to the consumer unless it is null.
     */
    public static <T> void consumeIfNonNull(@Nullable T _value, @NonNull Consumer<? super @NonNull T> _consumer)
    {
        if (_value != null)
        {
            _consumer.accept(_value);
        }
    }

    /**
     * @return the function applied to the value, or null when the value is null
     */
    public static <T, R> @Nullable R applyIfNonNull(@Nullable T _value, @NonNull Function<? super @NonNull T, ? extends R> _function)
    {
        return _value != null ? _function.apply(_value) : null;
    }
}
