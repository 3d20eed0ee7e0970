/*
 * Adapts one profiling report group's native report data to the instruction-counter source
 * interface that the call path, function, code and disassembly views read. The constructor finds
 * the samples column, builds the function and call path model, then turns each report column into
 * an InstructionCounter whose cached code columns look up per-instruction and per-source-line rows
 * in two maps taken from the current IProfileReportData. update swaps in new report data: it
 * invalidates every cached column, closes the old data, then refreshes the function model and both
 * maps; close releases the current data. Source-line views are built on demand by scanning the
 * instructions of a file's functions, and are cached per file and line.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.analysis.database.api.profiling.IProfileSource;
import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFactory;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.editortabs.callpath.CallPathMessages;
import com.belbelio.streamline.editortabs.function.FunctionMessages;
import com.belbelio.streamline.jni.apcdbgen.FunctionsReport;
import com.belbelio.streamline.jni.apcdbgen.ImageInstanceUid;
import com.belbelio.streamline.jni.apcdbgen.ProfilingReportGroup;
import com.belbelio.streamline.jni.apcdbgen.ReportColumn;
import com.belbelio.streamline.jni.apcdbgen.SourceFileUid;
import com.belbelio.streamline.model.icounters.InstructionCounter;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileEntry;
import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileFunctionEntry;
import com.belbelio.streamline.report.model.IInstructionsFile.IInstructionsFileInstructionEntry;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionViews;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterInstructionCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterInstructionViews;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterModel;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourceLineCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileViews;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.collections.Pair;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds one IProfileReportData at a time and owns it: update closes the one it replaces, and close
 * closes the current one.
 */
public final class InstructionCounterSourceV3 implements IInstructionCounterSource, AutoCloseable
{
    /**
     * Read once when the class loads; only the exact, case-sensitive value "true" enables internal
     * columns, and a missing property counts as "false".
     */
    private static final boolean ALLOW_INTERNAL_COLUMNS = "true".contentEquals(NullChecking.neverNullOr(System.getProperty("streamline.enable_internal_columns"),"false")); //$NON-NLS-1$

    /**
     * Names of the derived columns that loadColumns adds around the samples column.
     */
    private static final @NonNull String PERCENT_PROCESS_SAMPLES = "% Process: Samples";

    private static final @NonNull String TOTAL_SAMPLES = "Total: Samples";

    private final @NonNull IReportFunctionProvider mFunctionProvider;
    private final @NonNull ProfilingReportGroup mProfilingReportGroup;
    private final @NonNull InstructionCounterModelV3 mModel;
    private final @NonNull IInstructionsFile mInstructionsFile;
    /**
     * Not final because update replaces it with newer report data.
     */
    private @NonNull IProfileReportData mProfileReportData;
    private final @NonNull FunctionsAndCallPathsV3 mFunctionsAndCallPaths;
    private final @NonNull ImagesAndSourcesV3 mImagesAndSources;
    /**
     * Every cached column made through addCachedColumn is kept here so that update can invalidate
     * all of them at once.
     */
    private final @NonNull List<StreamlineNativeColumn.InvalidateColumn> mCachedColumns;
    private final @NonNull List<@NonNull IInstructionCounter> mColumns;
    private final boolean hasSamplesColumn;
    private final @NonNull IProfileSource mSource;
    /**
     * Image instance, then instruction slot position within that image, then one row of values
     * indexed by report column; replaced by update.
     */
    private @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>> instructionCounterMap;
    /**
     * Image instance, then source file, then line number, then one row of values indexed by report
     * column; replaced by update.
     */
    private @NonNull Map<@NonNull ImageInstanceUid, @NonNull Map<@NonNull SourceFileUid, @NonNull Map<@NonNull Long, @NonNull Number @NonNull []>>> sourceCounterMap;
    /**
     * Per source file, maps a line to its view; a line with no instructions is stored as null, so
     * containsKey still marks it as already scanned.
     */
    private @NonNull Map<@NonNull ISourceFile, @NonNull TIntObjectHashMap<@Nullable IInstructionCounterSourcefileView>> sourceFileViewsCache = new HashMap<>();

    /**
     * Decides whether a column holds decimal data by checking the function rows
     * for a Double value in that column.
     */
    private static boolean columnContainsDecimalData(@NonNull InstructionCounterFunctionRows views, int columnIdx)
    {
        // Function rows that are null or too short for the column are skipped. A single Double
        // anywhere marks the whole column as decimal, and an empty row set gives false, so the
        // column is treated as holding longs.
        return views.getFunctionRows().values().stream().anyMatch(v -> {
            Number[] values = v.getValues();
            if(values != null && columnIdx < values.length && values[columnIdx] instanceof Double)
            {
                return true;
            }
            return false;
        });
    }

    /**
     * @param totals the totals for each column from the functions report
     * @param columns the columns for this report group
     * @return the index of the first sample_counter column with a positive total, or -1
     */
    public static int findSamplesColumnIndex(long @NonNull [] totals, @NonNull ReportColumn columns[])
    {
        // The bound is totals.length, so columns needs at least that many entries. Example: totals
        // {0, 5, 7} with types {sample_counter, sample_counter, number} gives 1, because column 0
        // has a zero total.
        for(int i=0;i<totals.length;i++)
        {
            if (totals[i] > 0 && columns[i].getType() == ReportColumn.ColumnType.sample_counter)
            {
                return i;
            }
        }
        return -1;
    }

    private static @NonNull IProfileSource resolveSourceName(@NonNull ProfilingReportGroup group, @NonNull ReportColumn @NonNull [] columns, int ebsIdx)
    {
        // The callback ignores its key argument and names the source from the group id and the
        // samples column only.
        ProfileSourceMapper mapper = new ProfileSourceMapper(key -> {
            // Groups 4 and above are named after their samples column. Every other group, and any
            // index outside the column array, gets "Unknown Source".
            if(group.underlyingId() >= 4L)
            {
                if (ebsIdx >= 0 && ebsIdx < columns.length)
                {
                    return columns[ebsIdx].getName();
                }
            }

            // Unknown
            return "Unknown Source";
        });
        return mapper.asProfileSource(group);
    }

