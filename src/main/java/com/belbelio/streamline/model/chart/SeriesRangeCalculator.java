/*
 * Both public range methods go through evaluate. It fills a map from each variable the
 * SeriesRangeInfo lists to its value from variableValue, then walks the expression's syntax tree
 * with the Evaluator visitor. variableValue reads bins of the densest zoom level from the provider
 * named by the variable, using that provider's rescale for the densest level and mapping channels
 * to the provider's own numbering. A reversed range, a missing syntax tree, an ExpressionException
 * or a non-finite result all give 0 instead of an exception.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.utility.expression2.ExpressionException;
import com.belbelio.streamline.utility.expression2.ExpressionNodeFactory;
import com.belbelio.streamline.utility.expression2.IExpressionNode;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Computes the value of a series over a range of bins of the densest zoom level: each
 * source variable is read from its bin data with the series' display (summed over the
 * range for accumulating displays, averaged, or the extreme value), over one channel or
 * all channels (summed, or averaged when the chart averages cores), and the expression is
 * evaluated with those values. Two variables are predefined: $CPUCount (the channels of
 * the series) and $BinTimeNs (the length of the range in nanoseconds).
 */
public class SeriesRangeCalculator
{
    /**
     * variableValue answers these two names before any provider lookup, so a source with the same
     * name is never read.
     */
    public static final String CPU_COUNT = "CPUCount"; //$NON-NLS-1$
    public static final String BIN_TIME_NS = "BinTimeNs"; //$NON-NLS-1$

    private final @NonNull ICaptureDataProvider m_captureDataProvider;
    private final @NonNull IAllBinDataProvider m_allBinData;
    private final boolean m_filterByThreads;

    /**
     * @param _filterByThreads whether a series' thread selection is passed to the sources
     *            (analysed captures); live sources are never filtered
     */
    public SeriesRangeCalculator(final @NonNull ICaptureDataProvider _captureDataProvider,
            final @NonNull IAllBinDataProvider _allBinData, final boolean _filterByThreads)
    {
        m_captureDataProvider = _captureDataProvider;
        m_allBinData = _allBinData;
        m_filterByThreads = _filterByThreads;
    }

    /**
     * An exact, case-sensitive comparison against the two predefined names.
     */
    public static boolean isPredefinedVariable(final @NonNull String _variable)
    {
        return CPU_COUNT.equals(_variable) || BIN_TIME_NS.equals(_variable);
    }

    /**
     * The series over densest-level bins _start.._end (inclusive), all channels together.
     */
    public double getAggregateRange(final @NonNull SeriesRangeInfo _info, final int _start, final int _end)
    {
        return evaluate(_info, _start, _end, null);
    }

    /**
     * The series over densest-level bins _start.._end (inclusive) on channel _channel.
     */
    public double getCoreRange(final @NonNull SeriesRangeInfo _info, final int _start, final int _end,
            final @NonNull ProcessingElementReference _channel)
    {
        return evaluate(_info, _start, _end, _channel);
    }

    private double evaluate(final @NonNull SeriesRangeInfo _info, final int _start, final int _end,
            final @Nullable ProcessingElementReference _channel)
    {
        // An empty range gives 0 without evaluating, so the bin count used later is always at
        // least 1.
        if (_end < _start)
        {
            return 0;
        }
        final TObjectDoubleHashMap<String> values = new TObjectDoubleHashMap<>();
        // Every listed variable is computed up front, whether or not the expression ends up using
        // it.
        for (final String variable : _info.m_variables)
        {
            values.put(variable, variableValue(_info, variable, _start, _end, _channel));
        }
        try
        {
            final ExpressionNodeFactory.IBaseExpressionNode tree = _info.m_expression.getSyntaxTree();
            if (tree == null)
            {
                return 0;
            }
            final double result = tree.accept(new Evaluator(values), null);
            // NaN or infinity, e.g. from dividing by zero in the expression, is reported as 0.
            return Double.isFinite(result) ? result : 0;
        }
        catch (final ExpressionException e)
        {
            return 0;
        }
    }

