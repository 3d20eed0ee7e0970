/*
 * Chart model for the live view, whose display settings are read from and written to the
 * ChartConfig it wraps. It owns the chart's series list, in display order, and its wildcard series
 * list. It builds a ChartCoreInformationProvider over the series list that resolves bin data and
 * core names through the capture provider at each call. Limits are 1.0 for percentage charts;
 * otherwise they come from the series' own limits, summed when stacked and maxed when not.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.ChartCoreInformationProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A chart of the live view. Live data comes from a single machine, so channels are the
 * target's cores numbered by their device number.
 */
public class LiveChartDataProvider implements IChartDataProvider
{
    /** Limits a little above 1 from rounding still count as at most one. */
    private static final double FLOAT_COMPARISON_OF_1 = 1.000001;

    /**
     * The running capture, used for bin data, core names and the title variable replacer.
     */
    private final @NonNull LiveCaptureDataProvider m_captureDataProvider;
    private final @NonNull ChartConfig m_config;
    private final @NonNull ProcessingElementReferenceSet m_processingElements;
    /**
     * Position matters: createSeries with an index inserts there and shifts later series down.
     */
    private final @NonNull List<@NonNull ISeriesDataProvider> m_series = new ArrayList<>();
    private final @NonNull List<@NonNull IWildcardSeriesDataProvider> m_wildcardSeries = new ArrayList<>();
    private final @NonNull IChartCoreInformationProvider m_coreInformation;

    public LiveChartDataProvider(final @NonNull LiveCaptureDataProvider _captureDataProvider, final @NonNull ChartConfig _config,
            final @NonNull ProcessingElementReferenceSet _processingElements)
    {
        m_captureDataProvider = _captureDataProvider;
        m_config = _config;
        m_processingElements = _processingElements;
        // Core information for a single-machine live capture: no topology, no VM names and never
        // more than one VM.
        m_coreInformation = new ChartCoreInformationProvider(m_series)
        {
            @Override
            protected @NonNull IBinDataProvider getBinDataProvider(final @NonNull String _source)
            {
                // Looks up the live provider on every call rather than caching it, so sources
                // added during the capture are found.
                return NullChecking.neverNull(m_captureDataProvider.getAllBinData().getBinData(_source));
            }

            @Override
            protected @Nullable String getCoreName(final @NonNull ProcessingElementReference _peReference)
            {
                return m_captureDataProvider.getAllBinData().getCPUCoreName(_peReference);
            }

            @Override
            protected int getCoreIndex(final @NonNull ProcessingElementReference _peReference)
            {
                // The device number is used directly as the channel index; for a core with device
                // number 3 the index is 3.
                return _peReference.deviceNumber;
            }

            @Override
            public int getRelativeCoreID(final @NonNull ProcessingElementReference _peReference)
            {
                // The relative core ID is the same device number, since live channels are not
                // grouped into clusters here.
                return _peReference.deviceNumber;
            }

            @Override
            public @Nullable ProcessingElementTopology getTopology(final @NonNull ProcessingElementReference _peReference)
            {
                // Live data carries no topology, so null is returned for every core.
                return null;
            }

            @Override
            public @Nullable String getVmName(final @NonNull ProcessingElementReference _peReference)
            {
                return null;
            }

            @Override
            public boolean hasMultipleVms()
            {
                return false;
            }
        };
    }

    @Override
    public @NonNull LiveCaptureDataProvider getCaptureDataProvider()
    {
        return m_captureDataProvider;
    }

    @Override
    public @NonNull ChartConfig getChartConfig()
    {
        return m_config;
    }

    @Override
    public @NonNull IChartCoreInformationProvider getCoreInformationProvider()
    {
        return m_coreInformation;
    }

    @Override
    public boolean canCoresBeAveraged()
    {
        // Averaging across cores is offered only when there are at least two channels.
        return m_coreInformation.getChannelCount() > 1;
    }

    @Override
    public @NonNull ISeriesDataProvider createSeries(final int _index, final @NonNull SeriesConfig _config)
    {
        final LiveSeriesDataProvider series = new LiveSeriesDataProvider(this, _config, m_processingElements);
        // ArrayList.add at an index inserts rather than replaces; an index above the current size
        // throws IndexOutOfBoundsException.
        m_series.add(_index, series);
        return series;
    }

    @Override
    public @NonNull ISeriesDataProvider createSeries(final @NonNull SeriesConfig _config)
    {
        final LiveSeriesDataProvider series = new LiveSeriesDataProvider(this, _config, m_processingElements);
        m_series.add(series);
        return series;
    }

    @Override
    public @NonNull IWildcardSeriesDataProvider createWildcardSeries(final @NonNull WildcardSeriesConfig _config)
    {
        // The wildcard series is a lambda that only returns its config and holds no data.
        final IWildcardSeriesDataProvider result = () -> _config;
        m_wildcardSeries.add(result);
        return result;
    }

    @Override
    public void remove(final ISeriesDataProvider _series)
    {
        // Removes the first equal entry; removing a series that is not in the list changes
        // nothing.
        m_series.remove(_series);
    }

    @Override
    public void remove(final @NonNull IWildcardSeriesDataProvider _series)
    {
        m_wildcardSeries.remove(_series);
    }