    /**
     * Field order matters: mCachedColumns and mFunctionsAndCallPaths are read by loadColumns
     * through addCachedColumn and columnContainsDecimalData, so both are set before it runs.
     */
    public InstructionCounterSourceV3(@NonNull InstructionCounterModelV3 model, @NonNull ProfilingReportGroup profilingReportGroup, @NonNull ReportColumn columns[], @NonNull IReportFunctionProvider functionProvider, @NonNull IProfileReportData profileReportData, @NonNull IUniqueIds uniqueIds, @NonNull ImagesAndSourcesV3 imagesAndSources)
    {
        mFunctionProvider = functionProvider;
        mProfilingReportGroup = profilingReportGroup;
        mModel = model;
        mInstructionsFile = mModel.getInstructionsFile();
        mProfileReportData = profileReportData;
        mImagesAndSources = imagesAndSources;
        FunctionsReport functionsReport = profileReportData.getFunctionsReport();
        // -1 when no sample_counter column has a positive total; the same index then drives the
        // function model, the derived columns and the source name.
        int samplesColumnIndex = findSamplesColumnIndex(functionsReport.getTotalValues(), columns);
        mFunctionsAndCallPaths = new FunctionsAndCallPathsV3(profileReportData, functionsReport, functionProvider, uniqueIds, samplesColumnIndex);
        // Must exist before loadColumns, which registers cached columns in it.
        mCachedColumns = new ArrayList<StreamlineNativeColumn.InvalidateColumn> ();
        // Runs after mFunctionsAndCallPaths is built, because resolveColumns scans its function
        // rows to choose between decimal and long columns.
        mColumns = loadColumns(columns, functionsReport.getTotalValues(), samplesColumnIndex);
        hasSamplesColumn = samplesColumnIndex >= 0;
        mSource = resolveSourceName(profilingReportGroup, columns, samplesColumnIndex);
        // Assigned after the columns are built, which is fine because the column suppliers read
        // these fields only when a value is requested.
        instructionCounterMap = profileReportData.getInstructionCounterMap();
        sourceCounterMap = profileReportData.getSourceCounterMap();
    }

    public void update(@NonNull IProfileReportData profileReportData) throws Exception
    {
        // Invalidation comes first so that no cached column keeps serving values computed from the
        // data about to be closed.
        for(StreamlineNativeColumn.InvalidateColumn column : mCachedColumns)
        {
            column.invalidate();
        }
        // A failure to close the old data is only logged; the new data is installed either way.
        try
        {
            mProfileReportData.close();
        }
        catch (Exception e)
        {
            CommonPlugin.error(e);
        }
        // The function and call path model and both value maps are refreshed from the same new
        // data, so all lookups agree.
        mProfileReportData = profileReportData;
        mFunctionsAndCallPaths.update(profileReportData);
        instructionCounterMap = profileReportData.getInstructionCounterMap();
        sourceCounterMap = profileReportData.getSourceCounterMap();
    }

    public @NonNull IProfileSource getProfileSource()
    {
        return this.mSource;
    }

    /**
     * Returns its argument so that a column can be registered and passed on in a single
     * expression.
     */
    private <T extends StreamlineNativeColumn.InvalidateColumn> T addCachedColumn(@NonNull T column)
    {
        mCachedColumns.add(column);
        return column;
    }

