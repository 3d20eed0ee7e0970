package com.belbelio.streamline.editortabs.timeline.common;

/**
 * Marks the parts of the timeline that share its layout constants; the constants themselves are
 * declared by the panels that own them.
 */
public interface ITimelineConstants
{
}
