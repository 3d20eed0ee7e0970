/*
 * Disclosure toggle for a process row. A click is ignored while the scene is animating. Otherwise
 * it marks the enclosing process container as triggered, toggles its threads, animates the control
 * to the returned state and starts a 300-ms scene animation.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

import com.belbelio.streamline.editortabs.timeline.genericviews.AnimatedDisclosureControl;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

public class ProcessAnimatedDisclosureControl extends AnimatedDisclosureControl
{
    public ProcessAnimatedDisclosureControl(ViView parent, ViRect frame, int visibleAreaHeight)
    {
        super(parent, frame, visibleAreaHeight, ProcessAnimatedDisclosureControl_LS.TOOLTIP);
    }

    @Override
    protected void mouseClick(ViMouseEvent event)
    {
        if(!getScene().isAnimating())
        {
            ProcessContainerView sup = (ProcessContainerView) mParent.parent();
            sup.setTriggered(true);
            animate(sup.toggleThreads());
            getScene().animate(300);
        }
    }
}
