/*
 * Builds per-frame chart data from four frames at 60 frames per second, adds one series given as a
 * plain array, and checks that the chart is a dual-axis line chart with one Y series. The cast
 * fails the test if another chart type comes back.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.belbelio.streamline.performanceadvisor.counterseries.FrameMetricSeries;
import com.belbelio.streamline.performanceadvisor.section.DualAxisLineChart;

/**
 * A per-frame chart drawn from the frame rate and the series added to it.
 */
public class PerFrameChartDataTest
{
    @Test
    public void chartOfASeriesAddedAsPlainArray()
    {
        FrameMetricSeries fps = new FrameMetricSeries("Frames Per Second", new double[] {60, 60, 60, 60});
        PerFrameChartData data = new PerFrameChartData(1, 1000, fps, 0, 4, false, "Whole capture", 4);
        data.addSeries(new double[] {1, 2, 3, 4}, "Cycles", true);

        DualAxisLineChart chart = (DualAxisLineChart) data.getChart();

        // One Y data entry for the one series that was added.
        assertEquals(1, chart.getYData().size());
    }
}
