package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.Color;

/**
 * The kind of a line between two jobs of an activity map: a primary dependency chain, a link to a
 * child job, or any other dependency. Primary lines stand out most.
 */
public enum ConnectionLineType
{
    STANDARD,
    CHILD,
    PRIMARY;

    /** The colour of lines of this kind on the theme's background. */
    public Color getColor(final StreamlineTheme _theme)
    {
        final boolean light = _theme == StreamlineTheme.LIGHT;
        switch (this)
        {
            case PRIMARY:
                return light ? Colors.getBlack() : Colors.getWhite();
            case CHILD:
                return light ? Colors.create(80, 80, 80) : Colors.create(200, 200, 200);
            case STANDARD:
            default:
                return light ? Colors.create(140, 140, 140) : Colors.create(140, 140, 140);
        }
    }
}
