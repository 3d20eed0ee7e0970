/*
 * Centres the timeline on the cross-section marker when run. It reads the marker from the
 * content's capture data provider each time, so it follows later marker moves.
 */
package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.timeline.TimelineMessages;
import com.belbelio.streamline.model.capture.CrossSectionMarker;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action that scrolls the timeline so that the cross-section marker is in the middle.
 */
public class CenterOnCSMAction extends Action
{
    private final @NonNull BaseTimelineContent mContent;

    public CenterOnCSMAction(final @NonNull BaseTimelineContent _content)
    {
        super(TimelineMessages.CENTER_ON_CSM, StreamlinePlugin.getImageDescriptor("TimelineCrossSectionHandle.png")); //$NON-NLS-1$
        setToolTipText(TimelineMessages.CENTER_ON_CSM);
        mContent = _content;
    }

    @Override
    public void run()
    {
        final CrossSectionMarker csm = mContent.getCaptureDataProvider().getCrossSectionMarker();
        // A negative left slot means no marker is placed, and the action then does nothing.
        if (csm.getLeft() >= 0)
        {
            // The marker's right slot is the last one included, so one is added to pass the slot
            // just past it; a marker on slots 10 to 12 is centred on 10 to 13.
            mContent.centerViewOn(csm.getLeft(), csm.getRight() + 1);
        }
    }
}
