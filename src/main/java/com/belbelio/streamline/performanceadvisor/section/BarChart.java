package com.belbelio.streamline.performanceadvisor.section;

import com.belbelio.streamline.performanceadvisor.capturedata.BoundnessType;
import com.belbelio.streamline.performanceadvisor.common.LogicError;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds data from Execution phase of the bar chart plotter analyser. This type is used to create
 * a JSON serialisable object.
 */
public class BarChart extends Element
{
    private String[] names;
    private double[] values;
    private double max;
    private Unit unit;
    private String title;
    private String chartTitle;
    private String group;

    public BarChart(String name, double value, double max, Unit unit, String title, String chartTitle, String group)
    {
        // Wraps a single value into a one-bar chart.
        this(new String[] {name}, new double[] {value}, max, unit, title, chartTitle, group);
    }

    /** Create a Bar Chart object with user-defined bar names and values. */
    public BarChart(String[] names, double[] values, double max, Unit unit,
                    String title, String chartTitle, String group)
    {
        super(ElementType.BAR);
        // Names and values are paired by index, so their lengths must match. Both arrays are
        // stored as given, without copying.
        if (names.length != values.length)
        {
            throw new LogicError("BarChart: array length mismatch");
        }
        // Only this title gets the unit suffix; chartTitle is stored unchanged. asMap() uses this
        // suffixed title as its key.
        this.title = title + " (" + unit + ")";
        this.names = names;
        this.values = values;
        this.max = max;
        this.unit = unit;
        this.chartTitle = chartTitle;
        this.group = group;
    }

    public static BarChart create(Map<BoundnessType, Double> boundnessPercentages,
                                  double max, Unit unit,
                                  String title, String chartTitle, String group)
    {
        // Names and values are read from the same unmodified map, so both iterate in the same
        // order and bar i keeps its own value. Bars appear in the map's iteration order.
        String[] names = boundnessPercentages.keySet().stream()
                .map(Enum::toString)
                .toArray(i -> new String[i]);

        double[] values = boundnessPercentages.values().stream()
                .mapToDouble(Double::doubleValue)
                .toArray();

        return new BarChart(names, values, max, unit, title, chartTitle, group);
    }

    public String[] getNames()
    {
        return names;
    }

    public double[] getValues()
    {
        return values;
    }

    public Unit getUnit()
    {
        return unit;
    }

    public String getChartTitle()
    {
        return chartTitle;
    }
    public String getTitle()
    {
        return title;
    }

    public double getMax()
    {
        return max;
    }

    public String getGroup()
    {
        return group;
    }

    /**
     * Return the bar chart object as a JSON hierarchy represented as a map.
     * This is an intermediary format used when serialising to JSON.
     * Example:
     *
    "gpu_core_utilization": {
        "Non-Fragment compute activity": 9.704072640991333,
        "Non-Fragment linear activity": 0.27821619999408722
     *  }
     *
     * @return JSON map.
     */
    @Override
    public HashMap<String, HashMap<String, Double>> asMap()
    {
        HashMap<String, Double> groupJson = new HashMap<>();
        for (int i = 0; i < names.length; ++i)
        {
            // Names that format to the same key overwrite each other, and the later bar wins. A
            // HashMap does not keep bar order.
            groupJson.put(formatPropertyName(names[i]), values[i]);
        }

        HashMap<String, HashMap<String, Double>> jsonObj = new HashMap<>();
        jsonObj.put(formatPropertyName(title), groupJson);
        return jsonObj;
    }
}
