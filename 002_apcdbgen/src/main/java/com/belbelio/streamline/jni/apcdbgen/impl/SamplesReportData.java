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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The data of a sample report as the native report hands it over: the symbols its samples point
 * at and its call path tree. The native report gives no counts per symbol or per instruction, so
 * the metrics are not known and there is no disassembly or source data.
 */
final class SamplesReportData implements ISamplesReportData
{
    private static final @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> UNKNOWN = uid -> null;

    private final @NonNull SamplesReport m_report;

    SamplesReportData(@NonNull SamplesReport _report)
    {
        m_report = _report;
    }

    @Override
    public @NonNull LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> getTopCallpathsMetricSupplier(boolean _total)
    {
        return UNKNOWN;
    }

    /**
     * The symbols of the nodes under _root, _root included, in the order they are met.
     */
    @Override
    public @NonNull ICallPathFunctions computeCallPathFunctions(@NonNull CallPathNode _root)
    {
        final Set<@NonNull ReferencedSymbol> symbols = new LinkedHashSet<>();
        final Deque<@NonNull CallPathNode> pending = new ArrayDeque<>();
        pending.push(_root);
        while (!pending.isEmpty())
        {
            final CallPathNode node = pending.pop();
            if (node.symbol != null)
            {
                symbols.add(node.symbol);
            }
            for (CallPathNode child : node.children)
            {
                pending.push(child);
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
                return UNKNOWN;
            }
        };
    }

    @Override
    public @Nullable ISamplesReportDataForDisasmAndSourceAnnotations computeDisasmAndSourceData(long _imageUid,
            boolean _includeSource, @NonNull CancellationPredicate _cancellationPredicate,
            @Nullable IProgressMonitorFactory _progressMonitorFactory)
    {
        return null;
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
