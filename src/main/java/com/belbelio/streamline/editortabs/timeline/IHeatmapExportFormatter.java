package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.model.process.ITimelineRowProvider;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Formats the cells of a heat map export: column titles (one per process, thread or core), the
 * time of each bin and each bin's value.
 */
public interface IHeatmapExportFormatter
{
    @NonNull
    String formatColumnTitle(@NonNull ITimelineRowProvider _row);

    @NonNull
    String formatTime(int _bin, @NonNull ZoomLevel _resolution, @NonNull TimeUnit _timeUnit);

    /**
     * @param _value the bin's activity in hundredths of a percent, or a negative state code
     */
    @NonNull
    String formatBinValue(int _value, boolean _averagePerCore);
}
