package com.belbelio.utils.function;

/**
 * A Consumer that may throw E.
 */
@FunctionalInterface
public interface IThrowingConsumer<T, E extends Throwable>
{
    void accept(T _value) throws E;
}
