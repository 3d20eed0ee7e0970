/*
 * Collects named Y series for a LINE element that share the chart's title, axis labels and X start
 * and step. addSeries appends to two parallel lists, and asMap walks them by index to build a
 * JsonLineMetric for each non-empty series at the centiles the caller passes.
 */
package com.belbelio.streamline.performanceadvisor.section;

import com.belbelio.streamline.performanceadvisor.common.LogicError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A line chart of series that share one Y axis, against evenly spaced X values.
 */
public class LineChart extends Element
{
    private final String title;
    private final String xlabel;
    private final String ylabel;
    private final double xdataStart;
    private final double xdataStep;
    /**
     * labels and ydata are parallel: index i in each belongs to the same series, and addSeries
     * always adds to both together.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<double[]> ydata = new ArrayList<>();

    public LineChart(String _title, String _xlabel, String _ylabel, double _xdataStart, double _xdataStep)
    {
        super(ElementType.LINE);
        this.title = _title;
        this.xlabel = _xlabel;
        this.ylabel = _ylabel;
        this.xdataStart = _xdataStart;
        this.xdataStep = _xdataStep;
    }

    public void addSeries(String _label, double[] _data)
    {
        // The check runs before either list changes, so a rejected duplicate leaves both lists
        // untouched.
        if (labels.contains(_label))
        {
            throw new LogicError(String.format("Each series in a chart must have a unique name (%s)", _label));
        }
        labels.add(_label);
        ydata.add(_data);
    }

    public String getTitle()
    {
        return title;
    }

    public String getXLabel()
    {
        return xlabel;
    }

    public String getYLabel()
    {
        return ylabel;
    }

    public double getXDataStart()
    {
        return xdataStart;
    }

    public double getXDataStep()
    {
        return xdataStep;
    }

    public List<String> getLabels()
    {
        return labels;
    }

    public List<double[]> getYData()
    {
        return ydata;
    }

    /** The statistics of each series that has values, under the series' property name. */
    public Map<String, Object> asMap(int[] _centiles)
    {
        // A LinkedHashMap keeps the series in the order they were added.
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = 0; i < labels.size(); i++)
        {
            // Series with no values get no entry: with series A, B (empty) and C, the map holds
            // only A and C.
            if (ydata.get(i).length > 0)
            {
                json.put(formatPropertyName(labels.get(i)), new JsonLineMetric(ydata.get(i), _centiles));
            }
        }
        return json;
    }
}
