/*
 * Holds a counter read from a capture chart, looked up by the chart and series aliases of a
 * CounterDescriptor, which is either a known one or one built from custom names. initialise asks
 * the capture for a series matching those aliases. When one is found, it copies in the values for
 * every bin and takes the series' configured colour. Otherwise the series stays absent and, unless
 * it was marked optional, a warning is returned. The descriptor decides binning by average,
 * maximum or minimum, while optional and per frame are fixed by the constructor.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.RGB;

/**
 * A series read from a chart of the capture, found by any of its descriptor's chart and series
 * aliases.
 */
public class StreamlineSeries extends BasicSeries {

    private final @NonNull CounterDescriptor descriptor;
    private final boolean optional;
    private final boolean perFrame;
    private double @NonNull [] data = new double[0];
    private boolean present = false;
    private @NonNull String colour = ""; //$NON-NLS-1$

    public StreamlineSeries(@NonNull CounterDescriptor _descriptor) {
        // A known counter is neither optional nor per frame, so if it is missing, initialise
        // always returns a warning.
        this(_descriptor, false, false);
    }

    public StreamlineSeries(@NonNull String _chartName, @NonNull String _seriesName, @NonNull String _description,
            boolean _optional, CaptureData.@NonNull BinType _binType, boolean _perFrame) {
        // Wraps the custom chart name, series name, description and bin type in a descriptor, so
        // both public constructors end in the same private one.
        this(CounterDescriptor.fromCustom(_chartName, _seriesName, _description, _binType), _optional, _perFrame);
    }

    private StreamlineSeries(@NonNull CounterDescriptor _descriptor, boolean _optional, boolean _perFrame) {
        super(_descriptor.getName());
        this.descriptor = _descriptor;
        this.optional = _optional;
        this.perFrame = _perFrame;
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData _captureData) {
        ProblemList problems = new ProblemList();
        Optional<ISeriesDataProvider> series = _captureData.getSeriesForNames(descriptor.getCharts(), descriptor.getSeries());
        if (series.isPresent()) {
            data = series.get().getData(0, _captureData.getBinCount() - 1, null);
            RGB rgb = series.get().getConfig().getColor();
            // Formats each RGB component as two lower-case hex digits, so red 255, green 128 and
            // blue 0 give "#ff8000", the form getColour promises.
            colour = String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue); //$NON-NLS-1$
            present = true;
        } else {
            present = false;
            // An absent optional counter is not an error: present is false, but no warning is
            // added, and the colour keeps its initial value.
            if (!optional) {
                problems.addWarning("Counter " + descriptor.listAliases() + " not found in the capture.",
                        "Charts that need it are left out.");
            }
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
        return data;
    }

    @Override
    public boolean isPerFrame() {
        return perFrame;
    }

    @Override
    public @NonNull String getColour() {
        return colour;
    }

    @Override
    public boolean isAverage() {
        return descriptor.shouldAverage();
    }

    @Override
    public boolean isMaximum() {
        return descriptor.shouldMax();
    }

    @Override
    public boolean isMinimum() {
        return descriptor.shouldMin();
    }
}
