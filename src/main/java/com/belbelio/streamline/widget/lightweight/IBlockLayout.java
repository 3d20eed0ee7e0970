package com.belbelio.streamline.widget.lightweight;

import org.eclipse.swt.graphics.Point;

/**
 * Sizes and places the children of a {@link Block}.
 */
public interface IBlockLayout
{
    /**
     * @param _widthHint the width to fit, or -1 for none
     * @param _heightHint the height to fit, or -1 for none
     */
    Point getPreferredSize(Block _target, int _widthHint, int _heightHint);

    Point getMinimumSize(Block _target, int _widthHint, int _heightHint);

    /**
     * Sets the bounds of _target's children within its local bounds.
     */
    void layout(Block _target);
}
