package com.belbelio.streamline.performanceadvisor.section;

/**
 * The kinds of report element, which decide how each renderer draws one.
 */
public enum ElementType
{
    TEXT,
    TABLE,
    BAR,
    GAUGE,
    LINE,
    DUAL_AXIS,
    GROUP,
    INTERACTIVE,
    SCREENSHOTS,
    CSV
}
