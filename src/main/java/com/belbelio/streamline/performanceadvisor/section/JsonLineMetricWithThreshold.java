package com.belbelio.streamline.performanceadvisor.section;

import java.util.Arrays;

/**
 * Series statistics with the budget they are measured against, and the share of values over it
 * in percent.
 */
public class JsonLineMetricWithThreshold extends JsonLineMetric
{
    private Double threshold;
    private Double percentageOverThreshold;

    public JsonLineMetricWithThreshold(double[] _data, int[] _centiles, double _threshold)
    {
        super(_data, _centiles);
        this.threshold = _threshold;
        long over = Arrays.stream(_data).filter(v -> v > _threshold).count();
        this.percentageOverThreshold = _data.length == 0 ? 0.0 : 100.0 * over / _data.length;
    }

    public double getThreshold()
    {
        return threshold;
    }

    public double getPercentageOverThreshold()
    {
        return percentageOverThreshold;
    }
}
