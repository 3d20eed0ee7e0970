/*
 * Adapts one series configuration into a chart source, reading the expression, units, name,
 * description (as the tooltip) and color from that configuration on each call.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.model.timeline.SeriesConfig;

import org.eclipse.swt.graphics.RGB;

/**
 * Group implementation for counter charts, allowing for string based expressions.
 */
public class CounterChartSource implements ChartSource {
    
    private SeriesConfig mSeries;
    
    /**
     * Holds a reference to the configuration, which every getter reads.
     */
    public CounterChartSource(SeriesConfig series) {
        mSeries = series;
    }
    
    public String getExpression() {
        return mSeries.getExpression();
    }
    
    public String getUnits() {
        return mSeries.getUnits();
    }
    
    @Override
    public String getName() {
        return mSeries.getName();
    }
    
    @Override
    public String getTooltip() {
        return mSeries.getDescription();
    }
    
    @Override
    public RGB getRGB() {
        return mSeries.getColor();
    }
    
    /**
     * Always fully opaque.
     */
    @Override
    public int getAlpha() {
        return 255;
    }
}
