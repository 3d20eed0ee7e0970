/*
 * Gathers CPU cycle and utilisation data during initialise. Each chart whose title starts with
 * "CPU Cycles (" and has at least one series becomes a CpuClusterProcessor. The clusters' cycle
 * arrays are summed per bin into one series, and their critical utilisation arrays are combined by
 * taking the highest value per bin. The cluster list, the summed series and the utilisation array
 * are rebuilt on each initialise and read through the getters.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.VectorUtils;
import com.belbelio.streamline.performanceadvisor.counterseries.ArraySeries;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.EmptySeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * CPU data: one {@link CpuClusterProcessor} for each "CPU Cycles (&lt;cpu&gt;)" chart, the cycles
 * of all clusters summed per bin, and the highest core utilisation per bin.
 */
public class CpuProvider extends Provider {

    private static final String CYCLES_CHART_PREFIX = "CPU Cycles ("; //$NON-NLS-1$

    private final String mainThread;
    private final boolean forceCycles;
    private final List<CpuClusterProcessor> clusters = new ArrayList<>();
    /**
     * Starts as an EmptySeries so that getCyclesSeries never returns null, even before initialise.
     */
    private CounterSeries cyclesSeries = new EmptySeries();
    /**
     * Null until initialise has run.
     */
    private double[] criticalUtilisation;

    public CpuProvider(CaptureData _captureData, String _mainThread, boolean _forceCycles) {
        super(_captureData);
        this.mainThread = _mainThread;
        this.forceCycles = _forceCycles;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        clusters.clear();
        for (IChartDataProvider chart : captureData.getChartList()) {
            if (chart.getTitle().startsWith(CYCLES_CHART_PREFIX) && !chart.getSeries().isEmpty()) {
                clusters.add(new CpuClusterProcessor(captureData, chart, forceCycles));
            }
        }
        int binCount = captureData.getBinCount();
        // Stays null until the first cluster with cycle data, so that case can be told apart from
        // a capture with no cycles. The first array is cloned, so the sum is held in an array of
        // its own rather than in the cluster's.
        double[] cycles = null;
        // Starts at zeros, so bins no cluster reports stay 0, and a capture with no clusters still
        // gets binCount zeros.
        double[] critical = new double[binCount];
        for (CpuClusterProcessor cluster : clusters) {
            Optional<double[]> accumulate = cluster.getCyclesAccumulate();
            if (accumulate.isPresent()) {
                // For two clusters with [2, 3] and [1, 1], the result is [3, 4].
                cycles = cycles == null ? accumulate.get().clone() : VectorUtils.add(cycles, accumulate.get());
            }
            Optional<double[]> utilisation = cluster.getCriticalUtilisation();
            if (utilisation.isPresent()) {
                // For [0.2, 0.9] and [0.5, 0.4], the result is [0.5, 0.9]: the busiest core in
                // each bin.
                critical = VectorUtils.max(critical, utilisation.get());
            }
        }
        criticalUtilisation = critical;
        if (cycles != null) {
            cyclesSeries = new ArraySeries("CPU cycles", cycles, false); //$NON-NLS-1$
        } else {
            cyclesSeries = new EmptySeries();
            // Only a warning: cyclesSeries is then an EmptySeries, so readers still receive a
            // series object.
            problems.addWarning("No CPU cycles data found in the capture.",
                    "Capture the CPU cycles counter to get CPU usage charts.");
        }
        Application.LOG.fine(() -> clusters.size() + " CPU clusters found"); //$NON-NLS-1$
        return problems;
    }

    @Override
    public void execute() {
        // the CPU data is needed while the reports initialise, so it is built in initialise
    }

    public CounterSeries getCyclesSeries() {
        return cyclesSeries;
    }

    public String getMainThread() {
        return mainThread;
    }

    /** The highest utilisation of any CPU core per bin, from 0 to 1. */
    public double[] getCriticalUtilisation() {
        return criticalUtilisation;
    }

    public List<CpuClusterProcessor> getClusters() {
        return clusters;
    }
}
