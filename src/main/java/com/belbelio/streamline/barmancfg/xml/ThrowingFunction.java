package com.belbelio.streamline.barmancfg.xml;

/**
 * A function that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T value) throws E;
}
