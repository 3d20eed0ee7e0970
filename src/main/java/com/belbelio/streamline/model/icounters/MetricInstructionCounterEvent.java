/*
 * Builds the display columns for one top-down metric event over recorded instruction counters, and
 * loads each data point's counter data. The constructor looks up the metric's processor from the
 * metadata ID and picks decimal or percent columns from the metric format. It then loads initial
 * values and creates one incident data source per available data point. Every column reads raw
 * counters through getter lambdas on this event, passes them to the shared processor with an empty
 * constants set, and cleans and clamps the result. Range recomputation later refreshes the shared
 * range state that the getters and maxima read from.
 */
package com.belbelio.streamline.model.icounters;

import com.belbelio.streamline.analysis.model.metrics.IMetricProcessor;
import com.belbelio.streamline.analysis.model.metrics.IMetricValuesGetter;
import com.belbelio.streamline.analysis.model.metrics.MetricConstantDefaults;
import com.belbelio.streamline.analysis.model.metrics.MetricConstants;
import com.belbelio.streamline.analysis.model.metrics.MetricProcessorHelpers;
import com.belbelio.streamline.analysis.model.metrics.MetricProcessorProperties;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.model.icounters.incident.IIncidentColumnProvider;
import com.belbelio.streamline.model.icounters.legacyimpl.IInstructionCounterDataFileLoader;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.report.model.icounters.IInstructionCounter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterDecimalColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterGetter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;
import com.belbelio.streamline.report.model.icounters.InstructionCounterConstants;
import com.belbelio.streamline.report.model.icounters.callpathsandfunctions.ICallPathAndFunctionCounterViews;
import com.belbelio.streamline.report.model.icounters.impl.RecomputeRange;
import com.belbelio.streamline.report.model.icounters.instructionandsource.IInstructionsAndSourcefileLineCounterViews;
import com.belbelio.streamline.report.model.icounters.io.IIncidentCounterDataSource;
import com.belbelio.streamline.report.shared.icounter.InstructionCounterMetadataXml;
import com.belbelio.utils.collections.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Instruction counter event whose columns are computed by a top-down metric processor.
 */
public final class MetricInstructionCounterEvent extends InstructionCounterEvent implements IIncidentColumnProvider {
    /**
     * Ceiling for misses-per-kilo-instruction values; percent columns of that format divide by it,
     * so 250 shows as 25%.
     */
    private static final double LIMIT_MPKI = 1000.0;
    /**
     * Ceiling for percent-like formats; dividing by 100 after scaling by 100 leaves the value as
     * is, so 42 shows as 42%.
     */
    private static final double LIMIT_PERCENT = 100.0;
    /**
     * Ceiling for plain-number formats, so Math.min effectively never clamps a finite value.
     */
    private static final double LIMIT_NUMBER = Double.MAX_VALUE;

    /**
     * Orders rows by the processed metric value, computed the same way as the columns' own display
     * values, so sorting matches what is shown.
     */
    @SuppressFBWarnings("RC_REF_COMPARISON")
    private static final class ColumnComparator<T> implements Comparator<@NonNull T> {
        private final @NonNull MetricConstants constants;
        private final double limit;
        private final @NonNull IMetricProcessor processor;
        private final @NonNull ITopDownFieldGetter<T> valueGetter;

        public ColumnComparator(@NonNull IMetricProcessor processor, @NonNull ITopDownFieldGetter<T> valueGetter, @NonNull MetricConstants constants,
                double limit) {
            this.processor = processor;
            this.valueGetter = valueGetter;
            this.constants = constants;
            this.limit = limit;
        }

        /**
         * Each side is evaluated afresh through the processor on every comparison, so sorting n
         * rows costs about n log n processor runs.
         */
        @Override
        public int compare(@NonNull T a, @NonNull T b) {
            final @Nullable Double aValue = sanitizeToNumber(processor.process(i -> sanitize(valueGetter.get(a, i)), constants), limit);
            final @Nullable Double bValue = sanitizeToNumber(processor.process(i -> sanitize(valueGetter.get(b, i)), constants), limit);

            // When both values are null this returns 0; two equal numbers in different boxes fall
            // through to compareTo, which also gives 0.
            if (aValue == bValue) {
                return 0;
            }
            // Invalid or missing values sort before every number, so they come first in ascending
            // order.
            if (aValue == null) {
                return -1;
            }
            if (bValue == null) {
                return 1;
            }
            return aValue.compareTo(bValue);
        }

    }