    @Override
    public List<ISeriesDataProvider> getSeries()
    {
        // The returned list is the chart's own list, so changes made through it change the chart.
        return m_series;
    }

    @Override
    public @NonNull List<@NonNull IWildcardSeriesDataProvider> getWildcardSeries()
    {
        return m_wildcardSeries;
    }

    /**
     * Stacked charts add the series' limits, others take the largest; a stacked chart whose
     * series each stay at most 1 is limited to 1.
     */
    public double getNonPercentageLimit(final boolean _perCore)
    {
        // With no series the limit is 0, whether stacked or not.
        if (m_series.isEmpty())
        {
            return 0;
        }
        final boolean stacked = getSeriesComposition() == SeriesComposition.STACKED;
        double limit = 0;
        boolean allAtMostOne = true;
        for (final ISeriesDataProvider series : m_series)
        {
            // The per-core or whole-system limit is chosen by the caller's flag.
            final double seriesLimit = _perCore ? series.getCoreLimit() : series.getAggregateLimit();
            allAtMostOne &= seriesLimit <= FLOAT_COMPARISON_OF_1;
            // For example, stacked limits 0.6 and 0.7 sum to 1.3, and unstacked limits 0.6 and 2.5
            // give 2.5.
            limit = stacked ? limit + seriesLimit : Math.max(limit, seriesLimit);
        }
        // Stacked limits that are each at most 1 are treated as fractions of one whole, so 1.3 is
        // cut to 1; a stacked 0.6 plus 1.5 stays 2.1.
        if (stacked && allAtMostOne && limit > 1)
        {
            limit = 1;
        }
        return limit;
    }

    @Override
    public double getAggregateLimit()
    {
        // Percentage charts always top out at 1.0, which is 100%, whatever the series report.
        return isPercentage() ? 1.0 : getNonPercentageLimit(false);
    }

    @Override
    public double getCoreLimit()
    {
        return isPercentage() ? 1.0 : getNonPercentageLimit(true);
    }

    @Override
    public int getHeight()
    {
        return m_config.getHeight();
    }

    @Override
    public void setHeight(final int _height)
    {
        m_config.setHeight(_height);
    }

    @Override
    public GraphRenderingType getRenderingType()
    {
        return m_config.getRenderingType();
    }

    @Override
    public void setRenderingType(final GraphRenderingType _renderingType)
    {
        m_config.setRenderingType(_renderingType);
    }

    @Override
    public SeriesComposition getSeriesComposition()
    {
        return m_config.getSeriesComposition();
    }

    @Override
    public void setSeriesComposition(final SeriesComposition _seriesComposition)
    {
        m_config.setSeriesComposition(_seriesComposition);
    }

    @Override
    public String getTitle()
    {
        // Variables in the stored format are replaced by the capture's replacer each time the
        // title is read.
        return m_captureDataProvider.getVariableReplacer().replace(getTitleFormat());
    }

    @Override
    public @NonNull String getTitleFormat()
    {
        return m_config.getTitle();
    }

    @Override
    public void setTitleFormat(final String _title)
    {
        m_config.setTitle(_title);
    }

    /**
     * The series' common units, "" when they differ, null without series.
     */
    @Override
    public String getUnits()
    {
        // For example, units "ms" and "ms" give "ms", while "ms" then "B" give "". Once "" is set
        // it stays "", because later units do not equal it.
        String units = null;
        for (final ISeriesDataProvider series : m_series)
        {
            final String seriesUnits = series.getConfig().getUnits();
            if (units == null)
            {
                units = seriesUnits;
            }
            else if (!units.equals(seriesUnits))
            {
                units = ""; //$NON-NLS-1$
            }
        }
        return units;
    }

    @Override
    public @Nullable VisualAnnotationData getVisualAnnotationData()
    {
        // Live charts carry no visual annotations.
        return null;
    }

    @Override
    public boolean isAverageCores()
    {
        return m_config.isAverageCores();
    }

    @Override
    public void setAverageCores(final boolean _average)
    {
        m_config.setAverageCores(_average);
        // The config is updated first so that each series resets its limits with the new averaging
        // setting already in place.
        m_series.forEach(ISeriesDataProvider::initializeLimits);
    }

    @Override
    public boolean isAverageSelection()
    {
        return m_config.isAverageSelection();
    }

    @Override
    public void setAverageSelection(final boolean _average)
    {
        m_config.setAverageSelection(_average);
    }

    @Override
    public boolean isHeatMapLineEnabled()
    {
        return m_config.isHeatMapLineEnabled();
    }

    @Override
    public void setHeatMapLineEnabled(final boolean _enabled)
    {
        m_config.setHeatMapLineEnabled(_enabled);
    }

    @Override
    public boolean isOpen()
    {
        return m_config.isOpen();
    }

    @Override
    public void setOpen(final boolean _open)
    {
        m_config.setOpen(_open);
    }

    @Override
    public boolean isPercentage()
    {
        return m_config.isPercentage();
    }

    @Override
    public void setPercentage(final boolean _percentage)
    {
        m_config.setPercentage(_percentage);
    }

    @Override
    public String toString()
    {
        // Uses the raw title format, so printing the chart needs no variable replacement.
        return "LiveChart: " + getTitleFormat(); //$NON-NLS-1$
    }
}
