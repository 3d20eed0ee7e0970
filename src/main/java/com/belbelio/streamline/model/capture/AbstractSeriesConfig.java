/*
 * Holds the settings that every series kind shares, and maps them to and from XML attributes.
 * Subclasses supply the expansion into plain series and their own save, and they call
 * saveAttributes and loadAttributes for the shared part. Colour is written as "#rrggbb" by
 * encodeColor and read back by decodeColor, which falls back to the current colour on text it
 * cannot read. equals compares the class and all five settings, while hashCode uses only name,
 * units and display. clone and copySettingsTo give the copy its own RGB instance, so changing the
 * RGB fields of one object does not change the other.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.RGB;

/**
 * What a plain series and a wildcard series have in common: name, description,
 * units, colour and display.
 */
public abstract class AbstractSeriesConfig implements Cloneable
{
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$
    private static final String ATTR_UNITS = "units"; //$NON-NLS-1$
    private static final String ATTR_COLOR = "color"; //$NON-NLS-1$
    private static final String ATTR_DISPLAY = "display"; //$NON-NLS-1$

    private @NonNull String m_name = ""; //$NON-NLS-1$
    private @NonNull String m_descriptionFormat = ""; //$NON-NLS-1$
    private @NonNull String m_units = ""; //$NON-NLS-1$
    /**
     * White is the starting colour, and it stays when a loaded element has no readable color
     * attribute, because loadAttributes passes the current m_color as the fallback.
     */
    private @NonNull RGB m_color = new RGB(255, 255, 255);
    private @NonNull CounterDisplay m_display = CounterDisplay.ACCUMULATE;

    /**
     * The plain series this stands for, given the capture's sources.
     */
    public abstract @NonNull List<@NonNull SeriesConfig> createSeriesFromSources(@NonNull IAllBinDataProvider _allBinData);

    /**
     * Whether this series was made by expanding a wildcard series.
     */
    public abstract boolean isExpandedSeries();

    public abstract void save(@NonNull XMLGenerator _gen) throws IOException;