    /**
     * Reads one raw counter value for a row at a data point index; the processor calls it once for
     * each input it needs.
     */
    @FunctionalInterface
    private interface ITopDownFieldGetter<T> {
        @Nullable
        Double get(@NonNull T data, int dataPointIndex);
    }

    /**
     * Decimal column for number-like formats; it also reports a maximum so the display can scale
     * values against it.
     */
    private static final class Column<T> implements IInstructionCounterDecimalColumn<T> {
        private final boolean cumulative;

        private final boolean hiddenByDefault;

        private final @NonNull IInstructionCounterSource instructionCounterSource;

        private final double limit;

        private final @NonNull IMetricValuesGetter maxGetter;

        private final @NonNull IMetricProcessor processor;

        private final @NonNull MetricProcessorProperties properties;

        private final @NonNull ITopDownFieldGetter<T> valueGetter;
        private final @NonNull MetricConstants constants;
        private final int eventId;

        public Column(int eventId, @NonNull IInstructionCounterSource instructionCounterSource, 
                @NonNull MetricProcessorProperties properties, @NonNull MetricConstants constants, 
                @NonNull IMetricProcessor processor, double limit, boolean cumulative, boolean hiddenByDefault, 
                @NonNull ITopDownFieldGetter<T> valueGetter,
                @NonNull IMetricValuesGetter maxGetter) {
            this.eventId = eventId;
            this.instructionCounterSource = instructionCounterSource;
            this.properties = properties;
            this.constants = constants;
            this.processor = processor;
            this.cumulative = cumulative;
            this.hiddenByDefault = hiddenByDefault;
            // A negative data point index yields null without calling the getter, so the wrapped
            // getters only ever see indices of zero or more.
            this.valueGetter = (d, i) -> i >= 0 ? valueGetter.get(d, i) : null;
            this.limit = limit;
            // The maximum getter is cleaned first, so NaN, infinite or negative maxima become null
            // before the processor sees them.
            this.maxGetter = i -> sanitize(maxGetter.get(i));
        }

        @Override
        public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
                @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
            return visitor.displayAsDecimal(data, this);
        }

        /**
         * A new comparator is built on each call, sharing this column's processor, constants,
         * getter and ceiling.
         */
        public @Nullable Comparator<@NonNull T> getComparator() {
            return new ColumnComparator<>(processor, valueGetter, constants, limit);
        }

        @Override
        public @NonNull IInstructionCounterSource getInstructionCounterSource() {
            return instructionCounterSource;
        }

        /**
         * Runs the processor over the per-index maxima; an invalid result becomes 0.0 and a large
         * one is capped, e.g. 1500 with a ceiling of 1000 gives 1000.
         */
        @Override
        public double getMaxPossibleDisplayValue() {
            return sanitizeToMaxPossible(processor.process(maxGetter, constants), limit);
        }

        @Override
        public @Nullable IInstructionCounterColumn<T> getParentColumn() {
            return null;
        }

        /**
         * Appends the kind of value to the metric title, e.g. a title of X gives "X (Cumulative)"
         * or "X (Self)".
         */
        @Override
        public @NonNull String getTitle() {
            return String.format("%s (%s)", properties.title, cumulative ? "Cumulative" : "Self");
        }

        @Override
        public @NonNull String getTitleTooltip() {
            return properties.description;
        }

        @Override
        public @NonNull String getValueTooltip(@NonNull T value) {
            return properties.description;
        }

        @Override
        public boolean isVisibleByDefault() {
            return !hiddenByDefault;
        }

