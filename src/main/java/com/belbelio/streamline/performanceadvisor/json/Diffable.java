package com.belbelio.streamline.performanceadvisor.json;

/**
 * Something that can be compared with another of its kind, giving the difference.
 *
 * @param <R> the type of the difference
 * @param <T> the type compared with
 */
public interface Diffable<R, T> {

    /**
     * This minus _other.
     * @throws IllegalArgumentException when the two cannot be compared
     */
    R diff(T _other);
}
