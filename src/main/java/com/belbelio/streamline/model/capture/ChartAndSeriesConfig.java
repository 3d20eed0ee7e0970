package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.model.bindata.IAllBinDataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A chart with its series as configured: plain series and wildcard series, the latter
 * expanded against a capture's sources on demand.
 */
public class ChartAndSeriesConfig implements Cloneable
{
    private @NonNull ChartConfig m_chart;
    private @NonNull List<@NonNull AbstractSeriesConfig> m_series = new ArrayList<>();

    public ChartAndSeriesConfig()
    {
        this(new ChartConfig());
    }

    public ChartAndSeriesConfig(final @NonNull ChartConfig _chart)
    {
        m_chart = _chart;
    }

    public @NonNull ChartConfig getChart()
    {
        return m_chart;
    }

    /**
     * The series as configured, wildcards not expanded.
     */
    public @NonNull List<@NonNull AbstractSeriesConfig> getUnexpandedSeries()
    {
        return m_series;
    }

    public void addSeries(final @NonNull AbstractSeriesConfig _series)
    {
        m_series.add(_series);
    }

    public void addAllSeries(final @NonNull Collection<? extends @NonNull AbstractSeriesConfig> _series)
    {
        m_series.addAll(_series);
    }

    /**
     * Drops all series, keeping the chart settings.
     */
    public void reset()
    {
        m_series.clear();
    }

    /**
     * The plain series of the chart: plain series as they are, and one per matching
     * source for each wildcard series.
     */
    public @NonNull List<@NonNull SeriesConfig> getAllExpandedSeries(final @NonNull IAllBinDataProvider _allBinData)
    {
        return getAllExpandedSeries(_allBinData, _cluster -> true);
    }

    /**
     * As getAllExpandedSeries, with wildcards matching only sources in the clusters
     * _clusterFilter accepts.
     */
    public @NonNull List<@NonNull SeriesConfig> getAllExpandedSeries(final @NonNull IAllBinDataProvider _allBinData,
            final @NonNull IntPredicate _clusterFilter)
    {
        final List<@NonNull SeriesConfig> result = new ArrayList<>();
        for (final AbstractSeriesConfig series : m_series)
        {
            if (series instanceof WildcardSeriesConfig)
            {
                result.addAll(((WildcardSeriesConfig) series).createSeriesFromSources(_allBinData, _clusterFilter));
            }
            else
            {
                result.addAll(series.createSeriesFromSources(_allBinData));
            }
        }
        return result;
    }

    /**
     * Copies the chart settings and the configured series of _chart.
     */
    public void load(final @NonNull IChartDataProvider _chart)
    {
        m_chart = _chart.getChartConfig().clone();
        m_series = new ArrayList<>();
        for (final IWildcardSeriesDataProvider wildcard : _chart.getWildcardSeries())
        {
            m_series.add(wildcard.getSeriesConfig().clone());
        }
        for (final ISeriesDataProvider series : _chart.getSeries())
        {
            final SeriesConfig config = series.getConfig();
            if (!config.isExpandedSeries())
            {
                m_series.add(config.clone());
            }
        }
    }

    /**
     * Whether _other has the same chart settings and the same series in the same order.
     */
    public boolean matches(final @NonNull ChartAndSeriesConfig _other, final boolean _ignoreViewState)
    {
        if (!m_chart.matches(_other.m_chart, _ignoreViewState) || m_series.size() != _other.m_series.size())
        {
            return false;
        }
        for (int i = 0; i < m_series.size(); i++)
        {
            if (!m_series.get(i).matches(_other.m_series.get(i), _ignoreViewState))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public ChartAndSeriesConfig clone()
    {
        final ChartAndSeriesConfig result = new ChartAndSeriesConfig(m_chart.clone());
        for (final AbstractSeriesConfig series : m_series)
        {
            result.m_series.add(series.clone());
        }
        return result;
    }

    @Override
    public String toString()
    {
        return m_chart.getTitle() + " " + m_series; //$NON-NLS-1$
    }
}