    /**
     * Returns null for internal columns unless they are enabled, and for column types it does not
     * handle; loadColumns skips both. Otherwise the first three columns read column idx straight
     * from a row, and the fourth argument pairs a cached instruction column with a cached
     * source-line column.
     */
    private @Nullable InstructionCounter resolveColumns(@NonNull ReportColumn column, int idx)
    {
        if(column.isInternalOnly() && ALLOW_INTERNAL_COLUMNS == false)
        {
            return null;
        }
        final @NonNull String name = column.getName();
        final @NonNull String description = column.getDescription();
        // Internal columns are hidden by default even when they are enabled.
        final boolean isVisible = column.isVisibleByDefault() && !column.isInternalOnly();

        // Percentages on disassembly and source rows are relative to the enclosing function's
        // samples in the same column, not to the report total.
        Function<IInstructionsFileInstructionEntry,Long> disassemblySamplesTotal = v -> getSamplesInFunctionEnclosingInstruction(v, idx);
        Function<IInstructionCounterSourcefileView,Long> sourceSamplesTotal = v -> getSamplesInFunctionEnclosingSourceLine(v, idx);

        switch(column.getType())
        {
        case number:
            // A number column becomes decimal if any function row holds a Double there; otherwise
            // it shows longs.
            if (columnContainsDecimalData(mFunctionsAndCallPaths.getFunctions(), idx))
            {
                return new InstructionCounter(new StreamlineNativeColumn.DecimalIndexColumn<>(idx, this, name, description, isVisible),
                        new StreamlineNativeColumn.DecimalIndexColumn<>(idx, this, name, description, isVisible),
                        new StreamlineNativeColumn.DecimalIndexColumn<>(idx, this, name, description, isVisible),
                        new IInstructionCounter.InstructionCounterCodeColumns(addCachedColumn(new StreamlineNativeColumn.DecimalColumnCached<>(idx, this, name, description, isVisible,makeFunctionDoubleInstructionSupplier(idx))), addCachedColumn(new StreamlineNativeColumn.DecimalColumnCached<>(idx, this, name, description, isVisible,makeFunctionDoubleSourceSupplier(idx)))));
            }
            else
            {
                return new InstructionCounter(new StreamlineNativeColumn.LongIndexColumn<>(idx, this, name, description, isVisible),
                        new StreamlineNativeColumn.LongIndexColumn<>(idx, this, name, description, isVisible),
                        new StreamlineNativeColumn.LongIndexColumn<>(idx, this, name, description, isVisible),
                        new IInstructionCounter.InstructionCounterCodeColumns(addCachedColumn(new StreamlineNativeColumn.LongColumnCached<>(idx, this, name, description, isVisible,makeFunctionLongInstructionSupplier(idx))), addCachedColumn(new StreamlineNativeColumn.LongColumnCached<>(idx, this, name, description, isVisible,makeFunctionLongSourceSupplier(idx)))));
            }
        case percent:
            return new InstructionCounter(new StreamlineNativeColumn.PercentIndexColumn<>(idx, this, name, description, isVisible),
                    new StreamlineNativeColumn.PercentIndexColumn<>(idx, this, name, description, isVisible),
                    new StreamlineNativeColumn.PercentIndexColumn<>(idx, this, name, description, isVisible),
                    new IInstructionCounter.InstructionCounterCodeColumns(addCachedColumn(new StreamlineNativeColumn.PercentColumnCached<>(idx, this, name, description, isVisible,makeFunctionDoubleInstructionSupplier(idx))), addCachedColumn(new StreamlineNativeColumn.PercentColumnCached<>(idx, this, name, description, isVisible,makeFunctionDoubleSourceSupplier(idx)))));
        // The index columns compute percentages against getTotalFunctionSamples, while the code
        // columns use the enclosing-function totals defined above.
        case number_percent:
            return new InstructionCounter(new StreamlineNativeColumn.NumberAndPercentIndexColumn<>(idx, this, name, description, isVisible,this::getTotalFunctionSamples),
                    new StreamlineNativeColumn.NumberAndPercentIndexColumn<>(idx, this, name, description, isVisible,this::getTotalFunctionSamples),
                    new StreamlineNativeColumn.NumberAndPercentIndexColumn<>(idx, this, name, description, isVisible,this::getTotalFunctionSamples),
                    new IInstructionCounter.InstructionCounterCodeColumns(addCachedColumn(new StreamlineNativeColumn.NumberAndPercentColumnCached<>(idx, this, name, description, isVisible,makeFunctionPercentAndValueInstructionSupplier(idx,disassemblySamplesTotal))),addCachedColumn(new StreamlineNativeColumn.NumberAndPercentColumnCached<>(idx, this, name, description, isVisible,makeFunctionPercentAndValueSourceSupplier(idx,sourceSamplesTotal)))));
        // Built like number_percent, but always shown under the name "Self: Samples" whatever the
        // report calls the column.
        case sample_counter:
            return new InstructionCounter(new StreamlineNativeColumn.NumberAndPercentIndexColumn<>(idx, this, "Self: Samples", description, isVisible,this::getTotalFunctionSamples),
                    new StreamlineNativeColumn.NumberAndPercentIndexColumn<>(idx, this, "Self: Samples", description, isVisible,this::getTotalFunctionSamples),
                    new StreamlineNativeColumn.NumberAndPercentIndexColumn<>(idx, this, "Self: Samples", description, isVisible,this::getTotalFunctionSamples),
                    new IInstructionCounter.InstructionCounterCodeColumns(addCachedColumn(new StreamlineNativeColumn.NumberAndPercentColumnCached<>(idx, this, "Self: Samples", description, isVisible,makeFunctionPercentAndValueInstructionSupplier(idx,disassemblySamplesTotal))),addCachedColumn(new StreamlineNativeColumn.NumberAndPercentColumnCached<>(idx, this, "Self: Samples", description, isVisible,makeFunctionPercentAndValueSourceSupplier(idx,sourceSamplesTotal)))));
        // Unknown types give no counter and are skipped by loadColumns; a message is printed only
        // when V3 logging is on.
        default:
            if(AnalysisDatabaseFactory.ENABLE_V3_LOGGING) {
                System.err.println("Unhandled column type for column: " + name); //$NON-NLS-1$
            }
            return null;
        }
    }

    /**
     * A null input stays null so that empty cells stay blank after conversion.
     */
    private static @Nullable Double mapDouble(@Nullable Number number)
    {
        if(number == null)
        {
            return null;
        }
        return number.doubleValue();
    }

    private static @Nullable Long mapLong(@Nullable Number number)
    {
        if(number == null)
        {
            return null;
        }
        return number.longValue();
    }

    /**
     * Turns a value and total pair into a count and percentage. Example: value 25 with total 200
     * gives PercentAndValue(25, 12.5). A null pair, or a total of zero or less, gives null, so no
     * division by zero happens.
     */
    private static @NonNull Function<@Nullable Pair<@NonNull Number, @NonNull Long>,@Nullable PercentAndValue> makeMapPercentAndValue()
    {
        return percentAndValue -> {
            if(percentAndValue == null)
            {
                return null;
            }
            Number value = percentAndValue.first;
            Long total = percentAndValue.second;
            if(total <= 0)
            {
                return null;
            }
            return new PercentAndValue(value.longValue(), value.doubleValue() * 100.0 / total.doubleValue());
        };
    }

    /**
     * First pairs the cell value with the enclosing-function total, then converts the pair to a
     * percentage.
     */
    private @NonNull Function<IInstructionsFileInstructionEntry,@Nullable PercentAndValue> makeFunctionPercentAndValueInstructionSupplier(int idx, @NonNull Function<IInstructionsFileInstructionEntry,@NonNull Long> totalSupplier)
    {
        return makeFunctionNumberAndTotalInstructionSupplier(idx, totalSupplier).andThen(makeMapPercentAndValue());
    }

    private @NonNull Function<@NonNull IInstructionCounterSourcefileView,@Nullable PercentAndValue> makeFunctionPercentAndValueSourceSupplier(int idx, @NonNull Function<IInstructionCounterSourcefileView,@NonNull Long> totalSupplier)
    {
        return makeFunctionNumberAndTotalSourceSupplier(idx, totalSupplier).andThen(makeMapPercentAndValue());
    }

    /**
     * The four typed suppliers below share one lookup and differ only in the final conversion to
     * Double or Long.
     */
    private @NonNull Function<IInstructionsFileInstructionEntry,@Nullable Double> makeFunctionDoubleInstructionSupplier(int idx) {
        return makeFunctionNumberInstructionSupplier(idx).andThen(InstructionCounterSourceV3::mapDouble);
    }

    private @NonNull Function<@NonNull IInstructionCounterSourcefileView,@Nullable Double> makeFunctionDoubleSourceSupplier(int idx) {
        return makeFunctionNumberSourceSupplier(idx).andThen(InstructionCounterSourceV3::mapDouble);
    }

