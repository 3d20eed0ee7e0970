package com.belbelio.streamline.editortabs.timeline.common.charts;

/**
 * Told when the width of the handle area (the titles left of the charts) changed.
 */
public interface IHandleAreaListener
{
    void handleAreaWidthChanged();
}
