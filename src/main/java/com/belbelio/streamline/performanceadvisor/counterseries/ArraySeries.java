/*
 * Wraps a precomputed array as a series that is always present and needs no preparation from the
 * capture. Its length and values are those of the array.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A series whose values were computed beforehand.
 */
public class ArraySeries extends BasicSeries {

    private final double @NonNull [] data;
    private final boolean perFrame;

    public ArraySeries(@NonNull String _name, double @NonNull [] _data, boolean _perFrame) {
        super(_name);
        this.data = _data;
        this.perFrame = _perFrame;
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData _captureData) {
        // Always an empty list, because no capture data is read.
        return new ProblemList();
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public double @NonNull [] toArray() {
        // Returns the stored array itself, so a caller that writes into it changes this series.
        return data;
    }

    @Override
    public boolean isPerFrame() {
        return perFrame;
    }
}
