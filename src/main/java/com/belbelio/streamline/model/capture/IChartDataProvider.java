/*
 * Describes one timeline chart: its configuration, its display settings, and two kinds of series.
 * Plain series are made with createSeries and listed by getSeries. Wildcard series are made with
 * createWildcardSeries and listed by getWildcardSeries. Each kind is removed through its own
 * remove overload. IChartCoreInformationProvider answers per-channel questions keyed by
 * ProcessingElementReference, and getCaptureDataProvider leads back to the owning capture.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One chart of the timeline: its configuration and its series.
 */
public interface IChartDataProvider
{
    /**
     * The cores (channels) a chart's series cover, together.
     */
    interface IChartCoreInformationProvider
    {
        int getChannelCount();

        /**
         * The per-channel lookups below each take one of these references. Several of them may
         * return null, so callers must check.
         */
        @NonNull ProcessingElementReference @NonNull [] getChannelDescriptors();

        @Nullable String getChannelName(@NonNull ProcessingElementReference _peReference);

        int getCoreColourIndex(@NonNull ProcessingElementReference _peReference);

        /**
         * The kind of device all the channels are on, or null when they differ or there are none.
         */
        @Nullable DeviceType getDeviceType();

        int getRelativeCoreID(@NonNull ProcessingElementReference _peReference);

        @Nullable ProcessingElementTopology getTopology(@NonNull ProcessingElementReference _peReference);

        @Nullable String getVmName(@NonNull ProcessingElementReference _peReference);

        /**
         * Each of the lookups above takes a reference, while this one and getChannelCount describe
         * the chart's channels as a whole.
         */
        boolean hasMultipleVms();
    }

    boolean canCoresBeAveraged();

    /**
     * There are two overloads. This one also takes an int index, and both always return a non-null
     * series.
     */
    @NonNull ISeriesDataProvider createSeries(int _index, @NonNull SeriesConfig _config);

    @NonNull ISeriesDataProvider createSeries(@NonNull SeriesConfig _config);

    /**
     * Wildcard series are kept apart from plain ones. They appear in getWildcardSeries and are
     * removed with the IWildcardSeriesDataProvider overload of remove.
     */
    @NonNull IWildcardSeriesDataProvider createWildcardSeries(@NonNull WildcardSeriesConfig _config);

    double getAggregateLimit();

    /**
     * A back reference to the capture that owns this chart.
     */
    ICaptureDataProvider getCaptureDataProvider();

    @NonNull ChartConfig getChartConfig();

    @NonNull IChartCoreInformationProvider getCoreInformationProvider();

    double getCoreLimit();

    int getHeight();

    GraphRenderingType getRenderingType();

    List<ISeriesDataProvider> getSeries();

    SeriesComposition getSeriesComposition();

    String getTitle();

    @NonNull String getTitleFormat();

    String getUnits();

    VisualAnnotationData getVisualAnnotationData();

    @NonNull List<@NonNull IWildcardSeriesDataProvider> getWildcardSeries();

    boolean isAverageCores();

    boolean isAverageSelection();

    boolean isHeatMapLineEnabled();

    boolean isOpen();

    boolean isPercentage();

    void remove(ISeriesDataProvider _series);

    void remove(@NonNull IWildcardSeriesDataProvider _series);

    void setAverageCores(boolean _average);

    void setAverageSelection(boolean _average);

    void setHeatMapLineEnabled(boolean _enabled);

    void setHeight(int _height);

    void setOpen(boolean _open);

    void setPercentage(boolean _percentage);

    void setRenderingType(GraphRenderingType _renderingType);

    void setSeriesComposition(SeriesComposition _seriesComposition);

    void setTitleFormat(String _title);
}
