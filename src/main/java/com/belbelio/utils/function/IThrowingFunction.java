package com.belbelio.utils.function;

/**
 * A Function that may throw E.
 */
@FunctionalInterface
public interface IThrowingFunction<T, R, E extends Throwable>
{
    R apply(T _value) throws E;
}
