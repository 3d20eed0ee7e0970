package com.belbelio.streamline.performanceadvisor.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One chart of the report definition. It names a chart of the capture (or aliases for it), or
 * lists series with counter expressions; it may carry a type for special handling, a budget
 * threshold, units and a description.
 */
public class SectionDefinition
{
    private String id;
    private String title;
    private String chartName;
    private List<String> chartAliases;
    private String description;
    private String type;
    private String units;
    private Double threshold;
    private List<SeriesDefinition> series;

    public SectionDefinition()
    {
    }

    public SectionDefinition(String _id, String _title, String _chartName, String _units)
    {
        this.id = _id;
        this.title = _title;
        this.chartName = _chartName;
        this.units = _units;
    }

    public String getId()
    {
        return id == null ? "" : id; //$NON-NLS-1$
    }

    public Optional<String> getTitle()
    {
        return Optional.ofNullable(title);
    }

    public String getChartName()
    {
        return chartName == null ? "" : chartName; //$NON-NLS-1$
    }

    public List<String> getChartAliases()
    {
        return chartAliases == null ? new ArrayList<>() : chartAliases;
    }

    public Optional<String> getDescription()
    {
        return Optional.ofNullable(description);
    }

    public Optional<String> getType()
    {
        return Optional.ofNullable(type);
    }

    public String getUnits()
    {
        return units == null ? "" : units; //$NON-NLS-1$
    }

    public Optional<Double> getThreshold()
    {
        return Optional.ofNullable(threshold);
    }

    public List<SeriesDefinition> getSeries()
    {
        if (series == null)
        {
            series = new ArrayList<>();
        }
        return series;
    }
}
