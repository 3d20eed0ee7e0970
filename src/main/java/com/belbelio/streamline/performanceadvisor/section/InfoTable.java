/*
 * Holds a titled list of name/value rows as a TABLE element and turns them into a map for JSON
 * output, keeping the rows in the order they were first added.
 */
package com.belbelio.streamline.performanceadvisor.section;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of named values, such as the facts about a capture.
 */
public class InfoTable extends Element
{
    private final String title;
    /**
     * Insertion-ordered, so adding a name that already exists replaces its value but keeps its
     * original position.
     */
    private final LinkedHashMap<String, String> rows = new LinkedHashMap<>();

    public InfoTable(String _title)
    {
        super(ElementType.TABLE);
        this.title = _title;
    }

    public InfoTable add(String _name, String _value)
    {
        // A null value is stored as an empty string, so the stored rows never hold null values.
        rows.put(_name, _value == null ? "" : _value); //$NON-NLS-1$
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public Map<String, String> getRows()
    {
        return rows;
    }

    /** Each value under its name's property name. */
    @Override
    public LinkedHashMap<String, String> asMap()
    {
        LinkedHashMap<String, String> json = new LinkedHashMap<>();
        for (Map.Entry<String, String> row : rows.entrySet())
        {
            json.put(formatPropertyName(row.getKey()), row.getValue());
        }
        return json;
    }
}
