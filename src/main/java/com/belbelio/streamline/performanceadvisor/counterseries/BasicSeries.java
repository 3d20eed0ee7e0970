/*
 * Holds a series' name and gives subclasses default answers: not an average, minimum or maximum,
 * no colour, and shown even when all zero. Range reads and the zero test go through the subclass's
 * isPresent and toArray.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The common part of a series: its name, range reads and the defaults of a plain summed series.
 */
public abstract class BasicSeries implements CounterSeries {

    private final @NonNull String name;

    protected BasicSeries(@NonNull String _name) {
        this.name = _name;
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    @Override
    public double @NonNull [] toArray(int _start, int _end) {
        // The end is exclusive, so toArray(2, 5) yields three values; an end past the array pads
        // with zeros, as Arrays.copyOfRange does.
        return Arrays.copyOfRange(toArray(), _start, _end);
    }

    @Override
    public boolean doNotShowIfAllZeroes() {
        return false;
    }

    @Override
    public boolean isAllZeroes() {
        // An absent series counts as all zeros without its data being read; an empty one does too,
        // since allMatch is true over no values.
        if (!isPresent()) {
            return true;
        }
        return Arrays.stream(toArray()).allMatch(v -> v == 0.0);
    }

    @Override
    public @NonNull String getColour() {
        return ""; //$NON-NLS-1$
    }

    @Override
    public boolean isAverage() {
        return false;
    }

    @Override
    public boolean isMaximum() {
        return false;
    }

    @Override
    public boolean isMinimum() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name; //$NON-NLS-1$
    }
}
