package com.belbelio.streamline.widget;

import org.eclipse.swt.graphics.Rectangle;

/**
 * A scrolling canvas that limits auto-scrolling to part of its client area.
 */
public interface IAutoScrollArea
{
    /**
     * @return the area, in control coordinates, outside which a drag scrolls the canvas
     */
    Rectangle getAutoScrollArea();

    /**
     * @return true when a press at (_x, _y) starts a drag that may auto-scroll
     */
    boolean isAutoScrollMouseDown(int _x, int _y);
}
