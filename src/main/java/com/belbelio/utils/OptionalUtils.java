package com.belbelio.utils;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Helpers for Optional values.
 */
public final class OptionalUtils
{
    private OptionalUtils()
    {
    }

    /**
     * Passes the value to the consumer if present, else runs the empty action.
     */
    public static <T> void ifPresentOrElse(@NonNull Optional<T> _optional, @NonNull Consumer<? super T> _consumer,
            @NonNull Runnable _emptyAction)
    {
        if (_optional.isPresent())
        {
            _consumer.accept(_optional.get());
        }
        else
        {
            _emptyAction.run();
        }
    }

    /**
     * @return the optional if present, else the one from the supplier
     */
    @SuppressWarnings("unchecked")
    public static <T> @NonNull Optional<T> or(@NonNull Optional<T> _optional,
            @NonNull Supplier<? extends @NonNull Optional<? extends T>> _supplier)
    {
        return _optional.isPresent() ? _optional : (Optional<T>) _supplier.get();
    }

    /**
     * @return the function applied to the value if present, else empty
     */
    public static <T> @NonNull OptionalLong mapToLong(@NonNull Optional<T> _optional, @NonNull ToLongFunction<? super T> _function)
    {
        return _optional.isPresent() ? OptionalLong.of(_function.applyAsLong(_optional.get())) : OptionalLong.empty();
    }

    /**
     * @return the integer as an OptionalInt, empty for null
     */
    public static @NonNull OptionalInt ofInteger(@Nullable Integer _value)
    {
        return _value != null ? OptionalInt.of(_value.intValue()) : OptionalInt.empty();
    }
}
