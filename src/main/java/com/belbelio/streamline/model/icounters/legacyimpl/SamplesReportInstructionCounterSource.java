/*
 * Serves one native sample report as a counter source. It builds its call path roots, a
 * symbol-to-rows index, the function rows and the active report data lazily, and caches each in a
 * field. Those caches are read and built in synchronized methods; computeSamplesData and
 * mapCallPathsForSymbol reach them only through synchronized getters. reload changes the native
 * filter and drops the report data, but drops the tree caches only when the grouping changes.
 * Selection sums use the cached active data, while computeSamplesData builds its own report data
 * for an explicit time range.
 */
package com.belbelio.streamline.model.icounters.legacyimpl;

import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.impl.SamplesReport;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterModel;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.report.model.SamplesData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One sample report of the native report as a counter source. Its call path tree is built once,
 * rooted as the grouping says; the function rows are the report's symbols with the call path rows
 * each appears in.
 */
final class SamplesReportInstructionCounterSource implements IInstructionCounterSource
{
    private final @NonNull IInstructionCounterModel m_model;
    private final @NonNull SamplesReport m_samplesReport;
    /**
     * Not final because reload replaces it. The three tree caches below always belong to the
     * grouping stored here.
     */
    private ProfilingLoadOptions.@NonNull GroupingMode m_groupingMode;

    /**
     * Null means not built yet; the next getter rebuilds it. The roots, the index and the function
     * rows depend only on the grouping. m_data also depends on the native filter.
     */
    private @Nullable List<@NonNull CallPathRowValue> m_roots;
    private @Nullable Map<@NonNull ReferencedSymbol, @NonNull Set<@NonNull CallPathRowValue>> m_callPathsBySymbol;
    private @Nullable List<@NonNull FunctionRowValue> m_symbols;
    private @Nullable ISamplesReportData m_data;

    SamplesReportInstructionCounterSource(@NonNull IInstructionCounterModel _model, @NonNull SamplesReport _samplesReport,
            ProfilingLoadOptions.@NonNull GroupingMode _groupingMode)
    {
        m_model = _model;
        m_samplesReport = _samplesReport;
        m_groupingMode = _groupingMode;
    }

    @Override
    public @NonNull String getName()
    {
        return m_samplesReport.getName();
    }

    @Override
    public @NonNull IInstructionCounterModel getModel()
    {
        return m_model;
    }

    @Override
    public synchronized @NonNull ISamplesReportData getActiveReportData()
    {
        ISamplesReportData data = m_data;
        if (data == null)
        {
            // Built over the nodes of the current roots and cached until reload clears it, so
            // repeated selection sums reuse one native query.
            m_data = data = m_samplesReport.getActiveReportData(
                    getCallPathRoots().stream().map(CallPathRowValue::getCallPathNode).toArray(CallPathNode[]::new));
        }
        return data;
    }

    /**
     * Counts the samples from _fromNs to _toNs (inclusive) of the processes and threads given (see
     * SamplesReport.setFilter) from now on, in call path trees rooted as _groupingMode says.
     */
    synchronized void reload(long _fromNs, long _toNs, int @NonNull [] _processUIDs, int @NonNull [] _threadUIDs,
            ProfilingLoadOptions.@NonNull GroupingMode _groupingMode)
    {
        // The filter goes to the native report before m_data is cleared, so the next
        // getActiveReportData call queries under the new range and threads.
        m_samplesReport.setFilter(_fromNs, _toNs, _processUIDs, _threadUIDs);
        m_data = null;
        // With an unchanged grouping the rows are kept. For example, two reloads with different
        // ranges but the same grouping return the very same CallPathRowValue objects from
        // getCallPathRoots, and only the numbers change.
        if (_groupingMode != m_groupingMode)
        {
            m_groupingMode = _groupingMode;
            // The index and the function rows are derived from the roots, so all three are cleared
            // together. Otherwise stale rows from the old tree would outlive it.
            m_roots = null;
            m_callPathsBySymbol = null;
            m_symbols = null;
        }
    }

    @Override
    public synchronized @NonNull List<@NonNull CallPathRowValue> getCallPathRoots()
    {
        List<@NonNull CallPathRowValue> roots = m_roots;
        if (roots == null)
        {
            final List<@NonNull CallPathRowValue> made = new ArrayList<>();
            for (CallPathNode node : m_samplesReport.getCallPathRoots(m_groupingMode))
            {
                made.add(new CallPathRowValue(node, null));
            }
            // Wrapped read-only, so callers cannot alter the cached list that the index and the
            // report data are built from.
            m_roots = roots = Collections.unmodifiableList(made);
        }
        return roots;
    }

    /**
     * Every row of the tree under the roots, grouped by the symbol of its node.
     */
    private synchronized @NonNull Map<@NonNull ReferencedSymbol, @NonNull Set<@NonNull CallPathRowValue>> getCallPathsBySymbol()
    {
        Map<@NonNull ReferencedSymbol, @NonNull Set<@NonNull CallPathRowValue>> map = m_callPathsBySymbol;
        if (map == null)
        {
            map = new HashMap<>();
            // pop takes from the head and addAll appends at the tail, so this is a breadth-first
            // walk without recursion. The order does not matter because the results go into sets.
            final Deque<@NonNull CallPathRowValue> pending = new ArrayDeque<>(getCallPathRoots());
            while (!pending.isEmpty())
            {
                final CallPathRowValue row = pending.pop();
                final ReferencedSymbol symbol = row.getCallPathNode().symbol;
                // Nodes without a symbol are not indexed, but their children are still queued
                // below.
                if (symbol != null)
                {
                    // A symbol reached through several call paths collects all of its rows. Rows
                    // that are equal collapse into one entry in the HashSet.
                    map.computeIfAbsent(symbol, k -> new HashSet<>()).add(row);
                }
                pending.addAll(row.getChildren());
            }
            m_callPathsBySymbol = map;
        }
        return map;
    }

