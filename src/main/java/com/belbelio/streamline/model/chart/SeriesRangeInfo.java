package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.utility.expression2.ExpressionData;

import gnu.trove.set.hash.TIntHashSet;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What SeriesRangeCalculator needs to compute a series over a range: its expression and
 * display, how it averages, the threads it is filtered to (null: all) and its channels.
 */
public class SeriesRangeInfo
{
    final @NonNull CounterDisplay m_display;
    final @NonNull ExpressionData m_expression;
    final boolean m_averageCores;
    final boolean m_averageSelection;
    final @Nullable TIntHashSet m_threadUids;
    final @NonNull ProcessingElementReference @Nullable [] m_channels;
    final @NonNull Set<@NonNull String> m_variables;
    final boolean m_complex;
    @Nullable ZoomLevel m_uiZoomLevel;

    public SeriesRangeInfo(final @NonNull CounterDisplay _display, final @NonNull ExpressionData _expression,
            final boolean _averageCores, final boolean _averageSelection, final @Nullable TIntHashSet _threadUids,
            final @NonNull ProcessingElementReference @Nullable [] _channels, final @NonNull Set<@NonNull String> _variables,
            final boolean _complex)
    {
        m_display = _display;
        m_expression = _expression;
        m_averageCores = _averageCores;
        m_averageSelection = _averageSelection;
        m_threadUids = _threadUids;
        m_channels = _channels;
        m_variables = _variables;
        m_complex = _complex;
    }

    /**
     * The settings of _series (its config and chart).
     */
    public SeriesRangeInfo(final @NonNull ISeriesDataProvider _series, final @Nullable TIntHashSet _threadUids,
            final @NonNull Set<@NonNull String> _variables, final boolean _complex)
    {
        this(_series.getConfig().getDisplay(), _series.getConfig().getExpression(), _series.getChart().isAverageCores(),
                _series.getChart().isAverageSelection(), _threadUids,
                _series.getCoreInformationProvider().getChannelDescriptors().toArray(new ProcessingElementReference[0]),
                _variables, _complex);
    }

    /**
     * The zoom level whose bins the ranges computed next make up; when unset, the one the
     * capture shows.
     */
    public void setUIZoomLevelOverride(final @Nullable ZoomLevel _zoomLevel)
    {
        m_uiZoomLevel = _zoomLevel;
    }
}
