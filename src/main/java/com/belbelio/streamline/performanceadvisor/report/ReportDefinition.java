package com.belbelio.streamline.performanceadvisor.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The charts of a report, in groups, as read from a report configuration file (JSON):
 * {"groups": [{"id", "title", "charts": [{"id", "title", "chartName", "chartAliases", "series":
 * [{"title", "expression", ...}], ...}]}]}.
 */
public class ReportDefinition
{
    private List<GroupDefinition> groups;

    public ReportDefinition()
    {
    }

    public ReportDefinition(List<GroupDefinition> _groups)
    {
        this.groups = _groups;
    }

    public List<GroupDefinition> getGroups()
    {
        return groups == null ? new ArrayList<>() : groups;
    }

    /** The charts of every group, in order. */
    public List<SectionDefinition> getCharts()
    {
        List<SectionDefinition> charts = new ArrayList<>();
        for (GroupDefinition group : getGroups())
        {
            charts.addAll(group.getCharts());
        }
        return charts;
    }
}