    @Override
    public synchronized @NonNull List<@NonNull FunctionRowValue> getSymbols()
    {
        List<@NonNull FunctionRowValue> symbols = m_symbols;
        if (symbols == null)
        {
            final Map<@NonNull ReferencedSymbol, @NonNull Set<@NonNull CallPathRowValue>> bySymbol = getCallPathsBySymbol();
            final List<@NonNull FunctionRowValue> made = new ArrayList<>();
            for (ReferencedSymbol symbol : m_samplesReport.getReferencedSymbols())
            {
                final Set<@NonNull CallPathRowValue> callPaths = bySymbol.get(symbol);
                // A symbol that appears nowhere in the tree gets an empty list, so each referenced
                // symbol yields one function row, in the report's order.
                final List<@NonNull CallPathRowValue> sorted = callPaths == null ? new ArrayList<>() : new ArrayList<>(callPaths);
                // Sorts a copy by the rows' natural order. The set in the index stays unsorted.
                Collections.sort(sorted);
                made.add(new FunctionRowValue(symbol, sorted));
            }
            m_symbols = symbols = Collections.unmodifiableList(made);
        }
        return symbols;
    }

    /**
     * The self samples of each function from _fromNs to _toNs (inclusive); functions without any
     * are left out.
     */
    @NonNull List<@NonNull SamplesData> computeSamplesData(long _fromNs, long _toNs)
    {
        // Fresh report data for the given range rather than the cached m_data, so the active data
        // and its filter are left untouched. It uses the same false flag as
        // calculateFunctionTabSelectionValue.
        final LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> metric = m_samplesReport.getReportData(
                getCallPathRoots().stream().map(CallPathRowValue::getCallPathNode).toArray(CallPathNode[]::new), _fromNs,
                _toNs).getTopCallpathsMetricSupplier(false);
        final List<@NonNull SamplesData> samples = new ArrayList<>();
        for (FunctionRowValue function : getSymbols())
        {
            final ISampleCounterColumnAccessorFactory.PercentAndLong value = function.sumOf(metric, false);
            // A null or zero sum drops the function. For example, a function whose rows sum to 0
            // in the range produces no SamplesData entry.
            if (value != null && value.value() > 0)
            {
                samples.add(new SamplesData(function.getName(), value.value()));
            }
        }
        return samples;
    }

    @Override
    public @NonNull Set<@NonNull CallPathRowValue> mapCallPathsForSymbol(@NonNull ReferencedSymbol _symbol)
    {
        final Set<@NonNull CallPathRowValue> callPaths = getCallPathsBySymbol().get(_symbol);
        // A symbol absent from the tree gives an empty set. Otherwise the caller gets a read-only
        // view of the cached set.
        return callPaths == null ? Collections.emptySet() : Collections.unmodifiableSet(callPaths);
    }

    /**
     * Sums the totals of the selected call path rows.
     */
    @Override
    public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong calculateCallPathTabSelectionValue(
            @NonNull Stream<@NonNull CallPathRowValue> _selection)
    {
        final LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> metric =
                getActiveReportData().getTopCallpathsMetricSupplier(true);
        // Each selected row's value is looked up by its UID in the active data, and the results
        // are combined by CallPathRowValue.sum.
        return CallPathRowValue.sum(_selection.map(p -> metric.apply(p.getUID())));
    }

    /**
     * Sums the self counts of the selected functions.
     */
    @Override
    public ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong calculateFunctionTabSelectionValue(
            @NonNull Stream<@NonNull FunctionRowValue> _selection)
    {
        final LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> metric =
                getActiveReportData().getTopCallpathsMetricSupplier(false);
        // Each function first sums its own call path rows with the false-flag metric, and those
        // sums are then combined.
        return CallPathRowValue.sum(_selection.map(f -> f.sumOf(metric, false)));
    }

    @Override
    public @NonNull IColumnDescriptor @Nullable [] getInstructionAndSourceLineColumns()
    {
        return m_samplesReport.getInstructionAndSourceLineColumns();
    }

    @Override
    public @NonNull String getLargestFunctionName()
    {
        // Because the comparison is strict, the first of several equally long names wins. A report
        // with no symbols yields the empty string.
        String largest = ""; //$NON-NLS-1$
        for (ReferencedSymbol symbol : m_samplesReport.getReferencedSymbols())
        {
            final String name = symbol.symbol.getName();
            if (name.length() > largest.length())
            {
                largest = name;
            }
        }
        return largest;
    }

    @Override
    public boolean canFilterStacksDynamically()
    {
        return true;
    }

    /**
     * Totals over an inverted tree would count callers as callees, so they are not offered then.
     */
    @Override
    public boolean canShowCallPathTotalsColumns()
    {
        // Only the inverted system-wide grouping hides these columns; every other grouping offers
        // them.
        return m_groupingMode != ProfilingLoadOptions.GroupingMode.INVERTED_SYSTEM_WIDE;
    }
}
