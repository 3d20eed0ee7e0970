/*
 * Holds the settings of one timeline chart and moves them between memory, copies and XML
 * attributes. loadAttributes expects the parser to be positioned on a chart element, and
 * saveAttributes expects the generator to have just started one. Both use the same attribute names
 * and the same defaults, so a saved config loads back with the same values. matches compares two
 * configs field by field, and clone gives an independent copy whose fields can be changed
 * separately.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The settings of one timeline chart (without its series). Saved as the attributes of
 * the &lt;chart&gt; element.
 */
public class ChartConfig implements Cloneable
{
    /**
     * Used three times: as the initial height, as the fallback when the height attribute is
     * missing on load, and as the comparison value passed for height on save.
     */
    public static final int DEFAULT_HEIGHT = 70;

    /**
     * Package-private, unlike the other attribute names, so other classes in this package can read
     * the title attribute directly.
     */
    static final String ATTR_TITLE = "title"; //$NON-NLS-1$
    private static final String ATTR_COMPOSITION = "series_composition"; //$NON-NLS-1$
    private static final String ATTR_RENDERING = "rendering_type"; //$NON-NLS-1$
    private static final String ATTR_AVERAGE_SELECTION = "average_selection"; //$NON-NLS-1$
    private static final String ATTR_AVERAGE_CORES = "average_cores"; //$NON-NLS-1$
    private static final String ATTR_PERCENTAGE = "percentage"; //$NON-NLS-1$
    private static final String ATTR_HEIGHT = "height"; //$NON-NLS-1$
    private static final String ATTR_OPEN = "open"; //$NON-NLS-1$
    private static final String ATTR_HEATMAP_LINE = "heatmap_line"; //$NON-NLS-1$

    /**
     * Never null, because setTitle turns a null argument into the empty string.
     */
    private @NonNull String m_title = ""; //$NON-NLS-1$
    private @NonNull SeriesComposition m_seriesComposition = SeriesComposition.DEFAULT;
    private @NonNull GraphRenderingType m_renderingType = GraphRenderingType.DEFAULT;
    private boolean m_averageSelection;
    private boolean m_averageCores;
    private boolean m_percentage;
    private int m_height = DEFAULT_HEIGHT;
    private boolean m_open;
    private boolean m_heatMapLineEnabled;
    /** The thread or process a visual annotation chart shows; null for counter charts. */
    private @Nullable AbstractPerVmId m_id;

