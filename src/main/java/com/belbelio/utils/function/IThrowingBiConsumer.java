package com.belbelio.utils.function;

/**
 * A BiConsumer that may throw E.
 */
@FunctionalInterface
public interface IThrowingBiConsumer<T, U, E extends Throwable>
{
    void accept(T _first, U _second) throws E;
}
