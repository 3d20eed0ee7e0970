/*
 * Builds a two-level map from image instance to instruction address to computed column values for
 * one report group. Each entry's values come from ApcReport.computeCellValues on the given self
 * and total arrays, so they are computed when the entry is added.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

class InstructionCounterValues {

    private final @NonNull ApcReport report;
    private final @NonNull ProfilingReportGroup reportGroup;
    private final @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>> instructionCounterMap;

    public InstructionCounterValues(@NonNull ApcReport report, @NonNull ProfilingReportGroup reportGroup) {
        this.report = report;
        this.reportGroup = reportGroup;
        this.instructionCounterMap = new HashMap<>();
    }

    public void addColumnValues(final long imageInstanceId,
                                final long instructionSlotAddress,
                                final long @NonNull [] selfValues,
                                final long @NonNull [] totalValues) {
        final var imageInstanceUid = ImageInstanceUid.fromLong(imageInstanceId);
        // getOrDefault returns a new map that is not yet stored for an unseen image, which is why
        // the entry is put back below; for a known image that put stores the same map again.
        final var instructionCounterMapEntry  = instructionCounterMap.getOrDefault(imageInstanceUid, new HashMap<>());
        final var columnValues = report.computeCellValues(reportGroup, selfValues, totalValues);
        // A repeated address within the same image overwrites the earlier values.
        instructionCounterMapEntry.put(instructionSlotAddress, columnValues);
        instructionCounterMap.put(imageInstanceUid, instructionCounterMapEntry);
    }

    /**
     * Returns the live map, not a copy.
     */
    public @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>> getInstructionCounterMap() {
        return instructionCounterMap;
    }
}
