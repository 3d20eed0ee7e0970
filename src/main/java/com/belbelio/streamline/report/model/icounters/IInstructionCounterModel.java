/*
 * Gives a report's instruction counter data: the counter sources, the functions, the images and
 * sources locator and the instructions file. Two factories return Callable jobs that recompute for
 * a time range given in microseconds, with the same stack filtering, kernel filtering, inversion
 * and inline flags. The caller runs each job, which is handed the cancellation predicate and
 * progress monitor factory it was built with. Being AutoCloseable, the model is closed by whoever
 * holds it.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IImagesAndSourcesLocator;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.SamplesData;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The instruction counters of a report: its sources, its functions, images and instructions.
 */
public interface IInstructionCounterModel extends AutoCloseable
{
    /**
     * Declared non-null, so a report without sources gives an empty list.
     */
    @NonNull
    List<@NonNull IInstructionCounterSource> getInstructionCounterSources();

    /**
     * Only iteration is offered here, with no lookup by id.
     */
    @NonNull
    Iterable<@NonNull IFunction> getFunctions();

    @NonNull
    IImagesAndSourcesLocator getImagesFile();

    @NonNull
    IInstructionsFile getInstructionsFile();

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

    /**
     * These getters give single figures for the whole model, a name or a number, not values per
     * row.
     */
    @NonNull
    String getLargestCallPathName();

    int getLargestFunctionCallPathCount();

    @NonNull
    String getLargestFunctionName();

    int getLargestFunctionSize();

    int getMaxColumn();

    int getMaxLine();

    /**
     * A double, unlike the int figures above.
     */
    double getMaxStack();

    boolean shouldShowProcesses();
}
