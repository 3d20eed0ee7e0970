package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.GlobalSymbolUid;
import com.belbelio.streamline.jni.apcdbgen.ImageFileProperties;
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

/**
 * Access to an APC report: its report groups, columns, symbols, image and source files, warnings
 * and region lists. Symbol, source and region data are split three ways: ELF images, JIT dump
 * content from Samples, and JIT dump content from SPE. Use the getter that matches the source
 * being resolved. The interface extends AutoCloseable, so callers should close it once they no
 * longer need data loaded from it.
 */
public interface IApcReport extends AutoCloseable {
    /**
     * Load and analyse a specific APC report group.
     * 
     * @param reportGroup The report group.
     * @param filterParams The sample filtering parameters.
     * @param loadOptions The loading options.
     * @param cancellationPredicate The library call cancellation predicate.
     * @param progressMonitorFactory The progress monitor factory.
     * @return The profiled report data.
     * @throws CodecException Thrown when the report and candidate images combination is invalid.
     * @throws IOException Thrown when the APC report fails to get reported metadata information.
     */
    @Nullable
    IProfileReportData load(@NonNull ProfilingReportGroup reportGroup, @NonNull ProfilingFilterParams filterParams,
            @NonNull ProfilingLoadOptions loadOptions, @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory) throws CodecException, IOException;

    /**
     * The available columns for a specific report group.
     * 
     * @param reportGroup The report group.
     * @return The available columns.
     */
    @NonNull
    ReportColumn @NonNull [] getColumns(@NonNull ProfilingReportGroup reportGroup);

    /**
     * Get the symbol properties for the specified symbol UID in a report group.
     * 
     * @param reportGroup The report group.
     * @param symbolUid The symbol UID.
     * @return The symbol properties.
     */
    @Nullable
    ReportSymbolProperties getReportSymbolProperties(@NonNull ProfilingReportGroup reportGroup,
            @NonNull GlobalSymbolUid symbolUid);

    /**
     * @return The report groups that have been identified in the APC directory.
     */
    @NonNull
    Set<@NonNull ProfilingReportGroup> availableReportGroups();

    /**
     * @return The warnings encountered during image symbols analysis.
     */
    @NonNull
    Set<@NonNull WarningItem> computeWarnings();

    /**
     * @return A map between the image UIDs and their image file information (path and timestamp), for all images found
     *         in the report.
     */
    @NonNull
    Map<@NonNull Long, @NonNull ImageFileProperties> getElfImageFiles();

    /**
     * @return The file path and timestamp of all source files specified in ELF symbols.
     */
    @NonNull
    SourceFileProperties @NonNull [] getElfSourceFiles();

    /**
     * @return The file path and timestamp of all JIT dump source files specified in SPE reports.
     */
    @NonNull
    SourceFileProperties @NonNull [] getSpeJitdumpSourceFiles();

    /**
     * @return The file path and timestamp of all JIT dump source files specified in Samples reports.
     */
    @NonNull
    SourceFileProperties @NonNull [] getSamplesJitdumpSourceFiles();

    /**
     * @return The JIT dump symbols list for Samples sources.
     */
    SymbolsList.@NonNull SymbolRecord[] getSamplesJitdumpSymbolsList();

    /**
     * @return The JIT dump symbols list for SPE sources.
     */
    SymbolsList.@NonNull SymbolRecord[] getSpeJitdumpSymbolsList();

    /**
     * @return The ELF symbols list.
     */
    SymbolsList.@NonNull SymbolRecord[] getElfSymbolsList();

    @NonNull
    RegionsList getElfRegionsList();

    @NonNull
    RegionsList getSamplesJitdumpRegionsList();

    /**
     * @return The list of regions for SPE JIT dump content.
     */
    @NonNull
    RegionsList getSpeJitdumpRegionsList();
}
