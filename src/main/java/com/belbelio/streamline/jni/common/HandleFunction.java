package com.belbelio.streamline.jni.common;

/**
 * Work done with a native handle, as passed to {@link NativeHandle#doWith} and
 * {@link CancellationPredicate#doWith}.
 *
 * @param <R> the result
 * @param <E> the checked exception the work may throw
 */
@FunctionalInterface
public interface HandleFunction<R, E extends Exception>
{
    R apply(long _handle) throws E;
}
