/*
 * Collects function rows for one report group. Each row holds a symbol uid, its self values, and
 * column values computed from them against totals shared by all rows. Column values are computed
 * when a row is added, by calling back into the owning ApcReport.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public class FunctionsReport {

    private final @NonNull ApcReport report;
    private final @NonNull ProfilingReportGroup reportGroup;
    /**
     * Used in every row's computation; each selfValues passed to addRow must match its length and
     * be non-empty, or computeCellValues throws IllegalArgumentException.
     */
    private final long @NonNull [] totalValues;

    public FunctionsReport(@NonNull ApcReport report,
                           @NonNull ProfilingReportGroup reportGroup,
                           final long @NonNull [] totalValues) {
        this.report = report;
        this.reportGroup = reportGroup;
        this.totalValues = totalValues;
        this.rows = new ArrayList<>();
    }

    public record Row (
            @NonNull GlobalSymbolUid uid,
            long @NonNull [] selfValues,
            @NonNull Number @NonNull [] columnValues) {
    }

    private final @NonNull ArrayList<@NonNull Row> rows;

    /**
     * Only pre-sizes the list; it adds no rows.
     */
    public void reserveRows(int size) {
        rows.ensureCapacity(size);
    }

    /**
     * Each call reaches native code through computeCellValues; repeated uids produce separate
     * rows.
     */
    public void addRow(final long symbolUidLong, long @NonNull [] selfValues) {
        final var symbolUid = GlobalSymbolUid.fromLong(symbolUidLong);
        final var columnValues = report.computeCellValues(reportGroup, selfValues, totalValues);
        rows.add(new Row(symbolUid, selfValues, columnValues));
    }

    /**
     * Read-only view that reflects later addRow calls.
     */
    public @NonNull List<@NonNull Row> getRows() {
        return Collections.unmodifiableList(rows);
    }

    public long @NonNull [] getTotalValues() {
        return totalValues;
    }
}