    private @NonNull Function<IInstructionsFileInstructionEntry,@Nullable Long> makeFunctionLongInstructionSupplier(int idx) {
        return makeFunctionNumberInstructionSupplier(idx).andThen(InstructionCounterSourceV3::mapLong);
    }

    private @NonNull Function<@NonNull IInstructionCounterSourcefileView,@Nullable Long> makeFunctionLongSourceSupplier(int idx) {
        return makeFunctionNumberSourceSupplier(idx).andThen(InstructionCounterSourceV3::mapLong);
    }

    /**
     * The row is found from the entry's index in the instructions file.
     */
    private @NonNull Function<IInstructionsFileInstructionEntry,@Nullable Number> makeFunctionNumberInstructionSupplier(int idx) {
        return makeFunctionNumberSupplier(idx, view -> getInstructionValues(view.getIndex()));
    }

    private @NonNull Function<IInstructionsFileInstructionEntry,@Nullable Pair<@NonNull Number, @NonNull Long>> makeFunctionNumberAndTotalInstructionSupplier(int idx, @NonNull Function<IInstructionsFileInstructionEntry,@NonNull Long> totalSupplier) {
        return makeFunctionNumberAndTotalSupplier(idx, totalSupplier, view -> getInstructionValues(view.getIndex()));
    }

    /**
     * The row is keyed by the view's source file index and its line number.
     */
    private @NonNull Function<@NonNull IInstructionCounterSourcefileView,@Nullable Number> makeFunctionNumberSourceSupplier(int idx) {
        return makeFunctionNumberSupplier(idx, view -> {
            ISourceFile sourceFile = view.getSourceFile();
            return getSourceValues(sourceFile.getIndex(),view.getLineDetails().lineNo);
        });
    }


    private @NonNull Function<@NonNull IInstructionCounterSourcefileView,@Nullable Pair<@NonNull Number, @NonNull Long>> makeFunctionNumberAndTotalSourceSupplier(int idx, @NonNull Function<IInstructionCounterSourcefileView,@NonNull Long> totalSupplier) {
        return makeFunctionNumberAndTotalSupplier(idx, totalSupplier, view -> {
            ISourceFile sourceFile = view.getSourceFile();
            return getSourceValues(sourceFile.getIndex(),view.getLineDetails().lineNo);
        });
    }

    /**
     * Gives null when the row is missing, when the row is too short for columnIndex, or when the
     * cell is zero, so zero cells show as empty. Example: with the row {3, 0}, column 0 gives 3
     * and column 1 gives null.
     */
    private static<T extends Object> @NonNull Function<@NonNull T,@Nullable Number> makeFunctionNumberSupplier(int columnIndex, @NonNull Function<@NonNull T,@NonNull Number @Nullable[]> rowSupplier) {
        return view -> {
            @NonNull Number @Nullable [] values = rowSupplier.apply(view);
            if(values != null && values.length > columnIndex)
            {
                Number value = values[columnIndex];
                if(value.doubleValue() == 0.0)
                {
                    return null;
                }
                return value;
            }
            return null;
        };
    }

    /**
     * Same null rules as makeFunctionNumberSupplier; the total is computed only for non-zero
     * cells, so empty cells never trigger a function total lookup.
     */
    private static<T extends Object> @NonNull Function<@NonNull T,@Nullable Pair<@NonNull Number, @NonNull Long>> makeFunctionNumberAndTotalSupplier(int columnIndex, @NonNull Function<@NonNull T,@NonNull Long> totalSupplier, @NonNull Function<@NonNull T,@NonNull Number @Nullable []> rowSupplier)
    {
        return view -> {
            @NonNull Number @Nullable [] values = rowSupplier.apply(view);
            if(values != null && values.length > columnIndex)
            {
                Number value = values[columnIndex];
                if(value.doubleValue() == 0.0)
                {
                    return null;
                }
                @NonNull Long total = totalSupplier.apply(view);
                return new Pair<>(value, total);
            }
            return null;
        };
    }

    /**
     * Builds the displayed columns in report order, adding derived sample columns around the
     * samples column.
     */
    private @NonNull List<@NonNull IInstructionCounter> loadColumns(@NonNull ReportColumn columns[], long @NonNull [] totalSamples, int samplesColumnIndex)
    {
        List<@NonNull IInstructionCounter> columnList = new ArrayList<>();
        long gid = mProfilingReportGroup.underlyingId();

        for(int idx = 0;idx < columns.length;idx++)
        {
            // Report columns beyond the totals array are skipped, except in groups 1 and 3, which
            // keep them.
            if(idx >= totalSamples.length && gid != 1L && gid != 3L)
            {
                // Column not present.
                continue;
            }
            ReportColumn column = columns[idx];
            // A column that resolveColumns rejects is dropped along with any derived columns it
            // would have had.
            InstructionCounter resolved = resolveColumns(column, idx);
            if(resolved == null)
            {
                continue;
            }
            IInstructionCounterColumn<ICallPath> callpath = resolved.getCallPathColumn();
            IInstructionCounterColumn<IInstructionCounterFunctionView> function = resolved.getFunctionColumn();

            // Only the chosen samples column gets derived columns. For it the list becomes call
            // path Total: Samples, the column itself, % Process: Samples, then the hidden function
            // Total: Samples; group 3 gets only the column and % Process: Samples.
            boolean createSamplesColumns = samplesColumnIndex == idx && column.getType() == ReportColumn.ColumnType.sample_counter;

            if(createSamplesColumns && callpath != null && gid != 3L)
            {
                // Prepend the call path "Total: Samples" column.
                String tooltip = MessageFormat.format(FunctionMessages.FORMAT_CUMULATIVE_VALUE_PERCENT_DESCRIPTION, column.getName(), column.getDescription());
                columnList.add(new InstructionCounter(addCachedColumn(new StreamlineNativeColumn.NumberAndPercentColumnCached<>(idx, this, TOTAL_SAMPLES, tooltip, true, this::computeCallPathTotalSamplesColumn)), null, null, null));
            }
            columnList.add(resolved);

            if(createSamplesColumns && callpath != null)
            {
                // Append the "% Process: Samples" column.
                String tooltip = MessageFormat.format(CallPathMessages.FORMAT_CUMULATIVE_PERCENT_DESCRIPTION, column.getName(), column.getDescription());
                columnList.add(new InstructionCounter(addCachedColumn(new StreamlineNativeColumn.PercentColumnCached<>(idx, this, PERCENT_PROCESS_SAMPLES, tooltip, true, this::computeProcessPercentSamples)), null, null, null));
            }

            if(createSamplesColumns && function != null && gid != 3L)
            {
                // Append the function "Total: Samples" column, hidden by default.
                String tooltip = MessageFormat.format(FunctionMessages.FORMAT_CUMULATIVE_VALUE_PERCENT_DESCRIPTION, column.getName(), column.getDescription());
                boolean visible = false;
                columnList.add(new InstructionCounter(null, addCachedColumn(new StreamlineNativeColumn.NumberAndPercentColumnCached<>(idx, this, TOTAL_SAMPLES, tooltip, visible, this::computeFunctionTotalSamplesColumn)), null, null));
            }
        }

        return columnList;
    }

