/*
 * Collects computed per-line cell values for one report and one report group, nested by image,
 * then source file, then line number. For each call, the raw column indices and values are turned
 * into cells by the report for this object's group. The result is stored at its image/file/line
 * slot.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

class SourceCounterValues {

    private final @NonNull ApcReport report;
    private final @NonNull ProfilingReportGroup reportGroup;
    /**
     * Keys are value-equal UID wrappers, so separate calls with the same longs reach the same
     * inner maps.
     */
    private final Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull SourceFileUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>>> sourceCounterMap;

    public SourceCounterValues(@NonNull ApcReport report, @NonNull ProfilingReportGroup reportGroup) {
        this.report = report;
        this.reportGroup = reportGroup;
        sourceCounterMap = new HashMap<>();
    }

    public void addColumnValues(long imageInstanceUid, long sourceFileUid, long lineNumber, long @NonNull [] columnIndices, long @NonNull [] values) {
        final ImageInstanceUid imageUid = ImageInstanceUid.fromLong(imageInstanceUid);
        final SourceFileUid fileUid = SourceFileUid.fromLong(sourceFileUid);
        // getOrDefault does not insert the new empty map. The puts below store it so that a
        // first-seen image or file is kept.
        final Map<@NonNull SourceFileUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>> sourcesMap = sourceCounterMap.getOrDefault(imageUid, new HashMap<>());
        final Map<@NonNull Long, @NonNull Number @NonNull []> lineMap = sourcesMap.getOrDefault(fileUid, new HashMap<>());
        final Number[] columnValues = report.computeCellValues(reportGroup, columnIndices, values);
        // A second call for the same image, file and line replaces the earlier cells rather than
        // merging with them.
        lineMap.put(lineNumber, columnValues);
        sourcesMap.put(fileUid, lineMap);
        sourceCounterMap.put(imageUid, sourcesMap);
    }

    public @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull SourceFileUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>>> getSourceCounterMap() {
        // Returns the live nested map, not a copy, so later addColumnValues calls show through it.
        return sourceCounterMap;
    }
}