    @Override
    public AbstractSeriesConfig clone()
    {
        try
        {
            // Object.clone copies the fields as they are; the strings and the enum value can be
            // shared because they are immutable, but the RGB gets a new instance.
            final AbstractSeriesConfig result = (AbstractSeriesConfig) super.clone();
            result.m_color = new RGB(m_color.red, m_color.green, m_color.blue);
            return result;
        }
        catch (final CloneNotSupportedException e)
        {
            // The class implements Cloneable, so super.clone is not expected to throw; the checked
            // exception is wrapped as unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether _other has the same settings; with _ignoreColor the colours may differ.
     */
    public boolean matches(final @NonNull AbstractSeriesConfig _other, final boolean _ignoreColor)
    {
        // The runtime class must match, so a SeriesConfig never matches a WildcardSeriesConfig,
        // even with identical settings.
        return getClass() == _other.getClass()
                && m_name.equals(_other.m_name)
                && m_descriptionFormat.equals(_other.m_descriptionFormat)
                && m_units.equals(_other.m_units)
                && m_display == _other.m_display
                && (_ignoreColor || m_color.equals(_other.m_color));
    }

    @Override
    public boolean equals(final Object _other)
    {
        return _other instanceof AbstractSeriesConfig && matches((AbstractSeriesConfig) _other, false);
    }

    @Override
    public int hashCode()
    {
        // The hash uses only fields that equals also compares, so two equal objects always produce
        // the same hash.
        return Objects.hash(m_name, m_units, m_display);
    }

    public @NonNull String getName()
    {
        return m_name;
    }

    public void setName(final String _name)
    {
        // Null is stored as "", which keeps the @NonNull field and the string compares in matches
        // valid.
        m_name = _name == null ? "" : _name; //$NON-NLS-1$
    }

    public @NonNull String getDescriptionFormat()
    {
        return m_descriptionFormat;
    }

    public void setDescriptionFormat(final String _description)
    {
        m_descriptionFormat = _description == null ? "" : _description; //$NON-NLS-1$
    }

    public @NonNull String getUnits()
    {
        return m_units;
    }

    public void setUnits(final String _units)
    {
        m_units = _units == null ? "" : _units; //$NON-NLS-1$
    }

    public @NonNull RGB getColor()
    {
        return m_color;
    }

    /**
     * The given RGB object itself is stored, not a copy.
     */
    public void setColor(final @NonNull RGB _color)
    {
        m_color = _color;
    }

    public @NonNull CounterDisplay getDisplay()
    {
        return m_display;
    }

    public void setDisplay(final @NonNull CounterDisplay _display)
    {
        m_display = _display;
    }

    /**
     * Copies the shared settings of this series to _target.
     */
    protected void copySettingsTo(final @NonNull AbstractSeriesConfig _target)
    {
        _target.m_name = m_name;
        _target.m_descriptionFormat = m_descriptionFormat;
        _target.m_units = m_units;
        // The target gets a fresh RGB, so the two configs do not share one mutable colour object.
        _target.m_color = new RGB(m_color.red, m_color.green, m_color.blue);
        _target.m_display = m_display;
    }

    protected void loadAttributes(final @NonNull XMLParser _parser)
    {
        // Absent attributes read as "", the same value a setter stores for null.
        m_name = _parser.getAttribute(ATTR_NAME, ""); //$NON-NLS-1$
        m_descriptionFormat = _parser.getAttribute(ATTR_DESCRIPTION, ""); //$NON-NLS-1$
        m_units = _parser.getAttribute(ATTR_UNITS, ""); //$NON-NLS-1$
        // Passing m_color as the default keeps the existing colour when the attribute is missing
        // or is not valid hex.
        m_color = decodeColor(_parser.getAttribute(ATTR_COLOR, null), m_color);
        // A missing display attribute is passed on as null, with ACCUMULATE as the default.
        m_display = ChartConfig.parseEnum(CounterDisplay.class, _parser.getAttribute(ATTR_DISPLAY, null),
                CounterDisplay.ACCUMULATE);
    }

    protected void saveAttributes(final @NonNull XMLGenerator _gen) throws IOException
    {
        // Name, colour and display go through addAttribute, while description and units go through
        // addAttributeNotEmpty; loadAttributes reads any absent one back as "".
        _gen.addAttribute(ATTR_NAME, m_name);
        _gen.addAttributeNotEmpty(ATTR_DESCRIPTION, m_descriptionFormat);
        _gen.addAttributeNotEmpty(ATTR_UNITS, m_units);
        _gen.addAttribute(ATTR_COLOR, encodeColor(m_color));
        _gen.addAttribute(ATTR_DISPLAY, m_display.name());
    }

    /**
     * "#rrggbb".
     */
    static @NonNull String encodeColor(final @NonNull RGB _color)
    {
        // Each channel becomes two lowercase hex digits, for example RGB(255, 128, 0) gives
        // "#ff8000".
        return String.format("#%02x%02x%02x", Integer.valueOf(_color.red), Integer.valueOf(_color.green), //$NON-NLS-1$
                Integer.valueOf(_color.blue));
    }

    /**
     * Reads "#rrggbb" (or "rrggbb"); anything else gives _default.
     */
    static @NonNull RGB decodeColor(final String _text, final @NonNull RGB _default)
    {
        if (_text == null)
        {
            return _default;
        }
        // A leading '#' is optional, so "#ff8000" and "ff8000" decode the same way.
        final String hex = _text.startsWith("#") ? _text.substring(1) : _text; //$NON-NLS-1$
        try
        {
            // "ff8000" parses to 0xFF8000, and the shifts and masks give red 255, green 128 and
            // blue 0; only the low 24 bits are used, and empty or non-hex text throws and returns
            // _default.
            final int value = Integer.parseInt(hex, 16);
            return new RGB((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
        }
        catch (final NumberFormatException e)
        {
            return _default;
        }
    }
}