    /**
     * Sums getTotalCounterValue(0, 0) over every call path tied to the function and divides by the
     * report's total function samples. Example: paths with 30 and 10 against a total of 400 give
     * 40 and 10.0%.
     */
    private @Nullable PercentAndValue computeFunctionTotalSamplesColumn(IInstructionCounterFunctionView data)
    {
        long value = 0;
        for(ICallPath link : data.getAssociatedCallPaths())
        {
            value += link.getCounters().getTotalCounterValue(0, 0);
        }
        return new PercentAndValue(value, value * 100.0 / (double)getTotalFunctionSamples());
    }

    /**
     * A process entry sums its children's totals instead of using its own counter. Example: a
     * process whose threads total 120 and 80, against 1000 samples, gives 200 and 20.0%.
     */
    private @Nullable PercentAndValue computeCallPathTotalSamplesColumn(ICallPath data)
    {
        long total = getTotalFunctionSamples();

        if(data.isProcessUID())
        {
            long sum = 0;
            for(ICallPath thread : data.getChildren())
            {
                sum += thread.getCounters().getTotalCounterValue(0, 0);
            }
            return new PercentAndValue(sum, sum * 100.0 / (double)total);
        }
        else
        {
            long value = data.getCounters().getTotalCounterValue(0, 0);
            return new PercentAndValue(value, value * 100.0 / (double)total);
        }
    }

    /**
     * Gives a call path's total as a percentage of its enclosing process's total. Example: 50
     * samples within a process whose children sum to 200 gives 25.0.
     */
    private @Nullable Double computeProcessPercentSamples(ICallPath data)
    {
        // Process entries do not have a mapping to a Process.
        if(data.isProcessUID())
        {
            return null;
        }

        ICallPath process = data.getRootUniqueProcess();
        if(process == null)
        {
            return null;
        }

        // The process total comes from computeCallPathTotalSamplesColumn, so it is the sum over
        // the process's children.
        PercentAndValue processSamples = computeCallPathTotalSamplesColumn(process);
        if(processSamples == null)
        {
            return null;
        }

        long total = data.getCounters().getTotalCounterValue(0,0);

        return 100.0 * total /  processSamples.value;
    }

    /**
     * Example: 150 selected against a total of 600 gives "150 (25.00%)".
     */
    private @NonNull String calculateSelectionText(long totalValues)
    {
        double percent = totalValues * 100.0 / (double)getTotalFunctionSamples();
        return String.format("%d (%.02f%%)", totalValues, percent); //$NON-NLS-1$
    }

    /**
     * Only groups 2 and 4 and above get a sum of the selected call paths' self values; any other
     * group shows "-".
     */
    @Override
    public @NonNull String calculateCallPathTabSelectionText(@NonNull Stream<@NonNull ICallPath> selectionStream)
    {
        if(mProfilingReportGroup.underlyingId() == 2L || mProfilingReportGroup.underlyingId() >= 4L)
        {
            long total = selectionStream.map(v -> v.getCounters().getSelfCounterValue(0, 0)).mapToLong(Long::valueOf).sum();
            return calculateSelectionText(total);
        }
        return "-";
    }

    /**
     * Sums the selected lines' column 0 values, each being the sum over the instructions on that
     * line; groups outside 2 and 4 and above show "-".
     */
    @Override
    public @NonNull String calculateCodeTabSelectionText(@NonNull Stream<@NonNull IInstructionCounterSourcefileView> selectionStream)
    {
        if(mProfilingReportGroup.underlyingId() == 2L || mProfilingReportGroup.underlyingId()  >= 4L)
        {
            long total = selectionStream.map(v -> v.getCounters().getCounterValue(0, 0)).mapToLong(Long::valueOf).sum();
            return calculateSelectionText(total);
        }
        return "-";
    }

    /**
     * Sums the self values of the selected functions, using the same group rule as the other
     * selection texts.
     */
    @Override
    public @NonNull String calculateFunctionTabSelectionText(@NonNull Stream<@NonNull IInstructionCounterFunctionView> selectionStream)
    {
        if(mProfilingReportGroup.underlyingId() == 2L || mProfilingReportGroup.underlyingId() >= 4L)
        {
            long total = selectionStream.map(v -> v.getCounterSet().getSelfCounterValue(0, 0)).mapToLong(Number::longValue).sum();
            return calculateSelectionText(total);
        }
        return "-";
    }

