package com.belbelio.streamline.widget;

import org.eclipse.swt.graphics.Point;

/**
 * A control whose tool tip depends on where the pointer is; see {@link UpdatingToolTip}.
 */
public interface IToolTipTracker
{
    /**
     * @param _location the pointer, in control coordinates
     * @return the tool tip there, or null for none
     */
    String getToolTipForLocation(Point _location);
}
