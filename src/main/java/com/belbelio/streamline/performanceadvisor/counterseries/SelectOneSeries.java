/*
 * Picks the first candidate counter series that turns out to be present in a capture and forwards
 * its length, per-frame flag and values. initialise has to run before the data queries mean
 * anything, because until then the queries go to an EmptySeries. The order of the candidates sets
 * their priority.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A {@link BasicSeries} implementation which selects which, if any,
 * numerical series should be used.
 */
public class SelectOneSeries extends BasicSeries {

    /**
     * Starts as an EmptySeries and is replaced only by the first present candidate found in
     * initialise.
     */
    private @NonNull CounterSeries activeSeries;
    private final @NonNull List<@NonNull CounterSeries> counters;

    public SelectOneSeries(@NonNull String name, @NonNull CounterSeries series0, @NonNull CounterSeries series1) {
        this(name, new ArrayList<>());
        counters.add(series0);
        counters.add(series1);
    }

    public SelectOneSeries(@NonNull String name, @NonNull List<@NonNull CounterSeries> series) {
        super(name);
        // The list is kept as passed, and its order decides which candidate wins.
        this.counters = series;
        activeSeries = new EmptySeries();
    }

    @Override
    public int getLength() {
        return activeSeries.getLength();
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData captureData) {
        ProblemList problems = new ProblemList();
        // Candidates are initialised in order and the loop stops at the first present one, so the
        // later candidates are never initialised.
        for (CounterSeries series: counters) {
            problems.addAll(series.initialise(captureData));
            if (series.isPresent()) {
                Application.LOG.finest(() -> String.format("Selecting series %s for %s", series.getName(), getName()));
                activeSeries = series;
                break;
            }
        }

        // When no candidate is present, activeSeries keeps its earlier value and the problems from
        // every candidate are returned.
        if (isPresent()) {
            // Problems from children that were not present are not reported once one
            // series has been selected.
            problems.clear();
        }
        return problems;
    }

    @Override
    public boolean isPerFrame() {
        return activeSeries.isPerFrame();
    }

    @Override
    public boolean isPresent() {
        return activeSeries.isPresent();
    }

    @Override
    public double @NonNull [] toArray() {
        return activeSeries.toArray();
    }

}
