package com.belbelio.utils.function;

/**
 * A task that may throw E, and that holds resources released by close.
 */
public interface ICloseableThrowingRunnable<E extends Exception> extends AutoCloseable
{
    void run() throws E;

    @Override
    void close() throws E;
}
