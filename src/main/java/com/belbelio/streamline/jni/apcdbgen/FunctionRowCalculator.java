/*
 * Produces cell values for function report rows. Each row is computed once from its raw row values
 * and the report-wide totals captured at construction. Later requests for the same row are served
 * from a map cache.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class FunctionRowCalculator {
    private final @NonNull ApcReport report;
    private final @NonNull ProfileReportData reportData;
    private final @NonNull ProfilingReportGroup reportGroup;
    /**
     * Keyed by row. Entries are never removed, so a row's values stay fixed for the lifetime of
     * this calculator.
     */
    private final @NonNull Map<@NonNull Long, @NonNull Number @NonNull []> cachedRowValues;
    private final long @NonNull [] totalValues;

    FunctionRowCalculator(@NonNull ApcReport report, @NonNull ProfileReportData reportData, @NonNull ProfilingReportGroup reportGroup) {
        this.report = report;
        this.reportData = reportData;
        this.reportGroup = reportGroup;
        this.cachedRowValues = new HashMap<>();
        this.totalValues = reportData.getFunctionsReport().getTotalValues();
    }

    public @NonNull Number @NonNull [] getCellValues(long row) {
        return cachedRowValues.computeIfAbsent(row, this::computeCellValues);
    }

    private @NonNull Number @NonNull [] computeCellValues(@NonNull Long row) {
        final long @NonNull [] functionRowValues = reportData.getFunctionRowValues(row);
        return report.computeCellValues(reportGroup, functionRowValues, totalValues);
    }
}
