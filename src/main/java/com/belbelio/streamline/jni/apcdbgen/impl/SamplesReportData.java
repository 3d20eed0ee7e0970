package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ICallPathFunctions;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The data of a sample report as the native report hands it over: the symbols its samples point
 * at, its call path tree and the samples of each thread. The metrics are keyed by call path node
 * uid. The native report counts the samples of each thread whose stack is a path of symbols: a
 * symbol node's own samples are those whose stack ends at it, of the threads of the node it hangs
 * under. The disassembly of an image holds the functions that samples point at (DisassemblyData);
 * there is no source data.
 */
final class SamplesReportData implements ISamplesReportData
{
    private final @NonNull SamplesReport m_report;
    private final @NonNull Map<@NonNull Long, ISampleCounterColumnAccessorFactory.@NonNull PercentAndLong> m_self = new HashMap<>();
    private final @NonNull Map<@NonNull Long, ISampleCounterColumnAccessorFactory.@NonNull PercentAndLong> m_total = new HashMap<>();
    private final @NonNull Map<@NonNull Long, @NonNull Long> m_samplesByThread = new HashMap<>();
    private final @NonNull IUniqueIDsHelper m_uniqueIDsHelper;
    private final long m_allSamples;
    private final long @NonNull [] m_threadUIDs;
    private final @NonNull Function<long @NonNull [], long @NonNull []> m_pathCounts;

    SamplesReportData(@NonNull SamplesReport _report, @NonNull CallPathNode @NonNull [] _roots, long @NonNull [] _threadUIDs,
            long @NonNull [] _samples, @NonNull IUniqueIDsHelper _uniqueIDsHelper,
            @NonNull Function<long @NonNull [], long @NonNull []> _pathCounts)
    {
        m_report = _report;
        m_uniqueIDsHelper = _uniqueIDsHelper;
        m_threadUIDs = _threadUIDs;
        m_pathCounts = _pathCounts;
        long all = 0;
        for (int i = 0; i < _threadUIDs.length; i++)
        {
            m_samplesByThread.merge(_threadUIDs[i], _samples[i], Long::sum);
            all += _samples[i];
        }
        m_allSamples = all;
        for (CallPathNode root : _roots)
        {
            put(root, all, thread -> true);
        }
    }

    /**
     * Fills the values of _node and its subtree; _samples are those of the group it is in, _group
     * tells its threads. Returns its total.
     */
    private long put(@NonNull CallPathNode _node, long _samples, @NonNull LongPredicate _group)
    {
        long samples = _samples;
        LongPredicate group = _group;
        if (_node.type == CallPathNode.Type.THREAD)
        {
            samples = m_samplesByThread.getOrDefault(_node.itemUID, 0L);
            group = thread -> thread == _node.itemUID;
        }
        else if (_node.type == CallPathNode.Type.PROCESS)
        {
            group = thread -> m_uniqueIDsHelper.getProcessForThreadUID(thread).getUID() == _node.itemUID;
            samples = 0;
            for (Map.Entry<@NonNull Long, @NonNull Long> thread : m_samplesByThread.entrySet())
            {
                samples += group.test(thread.getKey()) ? thread.getValue() : 0;
            }
        }
        long self = _node.children.length == 0 ? samples : 0;
        if (_node.type == CallPathNode.Type.SYMBOL)
        {
            final Deque<@NonNull Long> path = new ArrayDeque<>();
            for (CallPathNode node = _node; node != null && node.type == CallPathNode.Type.SYMBOL; node = node.parent)
            {
                path.push(node.itemUID);
            }
            final long[] counts = m_pathCounts.apply(path.stream().mapToLong(Long::longValue).toArray());
            self = 0;
            for (int i = 0; i < counts.length; i++)
            {
                self += group.test(m_threadUIDs[i]) ? counts[i] : 0;
            }
        }
        long total = self;
        for (CallPathNode child : _node.children)
        {
            total += child != null ? put(child, samples, group) : 0;
        }
        m_self.put(_node.uid, percentOf(self));
        m_total.put(_node.uid, percentOf(total));
        return total;
    }

    private ISampleCounterColumnAccessorFactory.@NonNull PercentAndLong percentOf(long _value)
    {
        return new ISampleCounterColumnAccessorFactory.PercentAndLong(m_allSamples > 0 ? _value * 100.0 / m_allSamples : 0.0, _value);
    }

    @Override
    public @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> getTopCallpathsMetricSupplier(boolean _total)
    {
        final Map<@NonNull Long, ISampleCounterColumnAccessorFactory.@NonNull PercentAndLong> values = _total ? m_total : m_self;
        return uid -> values.get(uid);
    }

    /**
     * The symbols of the nodes under _root, _root included, in the order they are met, and the
     * totals of those nodes by node uid.
     */
    @Override
    public @NonNull ICallPathFunctions computeCallPathFunctions(@NonNull CallPathNode _root)
    {
        final Set<@NonNull ReferencedSymbol> symbols = new LinkedHashSet<>();
        final Set<@NonNull Long> uids = new HashSet<>();
        final Deque<@NonNull CallPathNode> pending = new ArrayDeque<>();
        pending.push(_root);
        while (!pending.isEmpty())
        {
            final CallPathNode node = pending.pop();
            uids.add(node.uid);
            if (node.symbol != null)
            {
                symbols.add(node.symbol);
            }
            for (CallPathNode child : node.children)
            {
                if (child != null)
                {
                    pending.push(child);
                }
            }
        }
        final List<@NonNull ReferencedSymbol> list = new ArrayList<>(symbols);
        return new ICallPathFunctions()
        {
            @Override
            public @NonNull CallPathNode getRootCallPathNode()
            {
                return _root;
            }

            @Override
            public @NonNull List<@NonNull ReferencedSymbol> getReferencedSymbols()
            {
                return list;
            }

            @Override
            public @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> getTopCallpathsMetricSupplier()
            {
                return uid -> uids.contains(uid) ? m_total.get(uid) : null;
            }
        };
    }

    @Override
    public @Nullable ISamplesReportDataForDisasmAndSourceAnnotations computeDisasmAndSourceData(long _imageUid,
            boolean _includeSource, @NonNull CancellationPredicate _cancellationPredicate,
            @Nullable IProgressMonitorFactory _progressMonitorFactory)
    {
        return new DisassemblyData(m_report, _imageUid);
    }

    /**
     * The images of the symbols the samples point at, each once.
     */
    @Override
    public @NonNull List<@NonNull ImageFile> getImagesWithAnySamples()
    {
        final Set<@NonNull ImageFile> images = new LinkedHashSet<>();
        for (ReferencedSymbol symbol : m_report.getReferencedSymbols())
        {
            final ImageFile image = symbol.symbol.image;
            if (image != null)
            {
                images.add(image);
            }
        }
        return new ArrayList<>(images);
    }
}
