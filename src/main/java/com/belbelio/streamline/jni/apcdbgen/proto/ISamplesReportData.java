package com.belbelio.streamline.jni.apcdbgen.proto;

import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;

import java.io.IOException;
import java.util.List;
import java.util.function.LongFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The loaded data of one sample source of a report.
 */
public interface ISamplesReportData
{
    /**
     * The sample count (and its percentage) of the top call paths of a symbol, by symbol uid: the
     * total counts (self and below) when total is set, else the self counts.
     */
    @NonNull
    LongFunction<ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong> getTopCallpathsMetricSupplier(boolean _total);

    /**
     * The functions of the call path subtree under a node, with their call path values.
     */
    @NonNull
    ICallPathFunctions computeCallPathFunctions(@NonNull CallPathNode _root);

    /**
     * Computes the disassembly and source data of one image. Returns null when cancelled.
     */
    @Nullable
    ISamplesReportDataForDisasmAndSourceAnnotations computeDisasmAndSourceData(long _imageUid, boolean _includeSource,
            @NonNull CancellationPredicate _cancellationPredicate, @Nullable IProgressMonitorFactory _progressMonitorFactory)
            throws IOException;

    /** The images that have at least one sample in this source. */
    @NonNull
    List<@NonNull ImageFile> getImagesWithAnySamples();
}
