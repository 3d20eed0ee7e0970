package com.belbelio.streamline.utility.ui;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;

import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;

/**
 * Sizes and fonts shared by the timeline's handle panels.
 */
public final class StreamlineUIConstants
{
    /** The size of the disclosure (expand and collapse) triangle. */
    public static final @NonNull Rectangle DISCLOSURE_IMAGE_BOUNDS = new Rectangle(0, 0, 9, 9);

    /** The font of a chart's title. */
    public static final Font TITLE_FONT = Fonts.getNormalStandout();

    /** The font of a series' title within a chart handle. */
    public static final Font SERIES_TITLE_FONT = Fonts.getSmall();

    /** The height of a chart's title line. */
    public static final int TITLE_HEIGHT = FontInfo.get(TITLE_FONT).getHeight() + 2;

    private StreamlineUIConstants()
    {
    }
}
