package com.belbelio.streamline.editortabs.timeline.common;

/**
 * A bottom panel that can ask for a wider handle area, so its row titles fit.
 */
public interface IAutoResizableHandle
{
    /** The handle area width the panel would like, in pixels; 0 for no wish. */
    int getPreferredHandlePanelsWidth();
}
