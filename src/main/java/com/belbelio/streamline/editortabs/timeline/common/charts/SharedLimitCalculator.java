package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;

import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the visible data of one chart for all its panels (the whole chart and each core) and finds
 * the limit the panels share: the top of the value axis. The data of one paint is read once;
 * {@link #clear()} forgets it when the chart or its data changed.
 */
public class SharedLimitCalculator
{
    /** The data of the visible slots and the limit for one chart. */
    public static final class Result
    {
        /** True when the limit differs from the one computed before. */
        public boolean updateLimit;
        /** True when reading the data raised the chart's own limits. */
        public boolean limitIsDirty;
        /** The top of the value axis. */
        public double actualLimit;
        /** What values are divided by to give percentages (the chart's limit over 100). */
        public double percentScaleDivisor = 1;
        /** The series of the chart, in drawing order. */
        public @NonNull List<ISeriesDataProvider> seriesList = new ArrayList<>();
        /** Values by channel row, then series, then slot from the first visible one. */
        public double @NonNull [] @NonNull [] @NonNull [] perSeriesData = new double[0][][];
        private @NonNull ProcessingElementReference @NonNull [] mChannels = new ProcessingElementReference[0];
        private boolean mAggregateRow;

        /**
         * The row of a channel in {@link #perSeriesData}; the whole chart for null.
         */
        public int getTargetChannelIndex(final @Nullable ProcessingElementReference _channel)
        {
            if (_channel != null)
            {
                for (int i = 0; i < mChannels.length; i++)
                {
                    if (mChannels[i].equals(_channel))
                    {
                        return mAggregateRow ? i + 1 : i;
                    }
                }
            }
            return 0;
        }

        public double @NonNull [] getPerSeriesData(final int _channelIndex, final int _seriesIndex)
        {
            return perSeriesData[_channelIndex][_seriesIndex];
        }
    }

    private final @NonNull ICaptureDataProvider mCaptureDataProvider;
    private @Nullable Object mKey;
    private @Nullable Result mResult;
    private double mLastLimit = Double.NaN;

    public SharedLimitCalculator(final @NonNull ICaptureDataProvider _captureDataProvider)
    {
        mCaptureDataProvider = _captureDataProvider;
    }

    /** Forgets the data read, so the next paint reads it again. */
    public synchronized void clear()
    {
        mKey = null;
        mResult = null;
    }

    /**
     * The largest value the chart reaches: its limit for one core when it is open (per core),
     * else for the whole chart; on a log10 scale, as a power of ten.
     */
    public static double getPlateau(final @NonNull IChartDataProvider _chart, final boolean _isOpen, final boolean _log10)
    {
        final double limit = _isOpen ? _chart.getCoreLimit() : _chart.getAggregateLimit();
        return _log10 ? Math.log10(Math.max(1.0, limit)) : limit;
    }

    /**
     * The data of the chart as lines or areas: a row for the whole chart and, when it is open, one
     * row per core.
     */
    public synchronized @NonNull Result calculateNormal(final boolean _isOpen, final @NonNull IChartDataProvider _chart,
            final @NonNull ZoomLevel _zoomLevel, final int _first, final int _last, final int _slots, final @Nullable TIntSet _selection)
    {
        return calculate(false, _isOpen, _chart, _zoomLevel, _first, _last, _slots, _selection);
    }

    /** The data of the chart as a heat map: one row per core. */
    public synchronized @NonNull Result calculateHeatMap(final @NonNull IChartDataProvider _chart, final @NonNull ZoomLevel _zoomLevel,
            final int _first, final int _last, final int _slots, final @Nullable TIntSet _selection)
    {
        return calculate(true, true, _chart, _zoomLevel, _first, _last, _slots, _selection);
    }

    private @NonNull Result calculate(final boolean _heatMap, final boolean _isOpen, final @NonNull IChartDataProvider _chart,
            final @NonNull ZoomLevel _zoomLevel, final int _first, final int _last, final int _slots, final @Nullable TIntSet _selection)
    {
        final int last = Math.min(_last, _slots - 1);
        final List<Object> key = List.of(Boolean.valueOf(_heatMap), Boolean.valueOf(_isOpen), _zoomLevel, Integer.valueOf(_first),
                Integer.valueOf(last), Objects.toString(_selection), Integer.valueOf(_chart.getSeries().size()));
        final Result cached = mResult;
        if ((cached != null) && key.equals(mKey))
        {
            return cached;
        }

        final double plateauBefore = getPlateau(_chart, _isOpen, false);
        final Result result = new Result();
        result.seriesList = new ArrayList<>(_chart.getSeries());
        final int seriesCount = result.seriesList.size();
        final ProcessingElementReference[] channels = _isOpen ? _chart.getCoreInformationProvider().getChannelDescriptors()
                : new ProcessingElementReference[0];
        result.mChannels = channels;
        result.mAggregateRow = !_heatMap;
        final int rows = channels.length + (_heatMap ? 0 : 1);
        result.perSeriesData = new double[rows][seriesCount][];

        double max = 0.0;
        for (int s = 0; s < seriesCount; s++)
        {
            final ISeriesDataProvider series = result.seriesList.get(s);
            int row = 0;
            if (!_heatMap)
            {
                result.perSeriesData[row++][s] = (last >= _first) ? series.getData(_first, last, _selection) : new double[0];
            }
            for (final ProcessingElementReference channel : channels)
            {
                result.perSeriesData[row++][s] = (last >= _first) ? series.getData(channel, _first, last, _selection) : new double[0];
            }
        }

        // The limit is the largest value drawn: a stack of series adds up, other compositions do not.
        final boolean stacked = _chart.getSeriesComposition() == SeriesComposition.STACKED;
        for (int row = 0; row < rows; row++)
        {
            final int length = Math.max(0, last - _first + 1);
            for (int slot = 0; slot < length; slot++)
            {
                double sum = 0.0;
                for (int s = 0; s < seriesCount; s++)
                {
                    final double[] values = result.perSeriesData[row][s];
                    final double value = (slot < values.length) ? Math.max(0.0, values[slot]) : 0.0;
                    if (stacked)
                    {
                        sum += value;
                    }
                    else
                    {
                        sum = Math.max(sum, value);
                    }
                }
                max = Math.max(max, sum);
            }
        }

        final double plateau = getPlateau(_chart, _isOpen, false);
        result.limitIsDirty = plateau != plateauBefore;
        result.percentScaleDivisor = (plateau > 0.0) ? (plateau / 100.0) : 1.0;
        // Percentages are drawn against the chart's limit; other charts against the largest value
        // in view.
        result.actualLimit = _chart.isPercentage() ? Math.max(plateau, max) : ((max > 0.0) ? max : 1.0);
        result.updateLimit = result.actualLimit != mLastLimit;
        mLastLimit = result.actualLimit;

        mKey = key;
        mResult = result;
        return result;
    }
}
