/*
 * Holds a gauge's title, value, maximum and unit for renderers to draw. Only the value goes into
 * JSON, keyed by the title turned into a property name.
 */
package com.belbelio.streamline.performanceadvisor.section;

import java.util.HashMap;

/**
 * A single value shown against its maximum.
 */
public class GaugeChart extends Element
{
    private final String title;
    private final double value;
    private final double max;
    private final Unit unit;

    public GaugeChart(String _title, double _value, double _max, Unit _unit)
    {
        super(ElementType.GAUGE);
        this.title = _title;
        this.value = _value;
        this.max = _max;
        this.unit = _unit;
    }

    public String getTitle()
    {
        return title;
    }

    public double getValue()
    {
        return value;
    }

    public double getMax()
    {
        return max;
    }

    public Unit getUnit()
    {
        return unit;
    }

    /** The value under the title's property name. */
    @Override
    public HashMap<String, Double> asMap()
    {
        // A new map is built on each call and holds exactly one entry.
        HashMap<String, Double> json = new HashMap<>();
        // A title of "Frame Time (ms)" gives the key "frame_time_ms". The maximum and the unit are
        // not put in the map.
        json.put(formatPropertyName(title), value);
        return json;
    }
}
