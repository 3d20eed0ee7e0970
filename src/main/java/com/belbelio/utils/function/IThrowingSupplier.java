package com.belbelio.utils.function;

/**
 * A Supplier that may throw E.
 */
@FunctionalInterface
public interface IThrowingSupplier<T, E extends Throwable>
{
    T get() throws E;
}
