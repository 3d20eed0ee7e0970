package com.belbelio.streamline.common.report.model;

import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.ZoomLevel;

/**
 * How finely the timeline of a capture is analysed: the zoom levels its analysis provides.
 */
public enum ResolutionMode
{
    /** Down to 1 ms bins. */
    NORMAL("normal", ReportModelMessages.ResolutionMode_NORMAL, Scales.LO_RES_ZOOM_LEVELS), //$NON-NLS-1$
    /** Down to 10 us bins. */
    HIGH("high", ReportModelMessages.ResolutionMode_HIGH, Scales.HI_RES_ZOOM_LEVELS), //$NON-NLS-1$
    /** Down to 1 us bins; large analyses. */
    ULTRAHIGH("ultra", ReportModelMessages.ResolutionMode_ULTRAHIGH, Scales.ULTRAHIGH_RES_ZOOM_LEVELS), //$NON-NLS-1$
    /** A single level of 100 ms bins. */
    SUMMARY("summary", ReportModelMessages.ResolutionMode_SUMMARY, Scales.SUMMARY_RES_ZOOM_LEVELS); //$NON-NLS-1$

    private final String m_stringValue;
    private final String m_label;
    private final ZoomLevel[] m_zoomLevels;

    private ResolutionMode(String _stringValue, String _label, ZoomLevel[] _zoomLevels)
    {
        m_stringValue = _stringValue;
        m_label = _label;
        m_zoomLevels = _zoomLevels;
    }

    /** The value saved in settings files, read back by {@link #fromStringValue}. */
    public String getStringValue()
    {
        return m_stringValue;
    }

    /** The zoom levels an analysis at this resolution provides, coarsest first. */
    public ZoomLevel[] toZoomLevels()
    {
        return m_zoomLevels.clone();
    }

    /** The densest zoom level an analysis at this resolution provides. */
    public ZoomLevel toDensestZoomLevel()
    {
        return m_zoomLevels[m_zoomLevels.length - 1];
    }

    /**
     * The mode whose saved value is _value, ignoring case.
     *
     * @throws IllegalArgumentException when no mode has that value
     */
    public static ResolutionMode fromStringValue(String _value)
    {
        for (ResolutionMode mode : values())
        {
            if (mode.m_stringValue.equalsIgnoreCase(_value))
            {
                return mode;
            }
        }
        throw new IllegalArgumentException(_value);
    }

    /** The name shown to the user. */
    @Override
    public String toString()
    {
        return m_label;
    }
}
