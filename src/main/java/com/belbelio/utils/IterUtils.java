package com.belbelio.utils;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helpers for iterating.
 */
public final class IterUtils
{
    private IterUtils()
    {
    }

    /**
     * Passes each item to the consumer, checking the interrupted supplier before each item.
     *
     * @return true if every item was consumed, false if the iteration was interrupted
     */
    public static <T> boolean forEachInterruptable(@NonNull Iterable<T> _items, @NonNull BooleanSupplier _interrupted,
            @NonNull Consumer<? super T> _consumer)
    {
        for (T item : _items)
        {
            if (_interrupted.getAsBoolean())
            {
                return false;
            }
            _consumer.accept(item);
        }
        return !_interrupted.getAsBoolean();
    }
}
