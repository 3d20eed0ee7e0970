package com.belbelio.streamline.performanceadvisor.capturedata.gpuprovider;

import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.VectorUtils;

import java.util.Locale;
import java.util.Optional;

/**
 * Finds the GPU utilisation in the GPU counter charts by series name: the GPU cycles, active,
 * fragment queue and non-fragment queue series. Series in percent are used as they are; cycle
 * counts are divided by the GPU cycles of the same bin.
 */
class CounterGpuProvider extends GpuProvider {

    private double[] gpu;
    private double[] fragment;
    private double[] nonFragment;

    CounterGpuProvider(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        if (findSeries("fragment").isEmpty() && findSeries("gpu active").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
            problems.addWarning("No GPU activity counters found in the capture.",
                    "Capture the GPU counters to find out whether the application is GPU bound.");
        }
        return problems;
    }

    @Override
    public void execute() {
        int binCount = captureData.getBinCount();
        double[] cycles = findSeries("gpu cycles").map(s -> s.getData(0, binCount - 1, null)).orElse(null); //$NON-NLS-1$
        gpu = utilisation(findSeries("gpu active"), cycles, binCount); //$NON-NLS-1$
        nonFragment = utilisation(findSeries("non-fragment"), cycles, binCount); //$NON-NLS-1$
        fragment = utilisation(findSeries("fragment"), cycles, binCount); //$NON-NLS-1$
    }

    private static double[] utilisation(Optional<ISeriesDataProvider> _series, double[] _cycles, int _binCount) {
        if (_series.isEmpty()) {
            return new double[_binCount];
        }
        double[] data = _series.get().getData(0, _binCount - 1, null);
        String units = _series.get().getConfig().getUnits();
        if ("%".equals(units)) { //$NON-NLS-1$
            return VectorUtils.div(data, 100.0);
        }
        if (_cycles == null) {
            return new double[_binCount];
        }
        return VectorUtils.divZeroNan(data, _cycles);
    }

    /**
     * The first series of a GPU chart whose name contains _key, ignoring case. "fragment" does
     * not match a non-fragment series.
     */
    private Optional<ISeriesDataProvider> findSeries(String _key) {
        for (IChartDataProvider chart : captureData.getChartList()) {
            if (!chart.getTitle().toLowerCase(Locale.ROOT).contains("gpu") //$NON-NLS-1$
                    && !chart.getTitle().toLowerCase(Locale.ROOT).contains("mali")) { //$NON-NLS-1$
                continue;
            }
            for (ISeriesDataProvider series : chart.getSeries()) {
                String name = series.getName().toLowerCase(Locale.ROOT);
                if (name.contains(_key) && !(_key.equals("fragment") && name.contains("non-fragment"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    Application.LOG.fine(() -> "GPU series for " + _key + ": " + chart.getTitle() + " - " + series.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    return Optional.of(series);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public double[] getGpuUtilisation() {
        return gpu;
    }

    @Override
    public double[] getFragmentUtilisation() {
        return fragment;
    }

    @Override
    public double[] getNonFragmentUtilisation() {
        return nonFragment;
    }
}
