/*
 * Adapts the native ApcReport to the IApcReport interface, so callers work against the interface
 * rather than the native class. Every method except load forwards straight to the wrapped report
 * with the same arguments and returns its result unchanged. load also wraps the native report data
 * in ProfileReportDataWrapper through the static wrap helper. The wrapper holds the native report
 * until close is called, and close passes straight through to it.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.ApcReport;
import com.belbelio.streamline.jni.apcdbgen.GlobalSymbolUid;
import com.belbelio.streamline.jni.apcdbgen.ImageFileProperties;
import com.belbelio.streamline.jni.apcdbgen.ProfileReportData;
import com.belbelio.streamline.jni.apcdbgen.ProfilingFilterParams;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.ProfilingReportGroup;
import com.belbelio.streamline.jni.apcdbgen.RegionsList;
import com.belbelio.streamline.jni.apcdbgen.ReportColumn;
import com.belbelio.streamline.jni.apcdbgen.ReportSymbolProperties;
import com.belbelio.streamline.jni.apcdbgen.SourceFileProperties;
import com.belbelio.streamline.jni.apcdbgen.SymbolsList;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.model.warnings.WarningItem;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ApcReportWrapper implements IApcReport {
    /**
     * Converts native report data to the IProfileReportData view. A null input yields null rather
     * than a wrapper around null, so callers of load keep a single null check.
     */
    public static @Nullable IProfileReportData wrap(@Nullable ProfileReportData data) {
        if (data == null) {
            return null;
        }
        return new ProfileReportDataWrapper(data);
    }

    /**
     * Package-private, so other classes in this package can reach the native report directly. It
     * is never null and is never replaced after construction.
     */
    final @NonNull ApcReport mReport;

    public ApcReportWrapper(@NonNull ApcReport report) {
        mReport = report;
    }

    /**
     * Closes the native report. The wrapper keeps its reference afterwards, so any later call is
     * forwarded to the closed report.
     */
    @Override
    public void close() throws Exception {
        mReport.close();
    }

    /**
     * Passes the group, filter, load options, cancellation predicate and progress monitor factory
     * unchanged to the native load, then wraps the result. A null native result therefore stays
     * null. CodecException and IOException from the native side propagate to the caller.
     */
    @Override
    public @Nullable IProfileReportData load(@NonNull ProfilingReportGroup profilingReportGroup,
            @NonNull ProfilingFilterParams filterParams, @NonNull ProfilingLoadOptions loadOptions,
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory) throws CodecException, IOException {
        return wrap(mReport.load(profilingReportGroup, filterParams, loadOptions, cancellationPredicate,
                progressMonitorFactory));
    }

    @Override
    public @NonNull ReportColumn @NonNull [] getColumns(@NonNull ProfilingReportGroup group) {
        return mReport.getColumns(group);
    }

    @Override
    public @Nullable ReportSymbolProperties getReportSymbolProperties(@NonNull ProfilingReportGroup group,
            @NonNull GlobalSymbolUid uid) {
        return mReport.getReportSymbolProperties(group, uid);
    }

    @Override
    public @NonNull Set<@NonNull ProfilingReportGroup> availableReportGroups() {
    	return mReport.availableReportGroups();
    }

    @Override
    public @NonNull Set<@NonNull WarningItem> computeWarnings() {
    	return mReport.computeWarnings();
    }

    @Override
    public @NonNull Map<@NonNull Long, @NonNull ImageFileProperties> getElfImageFiles() {
		return mReport.getElfImageFiles();
    }

    /**
     * Backed by the native getAllSourceFiles, which has no Elf in its name. The JIT dump source
     * files are served separately by getSpeJitdumpSourceFiles and getSamplesJitdumpSourceFiles.
     */
    @Override
    public @NonNull SourceFileProperties @NonNull [] getElfSourceFiles() {
		return mReport.getAllSourceFiles();
    }

    @Override
    public SymbolsList.@NonNull SymbolRecord[] getSamplesJitdumpSymbolsList() {
		return mReport.getSamplesJitdumpSymbolsList();
    }

    @Override
    public SymbolsList.@NonNull SymbolRecord[] getSpeJitdumpSymbolsList() {
		return mReport.getSpeJitdumpSymbolsList();
    }

    @Override
    public SymbolsList.@NonNull SymbolRecord[] getElfSymbolsList() {
		return mReport.getElfSymbolsList();
    }

    @Override
    public @NonNull RegionsList getElfRegionsList() {
    	return mReport.getElfRegionsList();
    }

    @Override
    public @NonNull RegionsList getSamplesJitdumpRegionsList() {
		return mReport.getSamplesJitdumpRegionsList();
    }

    @Override
    public @NonNull RegionsList getSpeJitdumpRegionsList() {
    	return mReport.getSpeJitdumpRegionsList();
    }

    @Override
    public @NonNull SourceFileProperties @NonNull [] getSpeJitdumpSourceFiles() {
        return mReport.getSpeJitdumpSourceFiles();
    }

    @Override
    public @NonNull SourceFileProperties @NonNull [] getSamplesJitdumpSourceFiles() {
        return mReport.getSamplesJitdumpSourceFiles();
    }

}
