package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.model.process.ITimelineRowProvider;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The heat map export's cells: "name [uid]" titles, times in the base unit without grouping, and
 * activity as a percentage with two decimals; bins without activity (the thread did not run, was
 * waiting or had exited) are left empty.
 */
public class HeatmapExportFormatter implements IHeatmapExportFormatter
{
    @Override
    public @NonNull String formatColumnTitle(final @NonNull ITimelineRowProvider _row)
    {
        return _row.getName() + " [" + _row.getUID() + ']'; //$NON-NLS-1$
    }

    @Override
    public @NonNull String formatTime(final int _bin, final @NonNull ZoomLevel _resolution, final @NonNull TimeUnit _timeUnit)
    {
        return _timeUnit.formatTimeNonLocalised(_bin, _resolution);
    }

    @Override
    public @NonNull String formatBinValue(final int _value, final boolean _averagePerCore)
    {
        if (_value < 0)
        {
            return ""; //$NON-NLS-1$
        }
        return String.format(Locale.ROOT, "%.2f", Double.valueOf(_value / 100d)); //$NON-NLS-1$
    }
}
