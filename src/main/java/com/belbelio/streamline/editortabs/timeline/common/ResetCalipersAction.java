/*
 * Wraps the calipers reset as a JFace action that is labelled, tipped and given an icon at
 * construction. Each run fetches the calipers afresh through the content's capture data provider
 * and resets them.
 */
package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.timeline.TimelineMessages;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action that puts the calipers back around the whole capture.
 */
public class ResetCalipersAction extends Action
{
    private final @NonNull BaseTimelineContent mContent;

    public ResetCalipersAction(final @NonNull BaseTimelineContent _content)
    {
        // The same message serves as the label here and as the tool tip below.
        super(TimelineMessages.RESET_CALIPERS, StreamlinePlugin.getImageDescriptor("ResetCalipersIcon.png")); //$NON-NLS-1$
        setToolTipText(TimelineMessages.RESET_CALIPERS);
        mContent = _content;
    }

    @Override
    public void run()
    {
        mContent.getCaptureDataProvider().getCalipers().reset();
    }
}
