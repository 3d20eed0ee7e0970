package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A series of values, one per 1 ms bin of the capture, that a chart can show.
 */
public interface CounterSeries {

    @NonNull String getName();

    /** Reads the data from the capture; must be called before the data is used. */
    @NonNull ProblemList initialise(CaptureData _captureData);

    /** Whether the capture has data for this series. */
    boolean isPresent();

    int getLength();

    /** All values. */
    double @NonNull [] toArray();

    /** The values of bins [_start, _end). */
    double @NonNull [] toArray(int _start, int _end);

    /** Whether the values are already per frame, so they must not be divided by the frame rate. */
    boolean isPerFrame();

    /** Whether a chart should leave this series out when all its values are zero. */
    boolean doNotShowIfAllZeroes();

    boolean isAllZeroes();

    /** The colour to draw the series in, as "#rrggbb", or "" for none. */
    @NonNull String getColour();

    /** Whether the series is binned by averaging. */
    boolean isAverage();

    /** Whether the series is binned by its maximum. */
    boolean isMaximum();

    /** Whether the series is binned by its minimum. */
    boolean isMinimum();
}
