package com.belbelio.streamline.common.model.counters;

/**
 * How the series of one chart are drawn together.
 */
public enum SeriesComposition
{
    /** Each series drawn on top of the sum of the ones before. */
    STACKED(ModelMessages.SeriesComposition_STACKED),
    /** Each series drawn from zero, over the others. */
    OVERLAY(ModelMessages.SeriesComposition_OVERLAY),
    /** As overlay, on a logarithmic scale. */
    LOG10(ModelMessages.SeriesComposition_LOG10),
    /** The images of visual annotations; fixed for such charts. */
    VISUAL_ANNOTATION(ModelMessages.SeriesComposition_VISUAL_ANNOTATION);

    public static final SeriesComposition DEFAULT = STACKED;

    private final String m_presentationName;

    private SeriesComposition(String _presentationName)
    {
        m_presentationName = _presentationName;
    }

    public String getPresentationName()
    {
        return m_presentationName;
    }

    /** Whether a chart may be switched to this composition by the user. */
    public boolean canBeSwitchedTo()
    {
        return this != VISUAL_ANNOTATION;
    }
}