    /**
     * Unlike update, which only logs a failed close, this rethrows it as an IOException wrapping
     * the cause.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            mProfileReportData.close();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public @NonNull IInstructionCounterCallPaths getCallPaths()
    {
        return mFunctionsAndCallPaths.getCallPaths();
    }

    @Override
    public @NonNull IInstructionCounterFunctionViews getFunctionViews()
    {
        return mFunctionsAndCallPaths.getFunctions();
    }

    @Override
    public @NonNull Collection<@NonNull IInstructionCounter> getInstructionCounters()
    {
        return mColumns;
    }

    /**
     * Resolves the entry to its function, whether the entry is a function header or an instruction
     * inside one, then finds the image and returns the row at the instruction's slot. Any missing
     * step gives null.
     */
    private @NonNull Number @Nullable [] getInstructionValues(int instructionListIndex)
    {
        IInstructionsFile instructionsFile = mModel.getInstructionsFile();
        IInstructionsFileEntry entry = instructionsFile.getEntry(instructionListIndex);
        IFunction function;
        if(entry instanceof IInstructionsFileFunctionEntry)
        {
            IInstructionsFileFunctionEntry functionEntry = (IInstructionsFileFunctionEntry) entry;
            function = functionEntry.getFunction();
        }
        else if(entry instanceof IInstructionsFileInstructionEntry)
        {
            IInstructionsFileInstructionEntry instructionEntry = (IInstructionsFileInstructionEntry) entry;
            function = instructionEntry.getFunction().getFunction();
        }
        else
        {
            // Entries that are neither functions nor instructions are rejected.
            throw new UnsupportedOperationException();
        }
        ImageFileV3 image = mImagesAndSources.getImage(function.getImageFile().getIndex());
        if(image == null)
        {
            return null;
        }
        // Skip JitDump images that belong to the other report group.
        if((image.isJitdumpSpe() && mProfilingReportGroup.underlyingId() != 3L)
                || (image.isJitdumpSamples() && mProfilingReportGroup.underlyingId() == 3L))
        {
            return null;
        }
        Map<Long, @NonNull Number @NonNull []> imageValues = instructionCounterMap.get(ImageInstanceUid.fromLong(image.getUid()));
        if(imageValues == null)
        {
            return null;
        }
        // A negative position means the instruction has no slot in the image, so there is no row.
        long slotIndex = mModel.getInstructionsFile().instructionPositionInImage(instructionListIndex);
        if(slotIndex < 0)
        {
            return null;
        }
        return imageValues.get(slotIndex);
    }

    /**
     * Follows source, image, group filter, image map, then file map; any missing link gives null.
     */
    private @NonNull Number @Nullable [] getSourceValues(int sourceIndex, int line)
    {
        SourceFileV3 source = mImagesAndSources.getSource(sourceIndex);
        if(source == null)
        {
            return null;
        }
        ImageFileV3 image = mImagesAndSources.getImage(source.getImageIndex());
        if(image == null)
        {
            return null;
        }
        // Skip JitDump images that belong to the other report group.
        if((image.isJitdumpSpe() && mProfilingReportGroup.underlyingId() != 3L)
                || (image.isJitdumpSamples() && mProfilingReportGroup.underlyingId() == 3L))
        {
            return null;
        }
        ImageInstanceUid imageInstanceUid = ImageInstanceUid.fromLong(image.getUid());
        // The source UID comes from getUd on the source file.
        SourceFileUid sourceFileUid = SourceFileUid.fromLong(source.getUd());
        Map<SourceFileUid, Map<Long, Number[]>> imageValues = sourceCounterMap.get(imageInstanceUid);
        if(imageValues == null)
        {
            return null;
        }
        Map<Long, Number[]> sourceValues = imageValues.get(sourceFileUid);
        if(sourceValues == null)
        {
            return null;
        }
        // Long.valueOf makes the key a Long; passing the int would box it to an Integer, which
        // never matches the map's Long keys.
        return sourceValues.get(Long.valueOf(line));
    }

    /**
     * Unlike the supplier path, a missing or too-short row counts as 0, so sums over several
     * instructions stay defined.
     */
    private long getEntryCounterValues(@NonNull IInstructionsFileEntry entry, int columnIndex,int dataPointIndex)
    {
        // Only a single data point per instruction is expected.
        assert dataPointIndex == 0;
        @NonNull
        Number values[] = getInstructionValues(entry.getIndex());
        if(values == null || columnIndex >= values.length)
        {
            return 0l;
        }
        return values[columnIndex].longValue();
    }

    /**
     * Each call returns a new view object; its counters read the current maps when asked, so they
     * follow later updates.
     */
    @Override
    public @NonNull IInstructionCounterInstructionViews getInstructionViews()
    {
        return new IInstructionCounterInstructionViews() {

            @Override
            public @NonNull IInstructionCounterInstructionCounterSet getCounters(@NonNull IInstructionsFileEntry entry)
            {
                // The counter set holds the entry and reads its values only when asked, so nothing
                // is copied up front.
                return new IInstructionCounterInstructionCounterSet() {

                    public @NonNull IInstructionsFileEntry getInstruction()
                    {
                        return entry;
                    }

                    @Override
                    public long getCounterValue(int columnIndex, int dataPointIndex)
                    {
                        return InstructionCounterSourceV3.this.getEntryCounterValues(entry, columnIndex, dataPointIndex);
                    }
                    
                };
            }

            public @NonNull IInstructionsFileEntry getInstruction(int index)
            {
                return InstructionCounterSourceV3.this.mInstructionsFile.getEntry(index);
            }

            public int numberOfInstructions()
            {
                return InstructionCounterSourceV3.this.mInstructionsFile.getCount();
            }
        };
    }

    @Override
    public @NonNull String getLargestCallPathName()
    {
        return mFunctionsAndCallPaths.getCallPaths().getLargestCallPathName();
    }

    @Override
    public int getLargestFunctionCallPathCount()
    {
        return 0;
    }

    @Override
    public double getMaxStack()
    {
        return mFunctionsAndCallPaths.getCallPaths().getMaxStack();
    }

    @Override
    public @NonNull IInstructionCounterModel getModel()
    {
        return mModel;
    }

    @Override
    public @NonNull String getName()
    {
        // return a better name than the image name.
        return mSource.getProfileSourceMetadata().title;
    }

