package com.belbelio.streamline.jni.reportmodel.icounters;

import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.report.model.SamplesData;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The sample data of an analysis, one source per kind of sampling.
 */
public interface IInstructionCounterModel extends AutoCloseable
{
    @NonNull
    List<@NonNull IInstructionCounterSource> getInstructionCounterSources();

    /** The source shown first. */
    @NonNull
    IInstructionCounterSource getDefaultSource();

    /** True when the call path tree has process rows above the threads. */
    boolean shouldShowProcesses();

    /** The longest image or source file name the model knows, for sizing columns. */
    @NonNull
    String getLargestFileName();

    /** True when the sources can be filtered by thread without analysing again. */
    boolean canFilterThreadsDynamically();

    /** What went wrong while the data was loaded. */
    @NonNull
    Collection<@NonNull WarningItem> getWarnings();

    /**
     * @return a job that works out the samples of each function in a time range
     */
    @NonNull
    Callable<@NonNull List<@NonNull SamplesData>> createRecomputeCSMSamplesData(
            @NonNull CancellationPredicate _cancellationPredicate,
            @NonNull IProgressMonitorFactory _progressMonitorFactory, long _fromUs, long _toUs,
            boolean _filterCallStacks, boolean _filterKernelAddresses, boolean _invertCallStacks,
            boolean _useInlines);

    /**
     * @return a job that reloads every source for a time range
     */
    @NonNull
    Callable<Void> createRecomputeSelectedCounterRange(@NonNull CancellationPredicate _cancellationPredicate,
            @NonNull IProgressMonitorFactory _progressMonitorFactory, long _fromUs, long _toUs,
            boolean _filterCallStacks, boolean _filterKernelAddresses, boolean _invertCallStacks,
            boolean _useInlines);

    @Override
    void close();
}
