/*
 * Keeps the ordered list of chart data providers for one analysis. The list is built from the
 * analysis's timeline configuration at construction and extended by addNewChart. Both go through
 * makeChart, so visual-annotation charts get a VisualChartDataProvider and every other chart gets
 * a TimelineChartDataProvider set up by ChartUtility. The other methods answer questions about the
 * analysis: its zoom scales in reverse order, process and thread uid lookups, and whether a config
 * duplicates a chart already in the list.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.timeline.TimelineChartDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The charts of an analysed capture, made from its timeline configuration.
 */
public class Charts
{
    private final @NonNull Analysis m_analysis;
    private final @NonNull List<@NonNull IChartDataProvider> m_charts = new ArrayList<>();

    public Charts(final @NonNull Analysis _analysis)
    {
        m_analysis = _analysis;
        // Charts keep the order of the configuration's chart list.
        for (final ChartAndSeriesConfig config : _analysis.getTimelineConfiguration(false).getCharts())
        {
            m_charts.add(makeChart(config));
        }
    }

    public @NonNull Analysis getAnalysis()
    {
        return m_analysis;
    }

    /**
     * The charts in timeline order; the list itself, so removing from it removes a chart.
     */
    public @NonNull List<@NonNull IChartDataProvider> getCharts()
    {
        return m_charts;
    }

    /**
     * Appends without a duplicate check; isDuplicateChart is the separate way to test for one.
     */
    public @NonNull IChartDataProvider addNewChart(final @NonNull ChartAndSeriesConfig _config)
    {
        final IChartDataProvider chart = makeChart(_config);
        m_charts.add(chart);
        return chart;
    }

    /**
     * The scales (bins per second) the analysis offers, densest first.
     */
    public int @NonNull [] getReversedScales()
    {
        final ZoomLevel[] zoomLevels = m_analysis.getScales().getAvailableZoomLevels();
        final int[] scales = new int[zoomLevels.length];
        for (int i = 0; i < zoomLevels.length; i++)
        {
            // Index i takes level length-1-i, e.g. levels [A, B, C] give [C.bps, B.bps, A.bps].
            scales[i] = zoomLevels[zoomLevels.length - 1 - i].getBps();
        }
        return scales;
    }

    public boolean isProcessUID(final int _uid)
    {
        return m_analysis.getUniqueIdMap().findProcess(_uid).isPresent();
    }

    /**
     * The thread uids of a process, none when the process is unknown.
     */
    public int @NonNull [] getThreadUIDs(final int _upid)
    {
        // An unknown process gives an empty Optional, which becomes an empty array.
        return m_analysis.getUniqueIdMap().getThreadUidsOf(_upid).orElse(IntStream.empty()).toArray();
    }

    public boolean isDuplicateChart(final @NonNull ChartAndSeriesConfig _config)
    {
        // Compares against the current list, including charts added later through addNewChart.
        return ChartUtility.isDuplicateChart(_config, m_analysis.getAllBinData(), m_charts);
    }

    private @NonNull IChartDataProvider makeChart(final @NonNull ChartAndSeriesConfig _config)
    {
        // Visual-annotation charts skip ChartUtility and get their own provider.
        if (_config.getChart().getSeriesComposition() == SeriesComposition.VISUAL_ANNOTATION)
        {
            return new VisualChartDataProvider(m_analysis, _config.getChart());
        }
        return ChartUtility.addNewChartToChartDataProvider(_config,
                new TimelineChartDataProvider(m_analysis, _config.getChart()), m_analysis);
    }
}
