package com.belbelio.streamline.editortabs.timeline.common.heatmap;

/**
 * Told when the heat map's process filter or its mode (per core averaging) changed.
 */
public interface IHeatMapFilterListener
{
    void heatMapFilterChanged();

    void heatMapModeChanged();
}
