/*
 * Builds the instruction-counter model from a loaded report and keeps it live. The constructor
 * first creates the shared image and source locator, then the function set and instructions file
 * that read from it. It then loads each available report group into an InstructionCounterSourceV3.
 * At most one group also gets a SamplesDataCalculatorV3. The recompute factories return Callables
 * that reload those same groups with a time filter and push the new data into the existing sources
 * or calculator. The close method releases the sources, the calculator and the report together.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.icounters.InstructionCounterSourceMetadata;
import com.belbelio.streamline.jni.apcdbgen.ProfilingFilterParams;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.ProfilingReportGroup;
import com.belbelio.streamline.jni.apcdbgen.ReportColumn;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IImagesAndSourcesLocator;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterModel;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.utils.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class InstructionCounterModelV3 implements IInstructionCounterModel {

    private final @NonNull IApcReport mReport;
    /**
     * One entry per report group whose load was not cancelled. After loading, entries are sorted
     * by source type order and then by name, and getInstructionCounterSources returns them in that
     * order.
     */
    private final @NonNull List<@NonNull Pair<@NonNull ProfilingReportGroup, @NonNull InstructionCounterSourceV3>> mSourceMap;
    /**
     * Null when no group passed the selection test in loadAllSources, when the chosen group had no
     * samples counter, or when its second load was cancelled; the recompute Callable then yields
     * an empty list.
     */
    private final @Nullable Pair<@NonNull ProfilingReportGroup, @NonNull SamplesDataCalculatorV3> mSamplesDataCalculator;
    private final @NonNull ImagesAndSourcesV3 mImagAndSourcesLocator;
    private final @NonNull InstructionCounterFunctionsV3 mInstructionCounterFunctions;
    private final @NonNull InstructionsFileV3 mInstructionsFile;

    /**
     * The locator is built first because the functions, the opcode provider and the instructions
     * file all take it. mSourceMap must exist before loadAllSources adds to it. If loading throws,
     * loadAllSources has already closed what it opened and the exception leaves the constructor.
     */
    public InstructionCounterModelV3(@NonNull File apcDir, @NonNull IApcReport report, @NonNull IUniqueIds uniqueIds,
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory, boolean filterCallStacks,
            boolean filterKernelAddresses, boolean invertCallStacks, boolean useInlines,
            @NonNull PathSubstitutionsFile pathSubstitutionsFile) throws CodecException, IOException {
        mReport = report;
        mSourceMap = new ArrayList<>();
        mImagAndSourcesLocator = new ImagesAndSourcesV3(report, pathSubstitutionsFile);
        mInstructionCounterFunctions = new InstructionCounterFunctionsV3(mReport, mImagAndSourcesLocator);
        mInstructionsFile = new InstructionsFileV3(mReport,
                new OpcodeProvider(apcDir, mImagAndSourcesLocator), mInstructionCounterFunctions,
                mImagAndSourcesLocator);
        mSamplesDataCalculator = loadAllSources(uniqueIds, cancellationPredicate, progressMonitorFactory,
                filterCallStacks, filterKernelAddresses, invertCallStacks, useInlines);
        // Runs only after every source has been loaded, and works against the instructions file
        // built above.
        mInstructionCounterFunctions.calculateFunctionsLimits(mInstructionsFile);
    }

    private @Nullable Pair<@NonNull ProfilingReportGroup, @NonNull SamplesDataCalculatorV3> loadAllSources(
            @NonNull IUniqueIds uniqueIds, @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory, boolean filterCallStacks,
            boolean filterKernelAddresses, boolean invertCallStacks, boolean useInlines)
            throws CodecException, IOException {

        // Counts groups with ids of 4 and above; ProfileSourceMapper maps exactly those ids to
        // event-based sources, so this decides which group feeds the samples calculator.
        long ebsCount =
                mReport.availableReportGroups().stream().filter(s -> s.underlyingId() >= 4L).count();

        Pair<@NonNull ProfilingReportGroup, @NonNull SamplesDataCalculatorV3> samplesData = null;

        try {
            for (@NonNull ProfilingReportGroup reportGroup : mReport.availableReportGroups()) {
                ReportColumn[] columns = mReport.getColumns(reportGroup);

                ProfilingFilterParams filterOptions =
                        new ProfilingFilterParams(null, null, filterCallStacks, filterKernelAddresses);

                ProfilingLoadOptions loadOptions =
                        new ProfilingLoadOptions(useInlines, true, true, invertCallStacks);

                // A null result is the cancellation signal, so that group gets no source and the
                // loop moves on to the next group.
                IProfileReportData traceData = mReport.load(reportGroup, filterOptions, loadOptions,
                        cancellationPredicate, progressMonitorFactory);

                // Check for cancellation
                if (traceData != null) {
                    ReportFunctionProvider functionProvider = new ReportFunctionProvider(reportGroup,
                            mReport::getReportSymbolProperties, mInstructionCounterFunctions);
                    InstructionCounterSourceV3 source =
                            new InstructionCounterSourceV3(this, reportGroup, columns, functionProvider,
                                    traceData, uniqueIds, mImagAndSourcesLocator);

                    mSourceMap.add(new Pair<>(reportGroup, source));

                    // Set up the selected source for later refresh
                    boolean createSamplesData = (reportGroup.underlyingId() >= 4L && ebsCount == 1L)
                            || (reportGroup.underlyingId() == 2L && ebsCount != 1L);

                    // The calculator goes to the single event-based group when there is exactly
                    // one, and to group 2 otherwise. For example, ids {2, 4} give ebsCount 1 and
                    // group 4 is picked; ids {2, 4, 5} give ebsCount 2 and group 2 is picked. The
                    // assert records that only one group is expected to match.
                    if (source.hasSamplesCounter() && createSamplesData) {
                        assert samplesData == null;
                        // Loads the same group a second time, so the calculator gets its own
                        // report data object instead of the one handed to the source.
                        IProfileReportData samplesTraceData = mReport.load(reportGroup, filterOptions,
                                loadOptions, cancellationPredicate, progressMonitorFactory);

                        if (samplesTraceData != null) {
                            samplesData = new Pair<>(reportGroup, new SamplesDataCalculatorV3(
                                    functionProvider, samplesTraceData, uniqueIds, columns));
                        }
                    }
                }
            }
        } catch (CodecException | IOException | RuntimeException e) {
            // The final field mSamplesDataCalculator is still unassigned while this runs, so
            // close() cannot reach the partly built calculator; it is closed here first, and any
            // close failures are attached to the original exception.
            if (samplesData != null) {
                try {
                    samplesData.second.close();
                } catch (Exception closeError) {
                    e.addSuppressed(closeError);
                }
            }
            try {
                // Closes every source added so far and the report itself.
                close();
            } catch (Exception closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }

        // Sources whose type has a lower sortOrder come first; ties fall back to a
        // case-insensitive name comparison.
        mSourceMap.sort((l, r) -> {
            InstructionCounterSourceV3 a = l.second;
            InstructionCounterSourceV3 b = r.second;

            @NonNull
            InstructionCounterSourceMetadata ma = a.getProfileSource().getProfileSourceMetadata();
            @NonNull
            InstructionCounterSourceMetadata mb = b.getProfileSource().getProfileSourceMetadata();

            int result = Integer.compare(ma.type.sortOrder(), mb.type.sortOrder());
            if (result != 0) {
                // Sort by Type first
                return result;
            }
            // Then alphabetically
            return a.getName().compareToIgnoreCase(b.getName());
        });

        return samplesData;
    }

    public @NonNull IApcReport getApcReport() {
        return mReport;
    }

    @Override
    public void close() throws Exception {
        // An IOException from one source is logged so that the remaining sources and the report
        // still get closed.
        mSourceMap.forEach(s -> {
            try {
                s.second.close();
            } catch (IOException e1) {
                CommonPlugin.error(e1);
            }
        });

        // Read into a local so the null check and the use refer to the same value.
        Pair<ProfilingReportGroup, SamplesDataCalculatorV3> samplesData = mSamplesDataCalculator;
        if (samplesData != null) {
            try {
                samplesData.second.close();
            } catch (Exception e) {
                CommonPlugin.error(e);
            }
        }

        mReport.close();
    }

    private @NonNull List<@NonNull SamplesData> recomputeSamplesData(
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory, @NonNull ProfilingReportGroup group,
            @NonNull SamplesDataCalculatorV3 samplesDataCalculator, long fromUs, long toUs,
            boolean filterCallStacks, boolean filterKernelAddresses, boolean invertCallStacks,
            boolean useInlines) throws Exception {

        // Converts microseconds to nanoseconds, for example fromUs 1500 becomes 1,500,000. Both
        // middle load flags are false here, while the initial load passes true and true and the
        // range recompute passes true and false.
        ProfilingFilterParams filterOptions = new ProfilingFilterParams(fromUs * 1000, toUs * 1000,
                filterCallStacks, filterKernelAddresses);

        ProfilingLoadOptions loadOptions =
                new ProfilingLoadOptions(useInlines, false, false, invertCallStacks);

        IProfileReportData reportData = mReport.load(group, filterOptions, loadOptions, cancellationPredicate,
                progressMonitorFactory);
        // Check for cancellation
        if (reportData == null) {
            // Turns the null cancellation result into an exception so the Callable ends without
            // returning a list.
            throw new InterruptedException();
        }
        return samplesDataCalculator.update(reportData);
    }

    @Override
    public @NonNull Callable<@NonNull List<@NonNull SamplesData>> createRecomputeCSMSamplesData(
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory, long fromUs, long toUs,
            boolean filterCallStacks, boolean filterKernelAddresses, boolean invertCallStacks,
            boolean useInlines) {
        // The calculator is looked up only when the Callable runs, and the result is an empty list
        // when no calculator was created.
        return () -> {
            Pair<ProfilingReportGroup, SamplesDataCalculatorV3> samplesData = mSamplesDataCalculator;
            if (samplesData != null) {
                return recomputeSamplesData(cancellationPredicate, progressMonitorFactory,
                        samplesData.first, samplesData.second, fromUs, toUs, filterCallStacks,
                        filterKernelAddresses, invertCallStacks, useInlines);
            }
            return Collections.emptyList();
        };
    }

    private void updateSources(@NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory, @NonNull ProfilingFilterParams filterOptions,
            @NonNull ProfilingLoadOptions loadOptions) throws Exception {
        // Sources are updated one by one in sorted order, so a cancellation partway through leaves
        // the earlier sources on the new range and the later ones on their previous data.
        for (Pair<ProfilingReportGroup, InstructionCounterSourceV3> eachEntry : mSourceMap) {
            ProfilingReportGroup reportGroup = eachEntry.first;
            InstructionCounterSourceV3 source = eachEntry.second;

            IProfileReportData reportData = mReport.load(reportGroup, filterOptions, loadOptions,
                    cancellationPredicate, progressMonitorFactory);
            // Check for cancellation
            if (reportData == null) {
                throw new InterruptedException();
            }
            // Slight shortcut as we know the reportGroup matches so no search required
            source.update(reportData);
        }
    }

    @Override
    public @NonNull Callable<Void> createRecomputeSelectedCounterRange(
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory, long fromUs, long toUs,
            boolean filterCallStacks, boolean filterKernelAddresses, boolean invertCallStacks,
            boolean useInlines) {
        // The filter and load options are built once, when the Callable is created; each call to
        // it reloads every source with them.
        ProfilingFilterParams filterOptions = new ProfilingFilterParams(fromUs * 1000L, toUs * 1000L,
                filterCallStacks, filterKernelAddresses);

        ProfilingLoadOptions loadOptions =
                new ProfilingLoadOptions(useInlines, true, false, invertCallStacks);
        return () -> {
            updateSources(cancellationPredicate, progressMonitorFactory, filterOptions, loadOptions);
            return null;
        };
    }

    @Override
    public @NonNull Iterable<@NonNull IFunction> getFunctions() {
        return mInstructionCounterFunctions;
    }

    public @NonNull String getLargestFileName() {
        return NullChecking.neverNullOr(mImagAndSourcesLocator.getLargestFileName(), ""); //$NON-NLS-1$
    }

    @Override
    public @NonNull IImagesAndSourcesLocator getImagesFile() {
        return mImagAndSourcesLocator;
    }

    @Override
    public @NonNull List<@NonNull IInstructionCounterSource> getInstructionCounterSources() {
        return mSourceMap.stream().map(e -> e.second).collect(Collectors.toList());
    }

    @Override
    public @NonNull IInstructionsFile getInstructionsFile() {
        return mInstructionsFile;
    }

    @Override
    public @NonNull String getLargestCallPathName() {
        // Picks the longest call path name over all sources. This needs at least one source, since
        // get throws on the empty Optional when there are none.
        return mSourceMap.stream().map(p -> p.second)
                .map(InstructionCounterSourceV3::getLargestCallPathName)
                .max((a, b) -> a.length() - b.length()).get();
    }

    @Override
    public int getLargestFunctionCallPathCount() {
        return 0;
    }

    @Override
    public @NonNull String getLargestFunctionName() {
        return mInstructionCounterFunctions.getLargestFunctionName();
    }

    @Override
    public int getLargestFunctionSize() {
        return mInstructionCounterFunctions.getLargestFunctionSize();
    }

    @Override
    public int getMaxColumn() {
        return 0;
    }

    @Override
    public int getMaxLine() {
        return mInstructionCounterFunctions.getMaxLine();
    }

    @Override
    public double getMaxStack() {
        // Yields 0.0 when there are no sources.
        return getInstructionCounterSources().stream()
                .mapToDouble(IInstructionCounterSource::getMaxStack).max().orElse(0.0);
    }

    @Override
    public boolean shouldShowProcesses() {
        return true;
    }
}
