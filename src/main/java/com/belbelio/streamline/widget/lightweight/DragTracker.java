package com.belbelio.streamline.widget.lightweight;

import org.eclipse.swt.graphics.Point;

/**
 * Follows one drag gesture on behalf of a block: the block hands it the drags and the release it
 * receives for the gesture, in its own coordinates. The methods here do
 * nothing; subclasses act on the ones they need.
 */
public class DragTracker
{
    /**
     * @param _block the block that started the gesture, or null
     */
    public DragTracker(Block _block)
    {
    }

    public void mouseDown(Point _where, int _button, int _stateMask, int _count)
    {
    }

    public void mouseDrag(Point _where, int _stateMask)
    {
    }

    public void mouseUp(Point _where, int _button, int _stateMask, int _count)
    {
    }
}
