package com.belbelio.streamline.common.model.counters;

/**
 * How the series of a chart are drawn.
 */
public enum GraphRenderingType
{
    /** An area filled below the line. */
    FILLED(ModelMessages.GraphRenderingType_FILLED),
    /** A line. */
    LINE(ModelMessages.GraphRenderingType_LINE),
    /** A bar per bin. */
    BAR(ModelMessages.GraphRenderingType_BAR),
    /** A colour per bin. */
    HEATMAP(ModelMessages.GraphRenderingType_HEATMAP);

    public static final GraphRenderingType DEFAULT = FILLED;

    private final String m_presentationName;

    private GraphRenderingType(String _presentationName)
    {
        m_presentationName = _presentationName;
    }

    public String getPresentationName()
    {
        return m_presentationName;
    }
}
