package com.belbelio.streamline.model.process;

/**
 * What the bars of the process/thread rows show: activity (heat map), the core or the
 * cluster the thread ran on.
 */
public enum TimelineMapMode
{
    HEAT_MAP,
    CORE_MAP,
    CLUSTER_MAP
}
