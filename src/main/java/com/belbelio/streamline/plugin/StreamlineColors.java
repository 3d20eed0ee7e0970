/*
 * Returns colors for source code comments, keywords and strings by looking up fixed keys in the
 * color registry of the theme that ThemeTracker reports as current, so each call reflects the
 * theme in effect at that moment.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.eclipse.toolkit.widget.ThemeTracker;

import org.eclipse.swt.graphics.Color;

public class StreamlineColors
{
    public static Color getSourceComments()
    {
        return get("streamline.colors.code.comments"); //$NON-NLS-1$
    }

    public static Color getSourceKeywords()
    {
        return get("streamline.colors.code.keywords"); //$NON-NLS-1$
    }

    public static Color getSourceStrings()
    {
        return get("streamline.colors.code.strings"); //$NON-NLS-1$
    }

    private static Color get(final String name)
    {
        return ThemeTracker.getCurrentTheme().getColorRegistry().get(name);
    }
}
