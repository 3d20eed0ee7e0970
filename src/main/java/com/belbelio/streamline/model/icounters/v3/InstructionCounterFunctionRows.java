/*
 * Keeps one row of counter values per symbol uid from a functions report, indexed by uid and also
 * by the function object. Rows are built by getFunctionRowForUidMap, which rejects repeated uids,
 * and the function index is derived from those rows. update rebuilds both indexes from new report
 * data with the provider given at construction, producing new row objects. Each row carries self
 * values per event, the report-wide total values and the cell values for its columns, plus call
 * paths added to it later. Sample lookups read totals by the fixed samples column and per-function
 * cells by a caller-given column, giving 0 or empty when the column is out of range.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.FunctionsReport;
import com.belbelio.streamline.jni.apcdbgen.GlobalSymbolUid;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionViews;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class InstructionCounterFunctionRows implements IInstructionCounterFunctionViews {

    /**
     * Adapts the row iterator to the view interface type, which generics do not convert
     * implicitly; remove is not overridden, so removing through it throws
     * UnsupportedOperationException as Iterator's default does.
     */
    private static class FunctionRowIterator implements Iterator<@NonNull IInstructionCounterFunctionView> {
        private final @NonNull Iterator<@NonNull FunctionRow> base;

        public FunctionRowIterator(@NonNull Iterator<@NonNull FunctionRow> base) {
            this.base = base;
        }

        @Override
        public boolean hasNext() {
            return this.base.hasNext();
        }

        @Override
        public @NonNull IInstructionCounterFunctionView next() {
            return this.base.next();
        }
    }

    public static class FunctionRow implements IInstructionCounterFunctionView, IStreamlineNativeRowValues {
        /**
         * Indexed by event id; only self values are per function, while totalValues holds the
         * report totals given to every row.
         */
        long @NonNull [] selfValues;
        long @NonNull [] totalValues;
        /**
         * Per-column values returned by getValues and read by getSamplesForFunction.
         */
        private @NonNull Number @NonNull [] cellValues;

        private @NonNull IFunction function;
        private @NonNull List<@NonNull ICallPath> callpaths;

        public FunctionRow(@NonNull IFunction function,
                           long @NonNull [] selfValues,
                           long @NonNull [] totalValues,
                           @NonNull Number @NonNull [] cellValues) {
            this.selfValues = selfValues;
            this.totalValues = totalValues;
            this.cellValues = cellValues;
            this.function = function;
            this.callpaths = new ArrayList<>();
        }

        /**
         * Swaps in zero-length arrays, after which every counter lookup returns 0 and getValues
         * returns an empty array; the function and the call paths are kept.
         */
        public void clear() {
            this.selfValues = ReportsV3.ZERO_LENGTH_LONG_ARRAY;
            this.totalValues = ReportsV3.ZERO_LENGTH_LONG_ARRAY;
            this.cellValues = ReportsV3.ZERO_LENGTH_NUMBER_ARRAY;
        }

        public void update(long @NonNull [] selfValues,
                      long @NonNull [] totalValues,
                      @NonNull Number @NonNull [] cellValues) {
            this.selfValues = selfValues;
            this.totalValues = totalValues;
            this.cellValues = cellValues;
        }

        public void addCallpath(@NonNull ICallPath callpath) {
            callpaths.add(callpath);
        }

        @Override
        public @NonNull Number @Nullable [] getValues() {
            return cellValues;
        }

        @Override
        public @NonNull List<@NonNull ICallPath> getAssociatedCallPaths() {
            return Collections.unmodifiableList(callpaths);
        }

        @Override
        public @NonNull IInstructionCounterFunctionCounterSet getCounterSet() {
            // The returned object reads the row's fields on every call, so it reflects a later
            // update or clear; dataPointIndex is not used, and an event id past the array end
            // gives 0, e.g. with two self values event 5 gives 0.
            return new IInstructionCounterFunctionCounterSet() {
                @Override
                public long getSelfCounterValue(int eventId, int dataPointIndex) {
                    if (eventId >= selfValues.length) {
                        return 0;
                    }
                    return selfValues[eventId];
                }

                @Override
                public long getTotalCounterValue(int eventId, int dataPointIndex) {
                    if (eventId >= totalValues.length) {
                        return 0;
                    }
                    return totalValues[eventId];
                }
            };
        }

        @Override
        public @NonNull IFunction getFunction() {
            return function;
        }

        /**
         * Takes thread ids from the first associated call path only and adds nothing when the row
         * has none.
         */
        public void extractUniqueThreadIds(Collection<IUniqueThreadID> collection) {
            if (callpaths.size() > 0) {
                callpaths.get(0).extractUniqueThreadIds(collection);
            }
        }
    }
    /**
     * Builds fresh rows with empty call path lists on each call, so paths added to earlier rows
     * are not carried over; a repeated uid aborts with a RuntimeException.
     */
    private static @NonNull Map<@NonNull GlobalSymbolUid, @NonNull FunctionRow> getFunctionRowForUidMap(
            @NonNull FunctionsReport functionsReport,
            @NonNull IReportFunctionProvider functionProvider) {
        var views = new HashMap<@NonNull GlobalSymbolUid, @NonNull FunctionRow>();
        for (var row : functionsReport.getRows()) {
            var uid = row.uid();
            long[] selfValues = row.selfValues();
            Number[] cellValues = row.columnValues();
            // Every row receives the report's total values, not totals for its own function.
            long[] totalValues = functionsReport.getTotalValues();

            var functionRow = new FunctionRow(
                    functionProvider.getReportFunction(uid),
                    selfValues,
                    totalValues,
                    cellValues
            );
            var dup = views.put(uid, functionRow);
            if (dup != null) {
                throw new RuntimeException("Duplicated function uids are not allowed");
            }
        }

        return views;
    }
    /**
     * Secondary index used by getSamplesForFunction; if two uids resolve to equal functions, the
     * row seen last while iterating the uid map wins.
     */
    private @NonNull Map<@NonNull IFunction, @NonNull FunctionRow> functionRowForFunction = new HashMap<>();
    private @NonNull Map<@NonNull GlobalSymbolUid, @NonNull FunctionRow> functionRowForUid;
    private long @NonNull [] totalValues;
    /**
     * Column into totalValues that holds total samples; fixed at construction and kept across
     * update.
     */
    private final int samplesColumnIndex;

    /**
     * Kept so that update can resolve functions for the rebuilt rows.
     */
    private final @NonNull IReportFunctionProvider functionProvider;

    public InstructionCounterFunctionRows(@NonNull FunctionsReport functionsReport,
                                          @NonNull IReportFunctionProvider functionProvider,
                                          int samplesColumnIndex) {
        functionRowForUid = getFunctionRowForUidMap(functionsReport, functionProvider);
        for (@NonNull FunctionRow functionRow : functionRowForUid.values()) {
            functionRowForFunction.put(functionRow.getFunction(), functionRow);
        }
        totalValues = functionsReport.getTotalValues();
        this.samplesColumnIndex = samplesColumnIndex;
        this.functionProvider = functionProvider;
    }

    /**
     * Replaces the uid map with a new one but clears and refills the function map in place.
     */
    public void update(@NonNull IProfileReportData profileReportData) {
        var functionsReport = profileReportData.getFunctionsReport();
        functionRowForUid = getFunctionRowForUidMap(functionsReport, functionProvider);
        functionRowForFunction.clear();
        for (var functionRow : functionRowForUid.values()) {
            functionRowForFunction.put(functionRow.getFunction(), functionRow);
        }
        totalValues = functionsReport.getTotalValues();
    }

    public @NonNull Map<@NonNull GlobalSymbolUid, @NonNull FunctionRow> getFunctionRows() {
        return Collections.unmodifiableMap(functionRowForUid);
    }

    /**
     * Returns 0 when the samples column lies outside the totals; e.g. with totals [500, 120],
     * index 1 gives 120 and index 2 gives 0.
     */
    public long getTotalFunctionSamples() {
        if (samplesColumnIndex < 0 || samplesColumnIndex >= totalValues.length) {
            return 0;
        }
        return totalValues[samplesColumnIndex];
    }


    /**
     * Finds the row through the function's equals and hashCode, and returns empty for an unknown
     * function or for a column at or past the end of its values; a fractional Number is truncated
     * by longValue.
     */
    public OptionalLong getSamplesForFunction(@NonNull IFunction function,
                                              int columnIndex) {
        var functionRow = functionRowForFunction.get(function);
        if (functionRow == null) {
            return OptionalLong.empty();
        }

        @NonNull Number @Nullable [] values = functionRow.getValues();
        if (values == null || values.length <= columnIndex) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(values[columnIndex].longValue());
    }

    @Override
    public @NonNull Iterator<@NonNull IInstructionCounterFunctionView> iterator() {
        return new FunctionRowIterator(functionRowForUid.values().iterator());
    }

    @Override
    public @NonNull IInstructionCounterFunctionView forFunction(@NonNull IFunction function) {
        // Scans all rows and compares functions by reference rather than using
        // functionRowForFunction, then throws when no row matches.
        return functionRowForUid.values().stream()
                .filter(view -> view.getFunction() == function)
                .findAny()
                .orElseThrow(() -> new RuntimeException("Could not get view for function"));
    }

    @Override
    public boolean hasFunctionAnyData(@NonNull IFunction function) {
        // Uses the same reference comparison as forFunction, so it returns true exactly when
        // forFunction would not throw.
        return functionRowForUid.values().stream().anyMatch(view -> view.getFunction() == function);
    }

    @Override
    public int size() {
        return functionRowForUid.size();
    }
}
