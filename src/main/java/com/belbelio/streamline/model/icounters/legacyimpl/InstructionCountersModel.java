package com.belbelio.streamline.model.icounters.legacyimpl;

import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.impl.ApcReport;
import com.belbelio.streamline.jni.apcdbgen.impl.SamplesReport;
import com.belbelio.streamline.jni.apcdbgen.proto.ImageFile;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceLocation;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterModel;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.IVirtualMachineBasicProperties;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import gnu.trove.map.TLongObjectMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The sample data of an analysis as the native report gives it: one source per sample report, in
 * the report's order. Closing the model closes the native report.
 */
public final class InstructionCountersModel implements IInstructionCounterModel
{
    private final @NonNull ApcReport m_report;
    private final @NonNull List<@NonNull IInstructionCounterSource> m_sources;
    private final @NonNull Collection<@NonNull WarningItem> m_warnings;
    private volatile ProfilingLoadOptions.@NonNull GroupingMode m_groupingMode;
    private volatile int @NonNull [] m_processUIDs = {};
    private volatile int @NonNull [] m_threadUIDs = {};

    private InstructionCountersModel(@NonNull ApcReport _report, ProfilingLoadOptions.@NonNull GroupingMode _groupingMode)
    {
        m_report = _report;
        m_groupingMode = _groupingMode;
        final List<@NonNull IInstructionCounterSource> sources = new ArrayList<>();
        for (SamplesReport samplesReport : _report.getSampleReports())
        {
            sources.add(new SamplesReportInstructionCounterSource(this, samplesReport, _groupingMode));
        }
        m_sources = Collections.unmodifiableList(sources);
        m_warnings = Collections.unmodifiableCollection(_report.getWarnings());
    }

    /**
     * Builds the model over an opened native report. The report already holds the samples as the
     * capture was analysed (threads, filters, inlining and substitutions applied natively); the
     * grouping decides how the call path trees are rooted.
     */
    public static @NonNull IInstructionCounterModel fromNative(@NonNull ApcReport _report,
            @NonNull CancellationPredicate _cancellationPredicate, @NonNull IProgressMonitorFactory _progressMonitorFactory,
            @NonNull IUniqueIds _uniqueIds, @NonNull IProgressTracker _tracker, @NonNull File _reportDirectory,
            @NonNull TLongObjectMap<? extends IVirtualMachineBasicProperties> _vmStateMap,
            @NonNull PathSubstitutionsFile _pathSubstitutionsFile, boolean _filterCallStacks,
            boolean _filterKernelAddresses, ProfilingLoadOptions.@NonNull GroupingMode _groupingMode, boolean _useInlines)
            throws InterruptedException
    {
        if (_cancellationPredicate.isCancelled())
        {
            throw new InterruptedException();
        }
        return new InstructionCountersModel(_report, _groupingMode);
    }

    @Override
    public @NonNull List<@NonNull IInstructionCounterSource> getInstructionCounterSources()
    {
        return m_sources;
    }

    /**
     * The first source; the report sorts its sample reports, so this is the same on every load.
     */
    @Override
    public @NonNull IInstructionCounterSource getDefaultSource()
    {
        if (m_sources.isEmpty())
        {
            throw new IllegalStateException("The report has no sample data"); //$NON-NLS-1$
        }
        return m_sources.get(0);
    }

    @Override
    public boolean shouldShowProcesses()
    {
        return m_report.shouldCallPathTreeIncludeProcesses();
    }

    @Override
    public boolean canFilterThreadsDynamically()
    {
        return true;
    }

    @Override
    public @NonNull String getLargestFileName()
    {
        String largest = ""; //$NON-NLS-1$
        for (SamplesReport report : m_report.getSampleReports())
        {
            for (ReferencedSymbol symbol : report.getReferencedSymbols())
            {
                final ImageFile image = symbol.symbol.image;
                if (image != null && image.getFileName().length() > largest.length())
                {
                    largest = image.getFileName();
                }
                final SourceLocation location = symbol.symbol.sourceLocation;
                if (location != null && location.sourceFile.getFileName().length() > largest.length())
                {
                    largest = location.sourceFile.getFileName();
                }
            }
        }
        return largest;
    }

    @Override
    public @NonNull Collection<@NonNull WarningItem> getWarnings()
    {
        return m_warnings;
    }

    /**
     * The samples of each function of the default source in _fromUs.._toUs, of the threads that
     * setFilter last gave; none when the report has no sample data.
     */
    @Override
    public @NonNull Callable<@NonNull List<@NonNull SamplesData>> createRecomputeCSMSamplesData(
            @NonNull CancellationPredicate _cancellationPredicate,
            @NonNull IProgressMonitorFactory _progressMonitorFactory, long _fromUs, long _toUs,
            boolean _filterCallStacks, boolean _filterKernelAddresses, boolean _invertCallStacks,
            boolean _useInlines)
    {
        return () -> m_sources.isEmpty() ? Collections.emptyList()
                : ((SamplesReportInstructionCounterSource) getDefaultSource()).computeSamplesData(_fromUs * 1000, _toUs * 1000);
    }

    /**
     * The grouping the next recompute roots the call path trees by, and the process and thread
     * uids whose samples it counts (all when both are empty).
     */
    public void setFilter(ProfilingLoadOptions.@NonNull GroupingMode _groupingMode, int @NonNull [] _processUIDs,
            int @NonNull [] _threadUIDs)
    {
        m_groupingMode = _groupingMode;
        m_processUIDs = _processUIDs;
        m_threadUIDs = _threadUIDs;
    }

    /**
     * Counts the sources' samples in _fromUs.._toUs from now on, of the threads and in the grouping
     * that setFilter last gave; the other filters were applied when the native report was analysed.
     */
    @Override
    public @NonNull Callable<Void> createRecomputeSelectedCounterRange(@NonNull CancellationPredicate _cancellationPredicate,
            @NonNull IProgressMonitorFactory _progressMonitorFactory, long _fromUs, long _toUs,
            boolean _filterCallStacks, boolean _filterKernelAddresses, boolean _invertCallStacks,
            boolean _useInlines)
    {
        return () -> {
            if (_cancellationPredicate.isCancelled())
            {
                throw new InterruptedException();
            }
            for (IInstructionCounterSource source : m_sources)
            {
                ((SamplesReportInstructionCounterSource) source).reload(_fromUs * 1000, _toUs * 1000, m_processUIDs,
                        m_threadUIDs, m_groupingMode);
            }
            return null;
        };
    }

    @Override
    public void close()
    {
        try
        {
            m_report.close();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
