/*
 * Static helpers that turn chart elements into ChartAndSeriesConfig objects and back. load reads
 * the chart's attributes and then each series or wildcard_series child. It can drop plain series
 * whose expression uses a variable not in the source map, and it returns a list holding zero or
 * one chart. save writes each chart with its configured series, leaving out any series whose
 * isExpandedSeries is true.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.chart.ChartUtility;

import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Reads and writes charts as XML:
 * <pre>
 * &lt;chart title=".." ...&gt;
 *     &lt;series name=".." expression=".." .../&gt;
 *     &lt;wildcard_series name=".." match_with=".." .../&gt;
 * &lt;/chart&gt;
 * </pre>
 */
public final class ChartAndSeriesXMLParser
{
    static final String TAG_CHART = "chart"; //$NON-NLS-1$

    /**
     * The private constructor means the class holds only static methods and has no instances.
     */
    private ChartAndSeriesXMLParser()
    {
    }

    /**
     * Reads the &lt;chart&gt; element the parser is on. With _knownSourcesOnly, plain
     * series naming a source that is not a key of _sourceToClusterIds are dropped, and
     * an empty list comes back when no series is left.
     */
    public static @NonNull List<@NonNull ChartAndSeriesConfig> load(final @NonNull XMLParser _parser,
            final boolean _knownSourcesOnly, final @NonNull Map<String, TIntSet> _sourceToClusterIds) throws IOException
    {
        // The marker is taken while the parser is on the chart element, so nextTag(end) reads only
        // this chart's children.
        final String end = _parser.getMarker();
        final ChartConfig chart = new ChartConfig();
        chart.loadAttributes(_parser);
        final ChartAndSeriesConfig result = new ChartAndSeriesConfig(chart);
        while (true)
        {
            final String tag = _parser.nextTag(end);
            if (tag == null)
            {
                break;
            }
            if (SeriesConfig.TAG.equals(tag))
            {
                final SeriesConfig series = new SeriesConfig();
                series.load(_parser);
                // Only plain series are filtered here; wildcard series below are kept whatever
                // sources exist.
                if (!_knownSourcesOnly || isKnown(series, _sourceToClusterIds))
                {
                    result.addSeries(series);
                }
            }
            else if (WildcardSeriesConfig.TAG.equals(tag))
            {
                final WildcardSeriesConfig series = new WildcardSeriesConfig();
                series.load(_parser);
                result.addSeries(series);
            }
            else
            {
                // Unrecognised children are skipped with their content.
                _parser.skip();
            }
        }
        // For example, with _knownSourcesOnly a chart whose two series both name unknown sources
        // gives an empty list; without the flag, a chart with no series still comes back as one
        // chart.
        if (_knownSourcesOnly && result.getUnexpandedSeries().isEmpty())
        {
            return Collections.emptyList();
        }
        final List<@NonNull ChartAndSeriesConfig> list = new ArrayList<>();
        list.add(result);
        return list;
    }

    private static boolean isKnown(final @NonNull SeriesConfig _series, final @NonNull Map<String, TIntSet> _sources)
    {
        // Every variable in the expression must be a key of the map; the cluster ids stored as
        // values are not consulted, and an expression with no variables counts as known.
        for (final String variable : ChartUtility.getVariableSetFromExpression(_series.getExpression()))
        {
            if (!_sources.containsKey(variable))
            {
                return false;
            }
        }
        return true;
    }

    public static void save(final @NonNull XMLGenerator _gen, final @NonNull List<@NonNull ChartAndSeriesConfig> _charts)
            throws IOException
    {
        for (final ChartAndSeriesConfig chart : _charts)
        {
            _gen.startTag(TAG_CHART);
            chart.getChart().saveAttributes(_gen);
            for (final AbstractSeriesConfig series : chart.getUnexpandedSeries())
            {
                // Series made by wildcard expansion are left out, so only configured series are
                // written.
                if (!series.isExpandedSeries())
                {
                    series.save(_gen);
                }
            }
            _gen.endTag();
        }
    }
}
