/*
 * Holds an optional chart data object and answers chart queries from it, falling back to fixed
 * defaults when none is set: not soloable, no sources, an empty title, one core and the stacked
 * type. After dispose clears the reference, every getter returns those defaults again.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.timeline.ChartType;

/**
 * Model holding the chart data of a graph.
 */
public class GraphModel {

    /**  Data for the graph */
    private ChartData mChartData;


    public void dispose() {
        mChartData = null;
    }

    public ChartData getChartData() {
        return mChartData;
    }

    public void setChartData(ChartData chartData) {
        this.mChartData = chartData;
    }

    public boolean isSoloable() {
        if (mChartData != null)
            return mChartData.getChart().isSoloable();
        return false;
    }

    public int getSourceCount() {
        if (mChartData != null)
            return mChartData.getChart().getSources().size();
        return 0;
    }

    public String getTitle() {
        if (mChartData != null)
            return mChartData.getChart().getTitle();
        return "";
    }

    public int getCoreCount() {
        if (mChartData != null)
            return mChartData.getCoreCount();
        // One core is the no-data default, so callers that test for more than one core treat a
        // model without data as single-core.
        return 1;
    }

    public ChartType getChartType() {
        if (mChartData != null)
            return mChartData.getChart().getType();
        return ChartType.STACKED;
    }
}