        /**
         * Same pipeline as the comparator: clean each raw input, process, then reject invalid
         * results and cap at the ceiling.
         */
        @Override
        public @Nullable Double mapToNumber(@NonNull T data) {
            return sanitizeToNumber(processor.process(i -> sanitize(valueGetter.get(data, i)), constants), limit);
        }

        @Override
        public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
            // Reads the counter directly from the view for this event, without the per-input
            // cleaning; only the processed result is checked and capped.
            Double x = sanitizeToNumber(processor.process(i -> (double) view.getCounterValue(eventId, i), constants), limit);
            // The long conversion truncates, so 12.7 ranks as 12, and an invalid result ranks as
            // 0.
            return x != null ? x.longValue() : 0;
        }
    }

    /**
     * Percent column used for MPKI and percent-like formats; it has no maximum getter because the
     * ceiling itself serves as the 100% point.
     */
    private static final class ColumnPercent<T> implements IInstructionCounterPercentColumn<T> {
        private final boolean cumulative;

        private final boolean hiddenByDefault;

        private final @NonNull IInstructionCounterSource instructionCounterSource;

        private final double limit;

        private final @NonNull IMetricProcessor processor;

        private final @NonNull MetricProcessorProperties properties;

        private final @NonNull ITopDownFieldGetter<T> valueGetter;
        private final @NonNull MetricConstants constants;
        private final int eventId;

        public ColumnPercent(int eventId, @NonNull IInstructionCounterSource instructionCounterSource, 
                @NonNull MetricProcessorProperties properties, @NonNull MetricConstants constants, 
                @NonNull IMetricProcessor processor, double limit, boolean cumulative, boolean hiddenByDefault, 
                @NonNull ITopDownFieldGetter<T> valueGetter) {
            this.eventId = eventId;
            this.instructionCounterSource = instructionCounterSource;
            this.properties = properties;
            this.constants = constants;
            this.processor = processor;
            this.cumulative = cumulative;
            this.hiddenByDefault = hiddenByDefault;
            // As in the decimal column, a negative data point index short-circuits to null.
            this.valueGetter = (d, i) -> i >= 0 ? valueGetter.get(d, i) : null;
            this.limit = limit;
        }

        @Override
        public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
                @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
            return visitor.displayAsPercent(data, this);
        }

        public @Nullable Comparator<@NonNull T> getComparator() {
            return new ColumnComparator<>(processor, valueGetter, constants, limit);
        }

        @Override
        public @NonNull IInstructionCounterSource getInstructionCounterSource() {
            return instructionCounterSource;
        }

        @Override
        public @Nullable IInstructionCounterColumn<T> getParentColumn() {
            return null;
        }

        @Override
        public @NonNull String getTitle() {
            return String.format("%s (%s)", properties.title, cumulative ? "Cumulative" : "Self");
        }

        @Override
        public @NonNull String getTitleTooltip() {
            return properties.description;
        }

        @Override
        public @NonNull String getValueTooltip(@NonNull T value) {
            return properties.description;
        }

        @Override
        public boolean isVisibleByDefault() {
            return !hiddenByDefault;
        }

        @Override
        public @Nullable Double mapToPercent(@NonNull T data) {
            final @Nullable Double n = sanitizeToNumber(
                    processor.process(i -> sanitize(valueGetter.get(data, i)), constants), limit);
            // Scales the capped value to a share of the ceiling, e.g. 50 MPKI with a ceiling of
            // 1000 gives 5.0, and 30 with a ceiling of 100 gives 30.0.
            return n != null ? (n * 100.0) / limit : null;
        }

        /**
         * Ranking uses the capped processed value, not the percent, truncated to a long, with 0
         * for invalid results.
         */
        @Override
        public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
            Double x = sanitizeToNumber(processor.process(i -> (double) view.getCounterValue(eventId, i), constants), limit);
            return x != null ? x.longValue() : 0;
        }
    }

    /**
     * Cleans a single processor input: null, NaN, negative and infinite values all become null.
     */
    private static @Nullable Double sanitize(@Nullable Double n) {
        if (n == null) {
            return null;
        }
        if (n.isNaN() || (n.doubleValue() < 0.0) || n.isInfinite()) {
            return null; // mark as invalid
        }
        return n;
    }

    /**
     * Used for maxima, where a number is required: the invalid cases return 0.0 instead of null,
     * and valid values are capped at the limit.
     */
    private static double sanitizeToMaxPossible(@Nullable Double n, double limit) {
        if (n == null) {
            return 0.0;
        }
        if (n.isNaN() || (n.doubleValue() < 0.0) || n.isInfinite()) {
            return 0.0; // mark as invalid
        }
        return Math.min(n.doubleValue(), limit);
    }

    /**
     * Used for display and sorting values: the invalid cases return null, valid values are capped,
     * e.g. 120 with a limit of 100 gives 100.
     */
    private static @Nullable Double sanitizeToNumber(@Nullable Double n, double limit) {
        if (n == null) {
            return null;
        }
        if (n.isNaN() || (n.doubleValue() < 0.0) || n.isInfinite()) {
            return null; // mark as invalid
        }
        return Math.min(n.doubleValue(), limit);
    }

    /**
     * Built once in the constructor and returned as is by getInstructionCounters; it holds a
     * cumulative entry followed by a self entry.
     */
    private final @NonNull List<@NonNull IInstructionCounter> columns = new ArrayList<>();

    private final @NonNull MetricProcessorProperties metric;

    /**
     * Indexed by position in the available data point array, not by data point ID; filled in the
     * constructor and read during range recomputation.
     */
    private final @NonNull IIncidentCounterDataSource[] dataSourcesByIndex;

    /**
     * Fails with AssertionError when the metadata ID has no matching metric or the factory yields
     * no processor, and on an unhandled format; the columns are built before any data is loaded.
     */
    public MetricInstructionCounterEvent(@NonNull IInstructionCounterDataFileLoader dataFileLoader,
            @NonNull IInstructionCounterSource instructionCounterSource, @NonNull IProgressTracker tracker,
            @NonNull IInstructionsAndSourcefileLineCounterViews instructionAndSourceLineCounterViews,
            @NonNull IInstructionCounterCallPaths profileCallPathsFile,
            @NonNull ICallPathAndFunctionCounterViews callPathAndFunctionCounterViews, @NonNull File eventDir,
            int eventId, InstructionCounterMetadataXml.@NonNull MetricInstructionCounterMetadata metadata, int[] availableDataPoints)
                    throws IOException, InterruptedException {
        super(instructionCounterSource, eventId, instructionAndSourceLineCounterViews, profileCallPathsFile,
                callPathAndFunctionCounterViews);
        // The pair gives the metric's properties and its constant defaults; both feed the
        // processor factory below.
        final @Nullable Pair<MetricProcessorProperties, MetricConstantDefaults> metricAndDefaults = MetricProcessorHelpers
                .findMatchingProcessor(metadata.getID());
        if (metricAndDefaults == null) {
            throw new AssertionError("Missing metric for " + metadata.getID());
        }
        final @NonNull MetricProcessorProperties metric = metricAndDefaults.first;
        final @NonNull MetricConstantDefaults constantDefaults = metricAndDefaults.second;

        // The processor is built for exactly the available data points, whose positions are the
        // indices the getters are later called with.
        final @NonNull IMetricProcessor processor = metric.factory.make(constantDefaults, availableDataPoints);
        if (processor == null) {
            throw new AssertionError("Missing metric processor for " + metadata.getID());
        }
        this.metric = metric;
        // One empty constants instance is shared by every column and comparator of this event.
        final @NonNull MetricConstants constants = new MetricConstants(null);

        // The format picks decimal columns with no effective cap, percent columns capped at 1000,
        // or percent columns capped at 100.
        switch (metric.format) {
        case cpi:
        case cycles:
        case number:
        case ipc:
            // Cumulative entry: call path totals are shown by default and function totals are
            // hidden, each scaled against the event total.
            columns.add(new InstructionCounter(
                    new Column<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_NUMBER, true,
                            false, (d, i) -> getCallPathTotal(d, i), (i) -> getCallPathTotalMax(i)),
                    new Column<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_NUMBER, true,
                            true, (d, i) -> getFunctionTotal(d, i), (i) -> getFunctionTotalMax(i)),
                    null, null));
            // Self entry: call path self is hidden, while function self and call-path-function
            // self are shown, each with its own maximum.
            columns.add(new InstructionCounter(
                    new Column<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_NUMBER, false,
                            true, (d, i) -> getCallPathSelf(d, i), (i) -> getCallPathSelfMax(i)),
                    new Column<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_NUMBER, false,
                            false, (d, i) -> getFunctionSelf(d, i), (i) -> getFunctionSelfMax(i)),
                    new Column<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_NUMBER, false,
                            false, (d, i) -> getCallPathFunctionSelf(d, i), (i) -> getCallPathFunctionSelfMax(i)),
                    null));
            break;
        // MPKI values are shown as percent bars with 1000 as the full scale.
        case mpki:
            columns.add(new InstructionCounter(new ColumnPercent<>(eventId, instructionCounterSource, metric, constants,
                    processor, LIMIT_MPKI, true, false, (d, i) -> getCallPathTotal(d, i)),
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_MPKI,
                            true, true, (d, i) -> getFunctionTotal(d, i)),
                    null, null));
            columns.add(new InstructionCounter(new ColumnPercent<>(eventId, instructionCounterSource, metric, constants,
                    processor, LIMIT_MPKI, false, true, (d, i) -> getCallPathSelf(d, i)),
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_MPKI,
                            false, false, (d, i) -> getFunctionSelf(d, i)),
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_MPKI,
                            false, false, (d, i) -> getCallPathFunctionSelf(d, i)),
                    null));
            break;
        // These formats share the 100 ceiling, so a value reads directly as its percent.
        case percent:
        case percent_cycles:
        case ratio:
            columns.add(new InstructionCounter(
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_PERCENT,
                            true, false, (d, i) -> getCallPathTotal(d, i)),
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_PERCENT,
                            true, true, (d, i) -> getFunctionTotal(d, i)),
                    null, null));
            columns.add(new InstructionCounter(
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_PERCENT,
                            false, true, (d, i) -> getCallPathSelf(d, i)),
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_PERCENT,
                            false, false, (d, i) -> getFunctionSelf(d, i)),
                    new ColumnPercent<>(eventId, instructionCounterSource, metric, constants, processor, LIMIT_PERCENT,
                            false, false, (d, i) -> getCallPathFunctionSelf(d, i)),
                    null));
            break;
        default:
            throw new AssertionError(metric.format);
        }

        // Sized to the available data points so each position lines up with the processor's data
        // point index.
        dataSourcesByIndex = new IIncidentCounterDataSource[availableDataPoints.length];

        // Each position is mapped to its data point ID, which names the directory holding that
        // data point's files.
        for (int dataPointIndex = 0; dataPointIndex < availableDataPoints.length; ++dataPointIndex) {
            final int dataPointId = availableDataPoints[dataPointIndex];

            final @NonNull File dataPointDir = InstructionCounterConstants.getDataPointPath(eventDir, dataPointId);

            // Loads the starting counter values for this index into the shared views before the
            // data source for the same directory is created.
            loadInitialValues(dataFileLoader, tracker, dataPointDir, eventId, dataPointIndex, callPathAndFunctionCounterViews,
                    instructionAndSourceLineCounterViews);

            // The data source is kept for later range recomputation; it is not read here.
            IIncidentCounterDataSource loader = dataFileLoader.createIncidentCounterDataSource(dataPointDir);
            dataSourcesByIndex[dataPointIndex] = loader;
        }

    }

    /**
     * Returns the live list, not a copy, so callers see the two entries built in the constructor.
     */
    @Override
    public @NonNull List<@NonNull IInstructionCounter> getInstructionCounters() {
        return columns;
    }

    @Override
    public @NonNull IInstructionCounterSource getInstructionCounterSource() {
        return instructionCounterSource;
    }

    /**
     * @return metric properties
     */
    public @NonNull MetricProcessorProperties getMetric() {
        return metric;
    };

    @Override
    public @NonNull String getTitle() {
        return "Top-Down";
    }

    /**
     * Reads from the shared range state, so the result reflects the most recent range
     * recomputation.
     */
    @Override
    public long getTotal(int eventId, int dataPointIndex) {
        return recomputeRangeProperties.getCallPathsAndFunctions().getTotal(eventId, dataPointIndex);
    }

    @Override
    public boolean isSamplesCounter() {
        return false;
    }

    @Override
    public @NonNull List<@NonNull SamplesData> recomputeCSMSamplesData(long fromUs, long toUs) throws Exception {
        assert false;
        return Collections.emptyList();
    }

    /**
     * Runs one recomputation per data point in order on the calling thread, each updating the
     * shared range state for its index; an exception stops the remaining indices.
     */
    @Override
    public void recomputeSelectedCounterRange(long fromUs, long toUs) throws Exception {
        for (int dataPointIndex = 0; dataPointIndex < dataSourcesByIndex.length; ++dataPointIndex) {
            new RecomputeRange(recomputeRangeProperties, dataSourcesByIndex[dataPointIndex], eventId, dataPointIndex, fromUs, toUs)
                    .call();
        }
    }

    /**
     * Per-call-path-function self value, widened to a double for the processor.
     */
    private @Nullable Double getCallPathFunctionSelf(ICallPathFunction data, int dataPointIndex) {
        return (double) data.getCounterValue(eventId, dataPointIndex);
    }

    /**
     * The maximum covers both call path and function self maxima, e.g. 300 and 500 give 500, since
     * this column's rows can reach either scale.
     */
    private @Nullable Double getCallPathFunctionSelfMax(int dataPointIndex) {
        return (double) Math.max(
                recomputeRangeProperties.getCallPathsAndFunctions().getMaximumCallPathSelfValue(eventId, dataPointIndex),
                recomputeRangeProperties.getCallPathsAndFunctions().getMaximumFunctionSelfValue(eventId, dataPointIndex));
    }

    private @Nullable Double getCallPathSelf(ICallPath data, int dataPointIndex) {
        return (double) data.getCounters().getSelfCounterValue(eventId, dataPointIndex);
    }

    /**
     * Maximum call path self value for this event at the given index, from the shared range state.
     */
    private @Nullable Double getCallPathSelfMax(int dataPointIndex) {
        return (double) recomputeRangeProperties.getCallPathsAndFunctions().getMaximumCallPathSelfValue(eventId, dataPointIndex);
    }

    private @Nullable Double getCallPathTotal(ICallPath data, int dataPointIndex) {
        return (double) data.getCounters().getTotalCounterValue(eventId, dataPointIndex);
    }

    /**
     * Cumulative call path values are scaled against the event total for the data point rather
     * than a per-row maximum.
     */
    private @Nullable Double getCallPathTotalMax(int dataPointIndex) {
        return (double) recomputeRangeProperties.getCallPathsAndFunctions().getTotal(eventId, dataPointIndex);
    }

    /**
     * Function self value for this event, read from the function's counter set.
     */
    private @Nullable Double getFunctionSelf(IInstructionCounterFunctionView data, int dataPointIndex) {
        return (double) data.getCounterSet().getSelfCounterValue(eventId, dataPointIndex);
    }

    private @Nullable Double getFunctionSelfMax(int dataPointIndex) {
        return (double) recomputeRangeProperties.getCallPathsAndFunctions().getMaximumFunctionSelfValue(eventId, dataPointIndex);
    }

    private @Nullable Double getFunctionTotal(IInstructionCounterFunctionView data, int dataPointIndex) {
        return (double) data.getCounterSet().getTotalCounterValue(eventId, dataPointIndex);
    }

    /**
     * Like the call path case, cumulative function values use the event total for the data point
     * as their maximum.
     */
    private @Nullable Double getFunctionTotalMax(int dataPointIndex) {
        return (double) recomputeRangeProperties.getCallPathsAndFunctions().getTotal(eventId, dataPointIndex);
    }
}
