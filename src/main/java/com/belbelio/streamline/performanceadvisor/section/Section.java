package com.belbelio.streamline.performanceadvisor.section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The output of one analyser: a named list of elements. A section of a user region is named
 * "&lt;region&gt;_&lt;name&gt;", which is how the JSON renderer gathers a region's sections.
 */
public class Section
{
    private final String name;
    private final List<Element> elements;
    private final String regionName;

    /** An empty section, from an analyser that has nothing to report. */
    public Section()
    {
        this(null, Collections.emptyList(), null);
    }

    public Section(String _name, List<Element> _elements)
    {
        this(_name, _elements, null);
    }

    public Section(String _name, List<Element> _elements, String _regionName)
    {
        this.name = (_regionName == null || _name == null) ? _name : _regionName + "_" + _name; //$NON-NLS-1$
        this.elements = new ArrayList<>(_elements);
        this.regionName = _regionName;
    }

    public String getName()
    {
        return name;
    }

    public List<Element> getElements()
    {
        return elements;
    }

    /** The user region the section belongs to, or null for the whole capture. */
    public String getRegionName()
    {
        return regionName;
    }

    public boolean isEmpty()
    {
        return name == null || elements.isEmpty();
    }
}