    @Override
    public @NonNull IInstructionCounterSourcefileViews getSourcefileViews()
    {
        return new IInstructionCounterSourcefileViews() {

            // Returns one slot per requested line, starting at fromLine; a slot is null when no
            // instruction maps to that line.
            @Override
            public @Nullable IInstructionCounterSourcefileView @Nullable [] getSourceLineView(@NonNull ISourceFile file, int fromLine, int lineCount)
            {
                ArrayList<IFunction> functions = file.getFunctions();
                IInstructionCounterSourcefileView[] views = new IInstructionCounterSourcefileView[lineCount];
                for(int line = fromLine;(line - fromLine) < lineCount;line++)
                {
                    // Views are cached per source file and line.
                    int viewsIdx = line - fromLine;

                    // The per-file map is created on first use and shared by later calls for the
                    // same file.
                    TIntObjectHashMap<IInstructionCounterSourcefileView> lineToViewMap = sourceFileViewsCache.get(file);
                    if(lineToViewMap == null)
                    {
                        lineToViewMap = new TIntObjectHashMap<>();
                        sourceFileViewsCache.put(file, lineToViewMap);
                    }

                    if(!lineToViewMap.containsKey(line))
                    {
                        TIntArrayList instructionIndexes = new TIntArrayList();
                        TIntArrayList functionIndexes = new TIntArrayList();
                        TIntHashSet uniqueFunctionIndexes = new TIntHashSet();
                        ArrayList<@NonNull Boolean> tmpInlineList = new ArrayList<>();
                        // Scans every instruction of every function listed for the file, checking
                        // each against this single line, so the first request for a line costs one
                        // pass over those instructions.
                        for(IFunction function : functions)
                        {
                            for(int instIdx = function.getFirstInstructionIndex();instIdx <= function.getLastInstructionIndex();instIdx++)
                            {
                                IInstructionsFileEntry entry = mInstructionsFile.getEntry(instIdx);
                                if(entry instanceof IInstructionsFileInstructionEntry)
                                {
                                    IInstructionsFileInstructionEntry instruction = (IInstructionsFileInstructionEntry) entry;
                                    // Source files are compared by identity; a line from another
                                    // file becomes -1 and so cannot match.
                                    final int originalLine = instruction.getOriginalSourceFile() == file ? instruction.getOriginalLine() : -1;
                                    final int inlinedLine = instruction.getInlineSourceFile() == file ? instruction.getInlineLine() : -1;
                                    if(line == originalLine || line == inlinedLine)
                                    {
                                        final int functionIndex = instruction.getFunction().getIndex();
                                        instructionIndexes.add(instIdx);
                                        // Records whether the match came from the inline line;
                                        // when both lines match, it counts as inline.
                                        tmpInlineList.add(line == inlinedLine);
                                        functionIndexes.add(functionIndex);
                                        uniqueFunctionIndexes.add(functionIndex);
                                    }
                                }
                            }
                        }
                        if(instructionIndexes.size() > 0)
                        {
                            boolean[] isInlines = new boolean[tmpInlineList.size()];
                            for(int i = 0;i < tmpInlineList.size();i++)
                            {
                                isInlines[i] = tmpInlineList.get(i);
                            }
                            int[] uniqueFunctionsIndexesArray = NullChecking.neverNull(uniqueFunctionIndexes.toArray());
                            // A single owning function is recorded only when exactly one distinct
                            // function covers the line; otherwise -1.
                            int originalFunctionIndex = uniqueFunctionsIndexesArray.length == 1 ? uniqueFunctionsIndexesArray[0] : -1;
                            views[viewsIdx] = new InstructionCounterSourcefileViewV3(mInstructionsFile, file, line, NullChecking.neverNull(instructionIndexes.toArray()), NullChecking.neverNull(functionIndexes.toArray()), uniqueFunctionsIndexesArray, isInlines, originalFunctionIndex);
                        }
                        else
                        {
                            views[viewsIdx] = null;
                        }
                        // Null results are cached too, so lines without instructions are not
                        // scanned again.
                        lineToViewMap.put(line, views[viewsIdx]);
                    }
                    else
                    {
                        views[viewsIdx] = lineToViewMap.get(line);
                    }
                }
                return views;
            }
        };
    }

    /**
     * The denominator for the report-wide percentages in this class.
     */
    @Override
    public long getTotalFunctionSamples()
    {
        return mFunctionsAndCallPaths.getFunctions().getTotalFunctionSamples();
    }

    /**
     * Summarize call path data by function.
     *
     * @param rootCallPath the entry point of the function tree.
     * @return the summarized data by function.
     */
    @Override
    public @NonNull Collection<? extends @NonNull ICallPathFunction> summarizeCallPath(@NonNull ICallPath rootCallPath)
    {
        // One accumulator per function, keyed by IFunction, so a function reached through several
        // paths under the root is merged into one entry.
        @NonNull Map<@NonNull IFunction, @NonNull CallPathFunctionAccumulator> result = new HashMap<>();

        summarizeCallPath(rootCallPath, rootCallPath, result);

        return result.values();
    }

    /**
     * Depth-first walk; call paths without a function add nothing but their children are still
     * visited. Recursion depth equals the tree depth.
     */
    private void summarizeCallPath(@NonNull ICallPath rootCallPath,@NonNull ICallPath callPath, @NonNull Map<@NonNull IFunction, @NonNull CallPathFunctionAccumulator> map)
    {
        @Nullable IFunction function = callPath.getFunction();
        if(function != null)
        {
            CallPathFunctionAccumulator cpfa = map.computeIfAbsent(function,(f)->new CallPathFunctionAccumulator(rootCallPath ,f));
            cpfa.accumulateValues(callPath);
        }

        for(ICallPath child : callPath.getChildren())
        {
            summarizeCallPath(rootCallPath, child, map);
        }
    }

    /**
     * The denominator for instruction percentages: the enclosing function's samples in the same
     * column. It is 0 when the function has no entry, which makes the percentage null.
     */
    private long getSamplesInFunctionEnclosingInstruction(@NonNull IInstructionsFileInstructionEntry entry, int columnIndex)
    {
        return getFunctionSamples(entry.getFunction().getFunction(), columnIndex);
    }

    /**
     * The denominator for source-line percentages: the summed totals of every distinct function
     * that has instructions on the line.
     */
    private static long getSamplesInFunctionEnclosingSourceLine(@NonNull IInstructionCounterSourcefileView view, int columnIndex)
    {
        return view.getCumulativeFunctionView().getCounterValue(columnIndex, 0);
    }

