package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.eclipse.toolkit.widget.OriginGraphics;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Moves rectangles from the document coordinates of an {@link OriginGraphics} to the device
 * coordinates of its GC.
 */
final class OriginGraphicsBounds
{
    private OriginGraphicsBounds()
    {
    }

    static Rectangle toDevice(OriginGraphics _gc, Rectangle _bounds)
    {
        // The document clip is the device clip moved by the origin.
        Rectangle document = _gc.getClipping();
        Rectangle device = _gc.getGC().getClipping();
        return new Rectangle(_bounds.x - (document.x - device.x), _bounds.y - (document.y - device.y), _bounds.width,
                _bounds.height);
    }
}
