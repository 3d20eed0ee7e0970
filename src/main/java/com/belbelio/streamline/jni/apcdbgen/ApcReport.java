/*
 * Wraps a native report handle and exposes its contents to Java: the report groups, their columns,
 * symbols, regions, image and source files, and warnings. Each public method runs inside
 * nativeHandle.doWith, so it borrows the raw handle for one native call or a short sequence of
 * calls. load filters and loads data for one group into a separate ProfileReportData that keeps a
 * reference back here. The package-private computeCellValues is the shared path by which rows
 * built elsewhere get their per-column values from native code, using the column count of the same
 * group.
 */
package com.belbelio.streamline.jni.apcdbgen;

import com.belbelio.streamline.jni.StreamlineLib;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.jni.common.NativeHandle;
import com.belbelio.streamline.model.warnings.WarningItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ApcReport implements AutoCloseable {
    static {
        // Class initialization fails with AssertionError when the library flag is false, so no
        // native method below can be reached without the library.
        if (StreamlineLib.isLoaded) {
            // noop
        } else {
            throw new AssertionError("Failed to load Streamline JNI lib");
        }
    }

    /**
     * Gives ownership of the handle to the new object; the non-zero check runs only with
     * assertions enabled, so otherwise a zero handle passes through.
     */
    @NonNull
    static ApcReport fromHandle(final long handle) {
        assert handle != 0;
        return new ApcReport(handle);
    }

    /**
     * Owns the native report pointer; every public method reaches native code through its doWith,
     * and close releases it through destroyHandle.
     */
    @NonNull
    private final NativeHandle nativeHandle;

    static native void destroyHandle(final long handle);

    /**
     * Returns a handle to loaded report data, or 0, which the public load turns into null. Null
     * filter arrays are passed through unchanged, and the two time bounds arrive already mapped by
     * toRangeFrom and toRangeTo.
     */
    private static native long load(final long handle,
                                    final long cancellationHandle,
                                    final long reportGroupId,
                                    @NonNull IProgressMonitorFactory progressMonitorFactory,
                                    final @NonNull String @Nullable [] filterProcessNames,
                                    final @NonNull String @Nullable [] filterThreadNames,
                                    final int @Nullable [] filterPidsIncluded,
                                    final int @Nullable [] filterPidsExcluded,
                                    final int @Nullable [] filterTidsIncluded,
                                    final int @Nullable [] filterTidsExcluded,
                                    final long @Nullable [] filterUPidsIncluded,
                                    final long @Nullable [] filterUPidsExcluded,
                                    final long @Nullable [] filterUTidsIncluded,
                                    final long @Nullable [] filterUTidsExcluded,
                                    final long timeRangeFrom,
                                    final long timeRangeTo,
                                    final boolean filterCallStack,
                                    final boolean filterKernelAddresses,
                                    final long nestedMetricsFilter,
                                    final boolean useInlinedSymbols,
                                    final boolean loadInstructionSlotData,
                                    final boolean loadSourceData,
                                    final boolean invertCallStacks);

    /**
     * Column count for a group; it sizes both the array populateReportColumns fills and the output
     * of computeCellValues, so both depend on the same group id.
     */
    private static native int getNumberOfReportColumns(final long handle,
                                                       final long reportGroupId);

    private static native int getNumberOfSymbols(final long handle);

    /**
     * Writes into the caller-allocated array, whose length comes from getNumberOfReportColumns.
     */
    private static native void populateReportColumns(final long handle,
                                                     final long reportGroupId,
                                                     final @NonNull ReportColumn @NonNull [] columns);

    private static native @NonNull SourceFileProperties @NonNull [] populateElfSourceFiles(final long handle);

    /**
     * The jitdump source-file calls may return null; their public wrappers map that to an empty
     * array.
     */
    private static native @NonNull SourceFileProperties @Nullable [] populateSamplesJitdumpSourceFiles(final long handle);

    private static native @NonNull SourceFileProperties @Nullable [] populateSpeJitdumpSourceFiles(final long handle);

    /**
     * The populate calls fill a Java container that the caller created, and the caller reads its
     * result back from that container.
     */
    private static native void populateElfImageFiles(final long handle,
                                                     final @NonNull ImageFilePropertiesMap imageFilePropertiesMap);

    private static native void populateElfSymbols(final long handle,
                                                     final @NonNull SymbolsList symbolsList);

    private static native void populateSamplesJitdumpSymbols(final long handle,
                                                         final @NonNull SymbolsList symbolsList);

    private static native void populateSpeJitdumpSymbols(final long handle,
                                                                     final @NonNull SymbolsList symbolsList);

    private static native void populateElfRegions(final long handle,
                                                    final @NonNull RegionsList regionsList);

    private static native void populateSamplesJitdumpRegions(final long handle, final @NonNull RegionsList regionsList);

    private static native void populateSpeJitdumpRegions(final long handle, final @NonNull RegionsList regionsList);

    /**
     * May return null; the public overload of the same name passes that null on.
     */
    private static native  @Nullable ReportSymbolProperties getReportSymbolProperties(final long handle,
                                                                           final long reportGroupId,
                                                                           final long symbolUid);

    /**
     * Fills outCellValues in place; selfValues and totalValues must have the same non-zero length,
     * which computeCellValues checks before calling.
     */
    private static native void populateRowColumnValues(final long handle,
                                                       final long reportGroupId,
                                                       final long @NonNull [] selfValues,
                                                       final long @NonNull [] totalValues,
                                                       final @NonNull Number @NonNull [] outCellValues);

    private static native long @NonNull [] getReportGroups(final long handle);

    private static native @NonNull WarningItem @NonNull [] computeWarnings(final long handle);

    /**
     * Turns compiled patterns back into their source strings for the native side. Null and empty
     * sets both become null, so an empty array is never passed; a set holding patterns a.* and b
     * yields a two-element array in the set's iteration order.
     */
    private static final @NonNull String @Nullable [] toStringList(final @Nullable Set<@NonNull Pattern> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return null;
        }

        final var n = patterns.size();

        final String[] result = new String[n];

        var i = 0;

        for (final var pattern : patterns) {
            result[i++] = pattern.pattern();
        }

        return result;
    }

    /**
     * Lower time bound: null and any negative value both become -1, and other values pass
     * unchanged, so 500 stays 500 and -3 becomes -1.
     */
    private static long toRangeFrom(final @Nullable Long timeRangeFrom) {
        return (timeRangeFrom == null || timeRangeFrom < 0L) ? -1L : timeRangeFrom;
    }

    /**
     * Upper time bound: null becomes Long.MAX_VALUE and a negative value becomes -1, unlike the
     * lower bound, where null and negative values both give -1.
     */
    private static long toRangeTo(final @Nullable Long timeRangeTo) {
        final long result;

        if (timeRangeTo == null) {
            result = Long.MAX_VALUE;
        } else if (timeRangeTo < 0) {
            result = -1L;
        } else {
            result = timeRangeTo;
        }

        return result;
    }

    /**
     * Registers destroyHandle as the release action, which ties the native object's lifetime to
     * close.
     */
    private ApcReport(final long handle) {
        nativeHandle = new NativeHandle(handle, ApcReport::destroyHandle);
    }

    @Override
    public void close() throws Exception {
        nativeHandle.close();
    }

    /**
     * Holds the report handle and then the cancellation handle, nested so that the cancellation
     * handle is used only inside the report handle's scope. A zero result yields null; otherwise
     * the new ProfileReportData keeps this report for its per-row cell computations.
     */
    public @Nullable ProfileReportData load(
            @NonNull ProfilingReportGroup reportGroup,
            ProfilingFilterParams filterParams,
            @NonNull ProfilingLoadOptions loadOptions,
            @NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory)
            throws CodecException, IOException {
        return nativeHandle.doWith(apcReportHandle ->
                cancellationPredicate.doWith(cancellationHandle -> {
                    final long profileReportDataHandle = load(apcReportHandle,
                            cancellationHandle,
                            reportGroup.underlyingId(),
                            progressMonitorFactory,
                            toStringList(filterParams.filterProcessNames()),
                            toStringList(filterParams.filterThreadNames()),
                            filterParams.filterPidsIncluded(),
                            filterParams.filterPidsExcluded(),
                            filterParams.filterTidsIncluded(),
                            filterParams.filterTidsExcluded(),
                            filterParams.filterUPidsIncluded(),
                            filterParams.filterUPidsExcluded(),
                            filterParams.filterUTidsIncluded(),
                            filterParams.filterUTidsExcluded(),
                            toRangeFrom(filterParams.timeRangeFrom()),
                            toRangeTo(filterParams.timeRangeTo()),
                            filterParams.filterCallStack(),
                            filterParams.filterKernelAddresses(),
                            loadOptions.nestedMetricFilter(),
                            loadOptions.useInlinedSymbols(),
                            loadOptions.loadInstructionSlotData(),
                            loadOptions.loadSourceData(),
                            loadOptions.invertCallStacks());

                    // ProfileReportData.fromHandle asserts that its handle is non-zero, so the
                    // zero case must return before reaching it.
                    if (profileReportDataHandle == 0L) {
                        return null;
                    }

                    return ProfileReportData.fromHandle(this, profileReportDataHandle, reportGroup);
                }));
    }

    /**
     * Asks for the column count first, then allocates the array and has native code fill it. Any
     * exception raised inside, checked or not, is rethrown wrapped in RuntimeException.
     */
    public @NonNull ReportColumn @NonNull [] getColumns(@NonNull ProfilingReportGroup reportGroup) {
        try {
            return nativeHandle.doWith(handle -> {
                final long reportGroupId = reportGroup.underlyingId();
                final int numberOfColumns = getNumberOfReportColumns(handle, reportGroupId);
                final ReportColumn[] columns = new ReportColumn[numberOfColumns];

                // With zero columns, the empty array is returned without a native fill call.
                if (numberOfColumns > 0) {
                    populateReportColumns(handle, reportGroupId, columns);
                }

                return columns;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the symbol count from getNumberOfSymbols to the SymbolsList constructor before the
     * fill, whereas the jitdump variants below pass 0.
     */
    public SymbolsList.@NonNull SymbolRecord [] getElfSymbolsList() {
        return nativeHandle.doWith(handle -> {
            int expectedListSize = getNumberOfSymbols(handle);
            SymbolsList symbolsList = new SymbolsList(expectedListSize);
            populateElfSymbols(handle, symbolsList);
            return symbolsList.getSymbolsList();
        });
    }

    public SymbolsList.@NonNull SymbolRecord [] getSamplesJitdumpSymbolsList() {
        return nativeHandle.doWith(handle -> {
            SymbolsList symbolsList = new SymbolsList(0);
            populateSamplesJitdumpSymbols(handle, symbolsList);
            return symbolsList.getSymbolsList();
        });
    }

    public SymbolsList.@NonNull SymbolRecord [] getSpeJitdumpSymbolsList() {
        return nativeHandle.doWith(handle -> {
            SymbolsList symbolsList = new SymbolsList(0);
            populateSpeJitdumpSymbols(handle, symbolsList);
            return symbolsList.getSymbolsList();
        });
    }


    /**
     * Each regions getter creates a new RegionsList per call and returns it after the native fill,
     * so repeated calls do not share results.
     */
    public @NonNull RegionsList getElfRegionsList() {
        return nativeHandle.doWith(handle -> {
            RegionsList regionsList = new RegionsList();
            populateElfRegions(handle, regionsList);
            return regionsList;
        });
    }

    public @NonNull RegionsList getSamplesJitdumpRegionsList() {
        return nativeHandle.doWith(handle -> {
            RegionsList regionsList = new RegionsList();
            populateSamplesJitdumpRegions(handle, regionsList);
            return regionsList;
        });
    }

    public @NonNull RegionsList getSpeJitdumpRegionsList() {
        return nativeHandle.doWith(handle -> {
            RegionsList regionsList = new RegionsList();
            populateSpeJitdumpRegions(handle, regionsList);
            return regionsList;
        });
    }

    /**
     * Unwraps both typed ids to their long values; a null from native code is returned as is.
     */
    public @Nullable ReportSymbolProperties getReportSymbolProperties(
            final @NonNull ProfilingReportGroup reportGroup,
            final @NonNull GlobalSymbolUid symbolUid) {
        return nativeHandle.doWith(handle -> {
            final long reportGroupId = reportGroup.underlyingId();
            final long symbolId = symbolUid.underlyingId();
            return getReportSymbolProperties(handle, reportGroupId, symbolId);
        });
    }

    /**
     * Shared by FunctionsReport, InstructionCounterValues and the call-path callback in
     * ProfileReportData to turn one row's self values plus the totals into one Number per report
     * column. The two arrays must have the same non-zero length: self [3, 5] with totals [10, 20]
     * passes, while [] with [] or [3] with [10, 20] throws IllegalArgumentException before native
     * code runs.
     */
    @NonNull Number @NonNull [] computeCellValues(final @NonNull ProfilingReportGroup reportGroup,
                                                 final long @NonNull [] selfValues,
                                                 final long @NonNull [] totalValues) {
        if ((selfValues.length != totalValues.length) ||
                (selfValues.length == 0) ||
                (totalValues.length == 0)) {
            throw new IllegalArgumentException();
        }

        return nativeHandle.doWith(handle -> {
            // The output length is queried again on each call from the group's column count, so it
            // matches the length of the array getColumns returns for that group.
            final Number[] outCellValues =
                    new Number[getNumberOfReportColumns(handle, reportGroup.underlyingId())];

            populateRowColumnValues(handle,
                    reportGroup.underlyingId(),
                    selfValues,
                    totalValues,
                    outCellValues);

            return outCellValues;
        });
    }

    /**
     * Each native id goes through ProfilingReportGroup.fromLong; the set holds one entry for ids
     * whose groups compare equal.
     */
    public @NonNull Set<@NonNull ProfilingReportGroup> availableReportGroups() {
        return nativeHandle.doWith(handle -> {
            final long[] reportGroupIds = getReportGroups(handle);
            final var result = new HashSet<ProfilingReportGroup>();

            for (final var reportGroupId : reportGroupIds) {
                result.add(ProfilingReportGroup.fromLong(reportGroupId));
            }

            return result;
        });
    }

    /**
     * Copies the native array into a new HashSet, so warnings that compare equal appear once.
     */
    public @NonNull Set<@NonNull WarningItem> computeWarnings() {
        return nativeHandle.doWith(handle -> {
            final var warningItems = computeWarnings(handle);

            return new HashSet<>(Arrays.asList(warningItems));
        });
    }

    /**
     * Returns the filled container's own map, keyed by the image id passed to addImage.
     */
    public @NonNull Map<@NonNull Long, @NonNull ImageFileProperties> getElfImageFiles() {
        return nativeHandle.doWith(handle -> {
            final var imageFilePropertiesMap = new ImageFilePropertiesMap();
            populateElfImageFiles(handle, imageFilePropertiesMap);
            return imageFilePropertiesMap.getImagePropertiesMap();
        });
    }

    /**
     * Returns the native array as is, without the null-to-empty step the jitdump getters apply.
     */
    public @NonNull SourceFileProperties @NonNull [] getAllSourceFiles() {
        return nativeHandle.doWith(ApcReport::populateElfSourceFiles);
    }

    public @NonNull SourceFileProperties @NonNull [] getSamplesJitdumpSourceFiles() {
        return nativeHandle.doWith(handle -> {
            final SourceFileProperties[] items = populateSamplesJitdumpSourceFiles(handle);
            // A null from native code becomes an empty array, so callers can always iterate over
            // the result.
            return (items != null) ? items : new SourceFileProperties[0];
        });
    }

    public @NonNull SourceFileProperties @NonNull [] getSpeJitdumpSourceFiles() {
        return nativeHandle.doWith(handle -> {
            final SourceFileProperties[] items = populateSpeJitdumpSourceFiles(handle);
            return (items != null) ? items : new SourceFileProperties[0];
        });
    }
}
