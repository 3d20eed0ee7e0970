/*
 * Builds a drag tracker for a block and, on construction, walks up the block's owner chain to the
 * nearest BaseTimelineContent. It clears that timeline ruler's highlighted slot by passing -1. If
 * no such ancestor exists, the loop ends at a null parent and nothing is cleared.
 */
package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;

import org.eclipse.swt.widgets.Composite;

public class TimelineDragTracker extends DragTracker {

    public TimelineDragTracker(Block draggingBlock) {
        super(draggingBlock);
        // Clear the highlighted mouse slot of the enclosing timeline's ruler
        Composite owner = draggingBlock.getOwner();
        while (owner != null) {
            if (owner instanceof BaseTimelineContent) {
                BaseTimelineContent timelineContent = (BaseTimelineContent) owner;
                timelineContent.getRulerPanel().setHighlightedMouseSlot(-1L);
                break;
            }
            owner = owner.getParent();
        }
    }
}
