package com.belbelio.streamline.performanceadvisor.section;

/**
 * How a text block is shown.
 */
public enum TextStyle
{
    H1,
    H2,
    H3,
    /** A chart heading kept in the document but not shown. */
    H3_HIDDEN,
    PARAGRAPH,
    /** Advice on improving performance, with a link to more information. */
    ADVICE,
    NOTE
}