    private long getFunctionSamples(@NonNull IFunction function, int columnIndex)
    {
        return mFunctionsAndCallPaths.getFunctions().getSamplesForFunction(function, columnIndex).orElse(Long.valueOf(0));
    }

    public boolean hasSamplesCounter()
    {
        return this.hasSamplesColumn;
    }

    /**
     * A fixed record of which instructions map to one source line; counter values are always read
     * from the current report data on demand.
     */
    private class InstructionCounterSourcefileViewV3 implements IInstructionCounterSourcefileView
    {
        private final @NonNull IInstructionsFile instructionsFile;
        private final @NonNull ISourceFile sourceFile;
        private final int lineNo;
        /**
         * instructionIndexes, functionIndexes and isInlines are parallel arrays with one slot per
         * matching instruction.
         */
        private final int instructionIndexes[];
        private final int functionIndexes[];
        private final int uniqueFunctionIndexes[];
        private final boolean isInlines[];
        private final int originalFunctionIndex;

        InstructionCounterSourcefileViewV3(@NonNull IInstructionsFile instructionsFile, @NonNull ISourceFile sourceFile, int lineNo, int[] instructionIndexes, int[] functionIndexes, int[] uniqueFunctionsIndexesArray, boolean[] isInlines, int originalFunctionIndex)
        {
            this.instructionsFile = instructionsFile;
            this.sourceFile = sourceFile;
            this.lineNo = lineNo;
            this.instructionIndexes = instructionIndexes;
            this.functionIndexes = functionIndexes;
            this.uniqueFunctionIndexes = uniqueFunctionsIndexesArray;
            this.isInlines = isInlines;
            this.originalFunctionIndex = originalFunctionIndex;
        }

        /**
         * Sums column eventId over the line's instructions; a non-null functionEntry limits the
         * sum to instructions whose enclosing entry is that same object.
         */
        private long getCounterValueByFunction(int eventId, int dataPointIndex, @Nullable IInstructionsFileFunctionEntry functionEntry)
        {
            long sum = 0l;
            for(int entryIndex : instructionIndexes)
            {
                IInstructionsFileInstructionEntry instructionEntry = (IInstructionsFileInstructionEntry) instructionsFile.getEntry(entryIndex);
                if(functionEntry == null || instructionEntry.getFunction() == functionEntry)
                {
                    sum += getEntryCounterValues(instructionEntry, eventId, dataPointIndex);
                }
            }
            return sum;
        }

        @Override
        public @NonNull IInstructionCounterSourceLineCounterSet getCounters()
        {
            return new IInstructionCounterSourceLineCounterSet() {

                @Override
                public long getCounterValue(int eventId, int dataPointIndex)
                {
                    return getCounterValueByFunction(eventId, dataPointIndex, null);
                }
            };
        }

        @Override
        public @NonNull LineDetails getLineDetails()
        {
            // A new LineDetails is made on each call, but it shares this view's arrays.
            return new LineDetails(this.lineNo, this.instructionIndexes, this.functionIndexes, this.isInlines, originalFunctionIndex);
        }

        @Override
        public @NonNull Pair<@NonNull IFunction, @NonNull IInstructionCounterSourceLineCounterSet> @Nullable [] getPerFunctionCounters()
        {
            // A line with no distinct functions gives null instead of an empty array.
            if(uniqueFunctionIndexes.length < 1)
            {
                return null;
            }
            @NonNull Pair<@NonNull IFunction, @NonNull IInstructionCounterSourceLineCounterSet> list[] = new Pair[uniqueFunctionIndexes.length];
            for(int index = 0;index < uniqueFunctionIndexes.length;index++)
            {
                // Function indexes are looked up as instructions-file entries; a slot whose entry
                // is not a function entry stays null in the result.
                IInstructionsFileEntry entry = instructionsFile.getEntry(uniqueFunctionIndexes[index]);
                if(entry instanceof IInstructionsFileFunctionEntry)
                {
                    IInstructionsFileFunctionEntry functionEntry = (IInstructionsFileFunctionEntry) entry;
                    IFunction function = functionEntry.getFunction();
                    list[index] = new Pair<>(function, new IInstructionCounterSourceLineCounterSet() {
                        @Override
                        public long getCounterValue(int eventId, int dataPointIndex)
                        {
                            return getCounterValueByFunction(eventId, dataPointIndex, functionEntry);
                        }
                    });
                }
            }
            return list;
        }

        @Override
        public @NonNull ISourceFile getSourceFile()
        {
            return sourceFile;
        }

        @Override
        public @NonNull IInstructionCounterSourceLineCounterSet getCumulativeFunctionView()
        {
            return new IInstructionCounterSourceLineCounterSet() {
                @Override
                public long getCounterValue(int eventId, int dataPointIndex)
                {
                    long sum = 0l;

                    // Negative indexes are skipped, and each function adds its whole-function
                    // total, so a line covered by two functions gets both totals.
                    for(int functionIndex : uniqueFunctionIndexes)
                    {
                        if(functionIndex >= 0)
                        {
                            IInstructionsFileEntry entry = instructionsFile.getEntry(functionIndex);
                            if(entry instanceof IInstructionsFileFunctionEntry)
                            {
                                IInstructionsFileFunctionEntry functionEntry = (IInstructionsFileFunctionEntry) entry;
                                IFunction function = functionEntry.getFunction();
                                sum += InstructionCounterSourceV3.this.getFunctionSamples(function, eventId);
                            }
                        }
                    }
                    return sum;
                }
            };
        }
    }

    public @NonNull IReportFunctionProvider getFunctionProvider()
    {
        return this.mFunctionProvider;
    }

    public static boolean canFilterStacksDynamically(@NonNull ProfilingReportGroup group)
    {
        // Every report group except group 3 can filter stacks dynamically.
        if(3L != group.underlyingId())
        {
            return true;
        }
        return false;
    }

    /**
     * Delegates to the static check using this source's report group.
     */
    @Override
    public boolean canFilterStacksDynamically()
    {
        return canFilterStacksDynamically(this.mProfilingReportGroup);
    }
}
