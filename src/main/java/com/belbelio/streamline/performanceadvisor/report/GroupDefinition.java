/*
 * Holds one group of the report definition. Gson can fill its fields from the definition file
 * through the no-argument constructor, and the getters turn absent fields into "" or an empty
 * list.
 */
package com.belbelio.streamline.performanceadvisor.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of charts of the report definition.
 */
public class GroupDefinition
{
    private String id;
    private String title;
    private String description;
    private List<SectionDefinition> charts;

    public GroupDefinition()
    {
    }

    public GroupDefinition(String _id, String _title, List<SectionDefinition> _charts)
    {
        this.id = _id;
        this.title = _title;
        this.charts = _charts;
    }

    public String getId()
    {
        return id == null ? "" : id; //$NON-NLS-1$
    }

    public String getTitle()
    {
        return title == null ? "" : title; //$NON-NLS-1$
    }

    public String getDescription()
    {
        return description == null ? "" : description; //$NON-NLS-1$
    }

    public List<SectionDefinition> getCharts()
    {
        // A missing charts list gives a new empty list on each call, so anything added to it is
        // not kept in the group.
        return charts == null ? new ArrayList<>() : charts;
    }
}
