package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.common.LogicError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;

/**
 * Series of 1 ms samples combined into bins of a fixed number of milliseconds for charting. A
 * bin holds the mean of its samples, or their maximum for a maximum series. A series that
 * is backfilled carries its last value over missing (NaN) samples; others count them as 0. Each
 * series also keeps its per-frame data and its average per frame.
 */
public class BinnedData {

    private final int binSize;
    private final int samplesPerSecond;
    private final int startIndex;
    private int numBins = -1;

    private final List<double[]> series = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<List<double[]>> dataPerFrame = new ArrayList<>();
    private final List<Double> averages = new ArrayList<>();
    private final List<Boolean> averageIsPerFrame = new ArrayList<>();

    /**
     * @param _binSize milliseconds in a bin
     * @param _samplesPerSecond samples in a second of the input
     * @param _startIndex the sample the first bin starts at
     */
    public BinnedData(int _binSize, int _samplesPerSecond, int _startIndex) {
        this.binSize = Math.max(1, _binSize);
        this.samplesPerSecond = _samplesPerSecond;
        this.startIndex = _startIndex;
    }

    public void addSeries(double[] _data, String _name, boolean _backfill) {
        addSeries(_data, _name, _backfill, false);
    }

    public void addSeries(double[] _data, String _name, boolean _backfill, boolean _isMaximum) {
        int bins = (_data.length + binSize - 1) / binSize;
        if (numBins < 0) {
            numBins = bins;
        } else if (bins != numBins) {
            throw new LogicError(String.format("Series %s has %d bins, expected %d", _name, bins, numBins));
        }
        double[] samples = _data.clone();
        double last = 0.0;
        for (int i = 0; i < samples.length; i++) {
            if (Double.isNaN(samples[i])) {
                samples[i] = _backfill ? last : 0.0;
            }
            last = samples[i];
        }
        double[] binned = new double[bins];
        for (int bin = 0; bin < bins; bin++) {
            int from = bin * binSize;
            int to = Math.min(samples.length, from + binSize);
            DoubleSummaryStatistics stats = Arrays.stream(samples, from, to).summaryStatistics();
            if (_isMaximum) {
                binned[bin] = stats.getMax();
            } else {
                binned[bin] = stats.getAverage();
            }
        }
        series.add(binned);
        names.add(_name);
    }

    public int getNumSeries() {
        return series.size();
    }

    public double[] getSeries(int _index) {
        return series.get(_index);
    }

    public String getName(int _index) {
        return names.get(_index);
    }

    public DoubleSummaryStatistics getSeriesStats(int _index) {
        return Arrays.stream(series.get(_index)).summaryStatistics();
    }

    /** Multiplies a series by the samples per second, turning values per sample into values per second. */
    public void scaleSeriesForSampleRate(int _index) {
        double[] data = series.get(_index);
        for (int i = 0; i < data.length; i++) {
            data[i] *= samplesPerSecond;
        }
    }

    public void addDataPerFrame(List<double[]> _data) {
        dataPerFrame.add(_data);
    }

    public List<double[]> getDataPerFrameForSeries(int _index) {
        return dataPerFrame.get(_index);
    }

    public void setAverageForSeries(double _average, boolean _isPerFrame) {
        averages.add(_average);
        averageIsPerFrame.add(_isPerFrame);
    }

    public double getAverageSeriesValue(int _index) {
        return averages.get(_index);
    }

    public boolean doesSeriesContainValuesPerFrame(int _index) {
        return averageIsPerFrame.get(_index);
    }

    /** The start time of each bin, in milliseconds. */
    public double[] getTimes() {
        double[] times = new double[Math.max(numBins, 1)];
        for (int i = 0; i < times.length; i++) {
            times[i] = (double) startIndex * 1000.0 / samplesPerSecond + i * getBinDurationMs();
        }
        return times;
    }

    public double getBinDurationMs() {
        return binSize * 1000.0 / samplesPerSecond;
    }
}
