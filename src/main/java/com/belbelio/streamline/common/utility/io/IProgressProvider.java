package com.belbelio.streamline.common.utility.io;

/**
 * Something whose progress is measured as an amount done out of a total.
 */
public interface IProgressProvider
{
    /** The amount done so far. */
    long getCurrentProgress();

    /** The whole amount; 0 or less when unknown. */
    long getTotalLength();
}