    private double variableValue(final @NonNull SeriesRangeInfo _info, final @NonNull String _variable, final int _start,
            final int _end, final @Nullable ProcessingElementReference _channel)
    {
        // All bin indices and durations here refer to the densest zoom level.
        final ZoomLevel densest = m_captureDataProvider.getScales().getDensestZoomLevel();
        if (CPU_COUNT.equals(_variable))
        {
            final ProcessingElementReference[] channels = _info.m_channels;
            // A null or empty channel list counts as 1, so $CPUCount is never 0.
            return channels == null ? 1 : Math.max(1, channels.length);
        }
        if (BIN_TIME_NS.equals(_variable))
        {
            // The double constant keeps the product in floating point, e.g. bins 10..19 at 1000
            // bins per second give 10 * 1e9 / 1000 = 10,000,000 ns.
            return (_end - _start + 1) * 1_000_000_000.0 / densest.getBps();
        }
        final IBinDataProvider provider = m_allBinData.getBinData(_variable);
        if (provider == null)
        {
            // A variable with no bin-data provider counts as 0.
            return 0;
        }
        final CounterDisplay display = _info.m_display;
        final int scale = provider.getRescale(densest);
        final ProcessingElementReference[] channels = provider.getChannelDescriptors();
        double total = 0;
        double extreme = Double.NaN;
        for (int bin = _start; bin <= _end; bin++)
        {
            double binValue = 0;
            if (_channel != null)
            {
                // Thread uids are passed only when filtering is on; otherwise null is passed.
                binValue = provider.getValue(display, scale, bin, provider.mapChannelNumber(_channel),
                        m_filterByThreads ? _info.m_threadUids : null);
            }
            else
            {
                for (final ProcessingElementReference channel : channels)
                {
                    binValue += provider.getValue(display, scale, bin, provider.mapChannelNumber(channel),
                            m_filterByThreads ? _info.m_threadUids : null);
                }
                // Core averaging applies only when all channels are read, and the length check
                // avoids dividing by zero when the provider has no channels.
                if (_info.m_averageCores && channels.length > 0)
                {
                    binValue /= channels.length;
                }
            }
            total += binValue;
            // NaN seeds the extreme so the first bin always sets it; later bins replace it when
            // larger for maximum displays and when smaller for all other displays.
            if (Double.isNaN(extreme) || (display.isMaximum() ? binValue > extreme : binValue < extreme))
            {
                extreme = binValue;
            }
        }
        final int count = _end - _start + 1;
        // Minimum and maximum take precedence over averaging, averaging (from the display or the
        // selection) over hertz, and a plain sum is the remaining case.
        if (display.isMaximum() || display.isMinimum())
        {
            return extreme;
        }
        if (display.isAverage() || _info.m_averageSelection)
        {
            return total / count;
        }
        if (display.isHertz())
        {
            // Divides the total by the range's length in seconds, count / bps; e.g. a total of 50
            // over 10 bins at 1000 bps gives 50 * 1000 / 10 = 5000.
            return total * densest.getBps() / count;
        }
        return total;
    }

    /**
     * Evaluates a syntax tree with the given variable values (unknown ones are 0).
     */
    private static final class Evaluator
            implements ExpressionNodeFactory.IBaseExpressionNodeVisitor<Void, Double, RuntimeException>
    {
        private final @NonNull TObjectDoubleHashMap<String> m_values;

        Evaluator(final @NonNull TObjectDoubleHashMap<String> _values)
        {
            m_values = _values;
        }

        @Override
        public Double binaryOp(final Void _data, final IExpressionNode.@NonNull BinaryOp _op,
                final ExpressionNodeFactory.@NonNull IBaseExpressionNode _lhs,
                final ExpressionNodeFactory.@NonNull IBaseExpressionNode _rhs)
        {
            // Java evaluates arguments left to right, so the left operand is visited before the
            // right.
            return Double.valueOf(_op.apply(_lhs.accept(this, _data).doubleValue(), _rhs.accept(this, _data).doubleValue()));
        }

        @Override
        public Double constant(final Void _data, final IExpressionNode.@NonNull BuiltInConstant _constant)
        {
            return Double.valueOf(_constant.getValue());
        }

        @Override
        public Double function(final Void _data, final IExpressionNode.@NonNull FunctionOp _functionOp,
                final @NonNull List<ExpressionNodeFactory.@NonNull IBaseExpressionNode> _args)
        {
            // Arguments are evaluated in their listed order before the function is applied.
            final double[] args = new double[_args.size()];
            for (int i = 0; i < args.length; i++)
            {
                args[i] = _args.get(i).accept(this, _data).doubleValue();
            }
            return Double.valueOf(_functionOp.apply(args));
        }

        @Override
        public Double number(final Void _data, final double _value)
        {
            return Double.valueOf(_value);
        }

        @Override
        public Double unaryOp(final Void _data, final IExpressionNode.@NonNull UnaryOp _op,
                final ExpressionNodeFactory.@NonNull IBaseExpressionNode _value)
        {
            return Double.valueOf(_op.apply(_value.accept(this, _data).doubleValue()));
        }

        @Override
        public Double variable(final Void _data, final @NonNull String _variable)
        {
            // Trove returns the map's no-entry value for a missing key; with the default map used
            // in evaluate that value is 0.
            return Double.valueOf(m_values.get(_variable));
        }
    }
}