    @Override
    public ChartConfig clone()
    {
        try
        {
            // Object.clone copies each field as it is, so both copies share the same m_id
            // reference, while strings and enum constants are immutable anyway.
            return (ChartConfig) super.clone();
        }
        catch (final CloneNotSupportedException e)
        {
            // Cannot happen while this class implements Cloneable; wrapping the checked exception
            // lets callers skip a try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether _other configures the same chart. The height and whether it is open are
     * view state and are not compared; with _ignoreViewState false they are.
     */
    public boolean matches(final @NonNull ChartConfig _other, final boolean _ignoreViewState)
    {
        // Objects.equals makes two null ids match, so any two counter charts can compare equal on
        // this term.
        final boolean same = m_title.equals(_other.m_title)
                && m_seriesComposition == _other.m_seriesComposition
                && m_renderingType == _other.m_renderingType
                && m_averageSelection == _other.m_averageSelection
                && m_averageCores == _other.m_averageCores
                && m_percentage == _other.m_percentage
                && Objects.equals(m_id, _other.m_id);
        // When the content differs, the result is false either way. When view state is ignored,
        // the content result is final. The heat map line flag is also left out in that case, along
        // with height and open.
        if (!same || _ignoreViewState)
        {
            return same;
        }
        return m_height == _other.m_height && m_open == _other.m_open
                && m_heatMapLineEnabled == _other.m_heatMapLineEnabled;
    }

    public @NonNull String getTitle()
    {
        return m_title;
    }

    public void setTitle(final String _title)
    {
        // Keeps the non-null invariant of m_title.
        m_title = _title == null ? "" : _title; //$NON-NLS-1$
    }

    public @NonNull SeriesComposition getSeriesComposition()
    {
        return m_seriesComposition;
    }

    public void setSeriesComposition(final @NonNull SeriesComposition _seriesComposition)
    {
        m_seriesComposition = _seriesComposition;
    }

    public @NonNull GraphRenderingType getRenderingType()
    {
        return m_renderingType;
    }

    public void setRenderingType(final @NonNull GraphRenderingType _renderingType)
    {
        m_renderingType = _renderingType;
    }

    public boolean isAverageSelection()
    {
        return m_averageSelection;
    }

    public void setAverageSelection(final boolean _averageSelection)
    {
        m_averageSelection = _averageSelection;
    }

    public boolean isAverageCores()
    {
        return m_averageCores;
    }

    public void setAverageCores(final boolean _averageCores)
    {
        m_averageCores = _averageCores;
    }

    public boolean isPercentage()
    {
        return m_percentage;
    }

    public void setPercentage(final boolean _percentage)
    {
        m_percentage = _percentage;
    }

    public int getHeight()
    {
        return m_height;
    }

    public void setHeight(final int _height)
    {
        m_height = _height;
    }

    public boolean isOpen()
    {
        return m_open;
    }

    public void setOpen(final boolean _open)
    {
        m_open = _open;
    }

    public boolean isHeatMapLineEnabled()
    {
        return m_heatMapLineEnabled;
    }

    public void setHeatMapLineEnabled(final boolean _heatMapLineEnabled)
    {
        m_heatMapLineEnabled = _heatMapLineEnabled;
    }

    public @Nullable AbstractPerVmId getID()
    {
        return m_id;
    }

    public void setID(final @Nullable AbstractPerVmId _id)
    {
        m_id = _id;
    }

    /**
     * Reads the attributes of the &lt;chart&gt; element the parser is on.
     */
    void loadAttributes(final @NonNull XMLParser _parser)
    {
        // A missing title attribute loads as the empty string.
        setTitle(_parser.getAttribute(ATTR_TITLE, "")); //$NON-NLS-1$
        // A missing or unrecognised name falls back to DEFAULT instead of failing, so files
        // holding names this build lacks still load.
        m_seriesComposition = parseEnum(SeriesComposition.class, _parser.getAttribute(ATTR_COMPOSITION, null),
                SeriesComposition.DEFAULT);
        m_renderingType = parseEnum(GraphRenderingType.class, _parser.getAttribute(ATTR_RENDERING, null),
                GraphRenderingType.DEFAULT);
        // A missing boolean attribute reads as false, matching the third argument used for it in
        // saveAttributes.
        m_averageSelection = _parser.isAttributeSet(ATTR_AVERAGE_SELECTION, false);
        m_averageCores = _parser.isAttributeSet(ATTR_AVERAGE_CORES, false);
        m_percentage = _parser.isAttributeSet(ATTR_PERCENTAGE, false);
        // A missing height yields DEFAULT_HEIGHT, for example 70.
        m_height = _parser.getIntegerAttribute(ATTR_HEIGHT, DEFAULT_HEIGHT);
        m_open = _parser.isAttributeSet(ATTR_OPEN, false);
        m_heatMapLineEnabled = _parser.isAttributeSet(ATTR_HEATMAP_LINE, false);
    }

    /**
     * Writes the attributes of the &lt;chart&gt; element just started.
     */
    void saveAttributes(final @NonNull XMLGenerator _gen) throws IOException
    {
        // These three are written on every save, even at their defaults. The enum names written
        // here are exactly what parseEnum matches on load.
        _gen.addAttribute(ATTR_TITLE, m_title);
        _gen.addAttribute(ATTR_COMPOSITION, m_seriesComposition.name());
        _gen.addAttribute(ATTR_RENDERING, m_renderingType.name());
        // Each third argument equals the default that loadAttributes uses for the same attribute.
        _gen.addAttributeNot(ATTR_AVERAGE_SELECTION, m_averageSelection, false);
        _gen.addAttributeNot(ATTR_AVERAGE_CORES, m_averageCores, false);
        _gen.addAttributeNot(ATTR_PERCENTAGE, m_percentage, false);
        _gen.addAttributeNot(ATTR_HEIGHT, m_height, DEFAULT_HEIGHT);
        _gen.addAttributeNot(ATTR_OPEN, m_open, false);
        _gen.addAttributeNot(ATTR_HEATMAP_LINE, m_heatMapLineEnabled, false);
    }

    /**
     * The constant of _type named _name (any case), or _default.
     */
    static <E extends Enum<E>> @NonNull E parseEnum(final Class<E> _type, final @Nullable String _name,
            final @NonNull E _default)
    {
        // A null name returns _default without scanning the constants.
        if (_name != null)
        {
            for (final E value : _type.getEnumConstants())
            {
                // Constants are checked in declaration order, and the first one whose name equals
                // _name ignoring case is returned. For example, both "stacked" and "STACKED" would
                // pick a constant named STACKED.
                if (value.name().equalsIgnoreCase(_name))
                {
                    return value;
                }
            }
        }
        // Reached for a null name or when no constant matches.
        return _default;
    }
}
