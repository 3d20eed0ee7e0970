/*
 * Declares what a heat-map row answers: its place in the tree through getParent and getChildren,
 * its map, core and annotation data over a bin range, and its time span. It also exposes idle,
 * kernel, open and filter flags, and callers change the last two through setOpenness and
 * setPassesFilter.
 */
package com.belbelio.streamline.model.process;

import com.belbelio.streamline.model.process.HeatmapDataCompute.PerCoreData;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A row of the process/thread tree under the timeline's heat map.
 */
public interface ITimelineRowProvider
{
    @NonNull List<ThreadAnnotation> getAnnotationData(int _start, int _stop);

    @Nullable List<String> getAnnotationList(int _slot);

    @NonNull List<@NonNull ITimelineRowProvider> getChildren();

    @NonNull PerCoreData getCpuMapData(int _first, int _last);

    int[] getMapData(int _start, int _stop, boolean _averagePerCore);

    String getName();

    @Nullable ITimelineRowProvider getParent();

    TimelineRowType getRowType();

    int getUID();

    int getThreadLike();

    long getVmEndTimeNs();

    long getVmStartTimeNs();

    boolean isAlwaysDrawBarsAsAverageColour();

    boolean isIdle();

    boolean isKernel();

    boolean isOpen();

    boolean passesFilter();

    void setOpenness(boolean _open);

    void setPassesFilter(boolean _passes);
}
