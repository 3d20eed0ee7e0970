/*
 * Stands in for a series the capture lacks: it is never present, has length zero and an empty
 * value array, and is not per frame.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A series with no data, standing for one the capture lacks.
 */
public class EmptySeries extends BasicSeries {

    public EmptySeries() {
        super(""); //$NON-NLS-1$
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData _captureData) {
        // No capture data is read, so initialising an empty series never adds a warning, unlike
        // the series that warn when their data is missing.
        return new ProblemList();
    }

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public double @NonNull [] toArray() {
        return new double[0];
    }

    @Override
    public boolean isPerFrame() {
        return false;
    }
}
