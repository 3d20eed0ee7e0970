package com.belbelio.streamline.model.capture;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Told when charts or series are added to or removed from a capture while it runs.
 */
public interface IChartAndSeriesListener
{
    void chartWasAdded(@NonNull IChartDataProvider _chart);

    void chartWasRemoved(@NonNull IChartDataProvider _chart);

    void seriesWasAdded(@NonNull IChartDataProvider _chart, @NonNull ISeriesDataProvider _series);

    void seriesWasRemoved(@NonNull IChartDataProvider _chart, @NonNull ISeriesDataProvider _series);
}
