/*
 * Holds one series of a graph configuration snippet: a colour plus name, description, expression
 * and unit text. Its setters turn null text into an empty string, so the getters, equals and save
 * never see null text. equals compares all five fields, and save writes them as attributes of a
 * single empty series element through the supplied XML generator.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.vision.ViColor;

import java.io.IOException;

public class GraphConfigSnippetSeries
{
    private ViColor mColor;
    private String mName;
    private String mDescription;
    private String mExpression;
    private String mUnit;

    /**
     * Starts every text field empty and the colour as a default ViColor.
     */
    public GraphConfigSnippetSeries()
    {
        setColor(new ViColor());
        setName("");
        setDescription("");
        setExpression("");
        setUnit("");
    }

    /**
     * Text arguments go through the setters, so nulls here become empty strings; the colour is
     * stored as passed.
     */
    public GraphConfigSnippetSeries(ViColor color, String name, String description, String expression, String unit)
    {
        setColor(color);
        setName(name);
        setDescription(description);
        setExpression(expression);
        setUnit(unit);
    }

    public ViColor getColor()
    {
        return mColor;
    }

    public void setColor(ViColor color)
    {
        mColor = color;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Null becomes an empty string; the description, expression and unit setters follow the same
     * rule, which is what lets equals and save call methods on these fields without a null check.
     */
    public void setName(String value)
    {
        if (value != null)
        {
            mName = value;
        }
        else
        {
            mName = "";
        }
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String value)
    {
        if (value != null)
        {
            mDescription = value;
        }
        else
        {
            mDescription = "";
        }
    }

    public String getExpression()
    {
        return mExpression;
    }

    public void setExpression(String value)
    {
        if (value != null)
        {
            mExpression = value;
        }
        else
        {
            mExpression = "";
        }
    }

    public String getUnit()
    {
        return mUnit;
    }

    public void setUnit(String value)
    {
        if (value != null)
        {
            mUnit = value;
        }
        else
        {
            mUnit = "";
        }
    }

    /**
     * Returns true only when colour, name, description, expression and unit all match; text is
     * compared exactly, including case and outer whitespace, even though save trims it. Because
     * the parameter is this class, it is chosen only when the argument's static type is
     * GraphConfigSnippetSeries.
     */
    public boolean equals(GraphConfigSnippetSeries series)
    {
        if (! series.getColor().equals(getColor()))
        {
            return false;
        }

        if (! series.getName().equals(getName()))
        {
            return false;
        }

        if (! series.getDescription().equals(getDescription()))
        {
            return false;
        }

        if (! series.getExpression().equals(getExpression()))
        {
            return false;
        }

        if (! series.getUnit().equals(getUnit()))
        {
            return false;
        }

        return true;
    }

    public void save(XMLGenerator xml) throws IOException
    {
        xml.startEmptyTag("series");
        // The colour is written as 0x followed by ViColor's hex string, and text fields are
        // trimmed, so two series that differ only in outer whitespace save identically.
        xml.addAttribute("color", "0x" + mColor.toHexString());
        xml.addAttribute("name", mName.trim());
        xml.addAttribute("description", mDescription.trim());
        xml.addAttribute("expression", mExpression.trim());
        xml.addAttribute("unit", mUnit.trim());
    }
}
