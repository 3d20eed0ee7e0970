package com.belbelio.streamline.editortabs.timeline.common;

/**
 * Told when the chart the heat map follows (the focus chart) changed.
 */
public interface IFocusChartListener
{
    void focusChartChanged();
}
