package com.belbelio.streamline.performanceadvisor.section;

import java.util.ArrayList;
import java.util.List;

/**
 * Elements shown side by side under one title, such as a set of gauges.
 */
public class ElementGroup extends Element
{
    private final String title;
    private final List<Element> elements;

    public ElementGroup(String _title, List<Element> _elements)
    {
        super(ElementType.GROUP);
        this.title = _title;
        this.elements = new ArrayList<>(_elements);
    }

    public String getTitle()
    {
        return title;
    }

    public List<Element> getElements()
    {
        return elements;
    }
}
