package com.belbelio.streamline.performanceadvisor.section;

import java.util.Locale;
import java.util.Map;

/**
 * One part of a report section: a text, a table or a chart. Elements that can stand in a JSON
 * report return their content from {@link #asMap()}; the others throw
 * UnsupportedOperationException and are drawn by their type.
 */
public abstract class Element
{
    private final ElementType elementType;
    private boolean excludeFromJson = false;
    private boolean excludeFromCsv = false;

    protected Element(ElementType _elementType)
    {
        this.elementType = _elementType;
    }

    public ElementType getElementType()
    {
        return elementType;
    }

    /** The element as a JSON hierarchy of maps, lists and values. */
    public Map<String, ?> asMap()
    {
        throw new UnsupportedOperationException(elementType + " has no JSON map"); //$NON-NLS-1$
    }

    /** The object to serialise for an interactive element of a JSON report. */
    public Object asJsonReportElement()
    {
        throw new UnsupportedOperationException(elementType + " has no JSON report element"); //$NON-NLS-1$
    }

    public boolean getExcludeFromJson()
    {
        return excludeFromJson;
    }

    public void setExcludeFromJson(boolean _exclude)
    {
        this.excludeFromJson = _exclude;
    }

    public boolean getExcludeFromCsv()
    {
        return excludeFromCsv;
    }

    public void setExcludeFromCsv(boolean _exclude)
    {
        this.excludeFromCsv = _exclude;
    }

    /**
     * A JSON property name made from a display name: lower case, each run of other characters
     * than letters and digits as one '_', none at either end. "Non-Fragment activity (%)" gives
     * "non_fragment_activity".
     */
    public static String formatPropertyName(String _name)
    {
        String name = _name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        return name.replaceAll("^_+|_+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
