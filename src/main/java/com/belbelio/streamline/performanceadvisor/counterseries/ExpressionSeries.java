/*
 * Holds a series that the capture data computes from a counter expression and its units, with
 * flags fixed at construction that tell charts how to bin it and whether to hide it when all zero.
 * Until initialise runs, the series is absent and its array is empty. initialise asks the capture
 * for the expression and either copies in the provider's values and marks the series present, or
 * leaves it absent and returns a warning. The data fields are protected so that a subclass's
 * initialise can fill them its own way.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A series computed by the analysis from a counter expression of a report configuration.
 */
public class ExpressionSeries extends BasicSeries {

    protected final @NonNull String expression;
    protected final String units;
    private final boolean average;
    private final boolean perFrame;
    private final boolean maximum;
    private final boolean minimum;
    private final boolean hideIfAllZeroes;
    /**
     * Starts as an empty array, so getLength is 0 and toArray returns no values before initialise.
     */
    protected double @NonNull [] data = new double[0];
    protected boolean present = false;

    public ExpressionSeries(@NonNull String _name, @NonNull String _expression, String _units, boolean _average,
            boolean _perFrame, boolean _maximum, boolean _minimum, boolean _hideIfAllZeroes) {
        super(_name);
        this.expression = _expression;
        this.units = _units;
        this.average = _average;
        this.perFrame = _perFrame;
        this.maximum = _maximum;
        this.minimum = _minimum;
        this.hideIfAllZeroes = _hideIfAllZeroes;
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData _captureData) {
        ProblemList problems = new ProblemList();
        Optional<ISeriesDataProvider> series = _captureData.getSeriesForExpression(expression, units);
        if (series.isPresent()) {
            // Reads from bin 0 to the capture's last bin, binCount - 1.
            data = series.get().getData(0, _captureData.getBinCount() - 1, null);
            present = true;
        } else {
            present = false;
            // A missing expression gives a warning naming both the series and the expression, not
            // an error, and the series stays absent.
            problems.addWarning("No data for series '" + getName() + "' (" + expression + ").",
                    "Charts that need it are left out.");
        }
        return problems;
    }

    @Override
    public boolean isPresent() {
        return present;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    @Override
    public double @NonNull [] toArray() {
        // Returns the stored array itself, so a caller that writes to it changes this series'
        // values.
        return data;
    }

    @Override
    public boolean isPerFrame() {
        return perFrame;
    }

    @Override
    public boolean doNotShowIfAllZeroes() {
        return hideIfAllZeroes;
    }

    @Override
    public boolean isAverage() {
        return average;
    }

    @Override
    public boolean isMaximum() {
        return maximum;
    }

    @Override
    public boolean isMinimum() {
        return minimum;
    }
}
