/*
 * Turns a row object into a report column value, shown as a number, a decimal, a percent or a
 * count with its percent. The abstract base holds the shared column metadata (index, source,
 * title, description, default visibility). It ranks rows by reading the counter getter at its
 * column index, not by calling any row function. Each concrete column takes a per-row function and
 * routes display through the visitor passed to acceptDisplayTypeVisitor, calling the visitor
 * method for its own kind. The Index variants build that function from one slot of the row's
 * Number array, and the Cached variants keep each row's result until invalidate is called.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterDecimalColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterGetter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentAndValueColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Generic over the row type T that the value functions receive; subclasses add how a row becomes a
 * displayed value.
 */
public abstract class StreamlineNativeColumn<T> implements IInstructionCounterColumn<T> {

    /**
     * Implemented by the four Cached columns. invalidate drops every stored row result, so the
     * next computeValue call runs the supplier again; it is needed whenever the data behind the
     * supplier changes.
     */
    public interface InvalidateColumn {
        void invalidate();
    }

    /**
     * Column whose rows map to a whole number through valueSupplier; a null from the supplier
     * means no value and mapToNumber passes it on as null.
     */
    public static class LongColumn<T> extends StreamlineNativeColumn<T> implements IInstructionCounterNumberColumn<T> {

        private final @NonNull Function<@NonNull T, @Nullable Long> valueSupplier;

        public LongColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable Long> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault);
            this.valueSupplier = valueSupplier;
        }

        /**
         * Single point through which mapToNumber obtains row values; the caching subclass
         * overrides it, so anything that should be cached must go through here.
         */
        protected @Nullable Long computeValue(@NonNull T data) {
            return valueSupplier.apply(data);
        }

        /**
         * Tooltip-only variant that turns a missing value into 0. It calls valueSupplier directly
         * rather than computeValue, so a cached subclass neither reads nor fills its cache from
         * here.
         */
        private @NonNull Long computeLongValue(@NonNull T data) {
            Long value = valueSupplier.apply(data);
            if (value == null) {
                return 0L;
            }
            return value;
        }

        /**
         * Double dispatch: the column asks the visitor to render it as a plain number and hands
         * over the caller's data unchanged; the visitor's result and exception type pass straight
         * through.
         */
        @Override
        public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
            return visitor.displayAsNumber(data, this);
        }

        @Override
        public @NonNull String getValueTooltip(@NonNull T value) {
            // A row with no value shows as "0" here, even though mapToNumber reports it as null.
            return Long.toString(computeLongValue(value));
        }

        @Override
        public long getMaxPossibleDisplayValue() {
            return 0;
        }

        @Override
        public @Nullable Long mapToNumber(@NonNull T data) {
            return computeValue(data);
        }
    }

    /**
     * Floating-point counterpart of LongColumn with the same null handling; missing values become
     * 0.0 only in the tooltip.
     */
    public static class DecimalColumn<T> extends StreamlineNativeColumn<T> implements IInstructionCounterDecimalColumn<T> {

        private final @NonNull Function<@NonNull T, @Nullable Double> valueSupplier;

        public DecimalColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable Double> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault);
            this.valueSupplier = valueSupplier;
        }

        protected @Nullable Double computeValue(@NonNull T data) {
            return valueSupplier.apply(data);
        }

        /**
         * Like computeLongValue, it reads the supplier directly and bypasses any cache; null
         * becomes 0.0, so the tooltip shows "0.0".
         */
        private @NonNull Double computeDecimalValue(@NonNull T data) {
            Double value = valueSupplier.apply(data);
            if (value == null) {
                return 0.0;
            }
            return value;
        }

        @Override
        public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
            return visitor.displayAsDecimal(data, this);
        }

        @Override
        public @NonNull String getValueTooltip(@NonNull T value) {
            // Double.toString prints 1234.5 as "1234.5" but switches to exponent form for large
            // values, so 1.0E7 shows as "1.0E7".
            return Double.toString(computeDecimalValue(value));
        }

        @Override
        public double getMaxPossibleDisplayValue() {
            return 0;
        }

        @Override
        public @Nullable Double mapToNumber(@NonNull T data) {
            return computeValue(data);
        }
    }

    /**
     * Column whose supplier yields a percentage directly. The value is displayed as is, so the
     * supplier must already scale it: 12.5 means 12.5 percent.
     */
    public static class PercentColumn<T> extends StreamlineNativeColumn<T> implements IInstructionCounterPercentColumn<T> {

        private final @NonNull Function<@NonNull T, @Nullable Double> valueSupplier;

        public PercentColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable Double> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault);
            this.valueSupplier = valueSupplier;
        }

        protected @Nullable Double computeValue(@NonNull T data) {
            return valueSupplier.apply(data);
        }

        @Override
        public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
            return visitor.displayAsPercent(data, this);
        }

        @Override
        public @NonNull String getValueTooltip(@NonNull T value) {
            Double percent = computeValue(value);
            // A missing value falls back to the column description rather than to a zero, unlike
            // the number and decimal columns.
            if (percent == null) {
                return getTitleTooltip();
            }
            // %f gives six decimals in the default locale, so 12.5 renders as "12.500000%".
            return String.format("%f%%", percent);
        }

        @Override
        public @Nullable Double mapToPercent(@NonNull T data) {
            return computeValue(data);
        }
    }

    /**
     * Column whose supplier yields a count together with its percentage. It is shown as a pair, or
     * split through percentSubColumn and valueSubColumn, which are views that read through this
     * column's computeValue.
     */
    public static class NumberAndPercentColumn<T> extends StreamlineNativeColumn<T> implements IInstructionCounterPercentAndValueColumn<T> {

        private final @NonNull Function<@NonNull T, @Nullable PercentAndValue> valueSupplier;

        /**
         * Lets the anonymous sub-columns reach this column's computeRankingValue. An unqualified
         * call inside them would resolve to their own override and recurse without end.
         */
        final StreamlineNativeColumn<T> parent = this;

        @Override
        public @NonNull String getTitle() {
            // The suffix marks the combined column; the sub-columns build their titles from the
            // bare title through getSuperTitle instead.
            return super.getTitle() + " (#/%)";
        }

        final @NonNull  String getSuperTitle() {
            return super.getTitle();
        }

        public NumberAndPercentColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable PercentAndValue> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault);
            this.valueSupplier = valueSupplier;
        }

        protected @Nullable PercentAndValue computeValue(@NonNull T data) {
            return valueSupplier.apply(data);
        }

        /**
         * Gives the anonymous sub-columns a final, distinctly named route to this column's
         * computeValue, including any caching override.
         */
        final @Nullable PercentAndValue computePercentAndValue(@NonNull T data) {
            return computeValue(data);
        }

        @Override
        public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E{
            return visitor.displayAsPercentAndValue(data, this);
        }

        @Override
        public @NonNull String getValueTooltip(@NonNull T value) {
            PercentAndValue mapped = computePercentAndValue(value);
            if (mapped == null) {
                return getTitleTooltip();
            }
            // For value 42 and percent 12.5 this gives "42 (12.500000%)".
            return String.format("%d (%f%%)", mapped.value, mapped.percent);
        }

        @Override
        public @Nullable PercentAndValue mapToPercentAndValue(T data) {
            return computeValue(data);
        }

        @Override
        public @NonNull IInstructionCounterPercentColumn<T> percentSubColumn() {
            return new IInstructionCounterPercentColumn<T>() {
                @Override
                public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
                    // Ranks by the parent's counter index, so this sub-column sorts the same way
                    // as the combined column.
                    return parent.computeRankingValue(view);
                }

                @Override
                public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
                    return visitor.displayAsPercent(data, this);
                }

                @Override
                public @NonNull IInstructionCounterSource getInstructionCounterSource() {
                    return NumberAndPercentColumn.this.getInstructionCounterSource();
                }

                @Override
                public @Nullable IInstructionCounterColumn<T> getParentColumn() {
                    // Links the view back to its combined column, whereas the base class reports
                    // null for top-level columns.
                    return NumberAndPercentColumn.this;
                }

                @Override
                public @NonNull String getTitle() {
                    // With a title of "Calls" this yields "% Calls", without the " (#/%)" suffix.
                    return "% " + NumberAndPercentColumn.this.getSuperTitle();
                }

                @Override
                public @NonNull String getTitleTooltip() {
                    return NumberAndPercentColumn.this.getTitleTooltip();
                }

                @Override
                public @NonNull String getValueTooltip(@NonNull T value) {
                    // Goes through the outer column's helper, so a cached column's stored pair is
                    // reused here.
                    PercentAndValue mapped = computePercentAndValue(value);
                    if (mapped == null) {
                        return getTitleTooltip();
                    }
                    return String.format("%f%%", mapped.percent);
                }

                @Override
                public @Nullable Double mapToPercent(@NonNull T data) {
                    // Reads through the outer column's computeValue, as the tooltip path does, so
                    // a caching override applies here too.
                    PercentAndValue mapped = computeValue(data);
                    if (mapped == null) {
                        return null;
                    }
                    return mapped.percent;
                }
            };
        }

        @Override
        public @NonNull IInstructionCounterNumberColumn<T> valueSubColumn() {
            // Count half of the pair, shown through displayAsNumber; it delegates to this column
            // in the same way as percentSubColumn.
            return new IInstructionCounterNumberColumn<T>() {
                @Override
                public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(@NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
                    return visitor.displayAsNumber(data, this);
                }

                @Override
                public @NonNull IInstructionCounterSource getInstructionCounterSource() {
                    return NumberAndPercentColumn.this.getInstructionCounterSource();
                }

                @Override
                public @Nullable IInstructionCounterColumn<T> getParentColumn() {
                    return NumberAndPercentColumn.this;
                }

                @Override
                public @NonNull String getTitle() {
                    return NumberAndPercentColumn.this.getSuperTitle();
                }

                @Override
                public @NonNull String getTitleTooltip() {
                    return NumberAndPercentColumn.this.getTitleTooltip();
                }

                @Override
                public @NonNull String getValueTooltip(@NonNull T value) {
                    PercentAndValue mapped = computePercentAndValue(value);
                    if (mapped == null) {
                        return getTitleTooltip();
                    }
                    // Only the count is shown; a row without a pair falls back to the shared
                    // description.
                    return String.format("%d", mapped.value);
                }

                @Override
                public long getMaxPossibleDisplayValue() {
                    return 0;
                }

                @Override
                public @Nullable Long mapToNumber(@NonNull T data) {
                    PercentAndValue mapped = computeValue(data);
                    if (mapped == null) {
                        return null;
                    }
                    // The pair's count is boxed to Long; a missing pair gives null rather than 0.
                    return mapped.value;
                }

                @Override
                public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
                    return parent.computeRankingValue(view);
                }
            };
        }
    }

    /**
     * Position used for the ranking lookup and, in the Index variants, as the slot read from the
     * row's value array.
     */
    private final int columnIndex;
    private final @NonNull IInstructionCounterSource source;
    private final @NonNull String title;
    private final @NonNull String description;
    private final boolean visibleByDefault;

    /**
     * Stores metadata only; no value function is kept at this level, so each subclass supplies its
     * own.
     */
    public StreamlineNativeColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault) {
        this.columnIndex = columnIndex;
        this.source = source;
        this.title = title;
        this.description = description;
        this.visibleByDefault = visibleByDefault;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public @NonNull IInstructionCounterSource getInstructionCounterSource() {
        return source;
    }

    @Override
    public @Nullable IInstructionCounterColumn<T> getParentColumn() {
        // null marks a top-level column; only the sub-column views return a parent.
        return null;
    }

    @Override
    public @NonNull String getTitle() {
        return title;
    }

    @Override
    public @NonNull String getTitleTooltip()  {
        return description;
    }

    @Override
    public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
        // Ranking ignores the row function and asks the counter getter for the value at
        // columnIndex, passing 0 as the second argument; cached values and sub-column mappings
        // play no part here.
        return view.getCounterValue(columnIndex, 0);
    }

    /**
     * Decimal column read from slot columnIndex of the row's Number array. A missing array, a slot
     * past its end or a null slot gives null. Only the upper bound is checked, so columnIndex is
     * expected to be non-negative.
     */
    public static class DecimalIndexColumn<T extends IStreamlineNativeRowValues> extends DecimalColumn<T> {

        private static <T extends IStreamlineNativeRowValues> @NonNull Function<@NonNull T, @Nullable Double> createValueSupplier(int columnIndex) {
            return (@NonNull T data) -> {
                Number[] values = data.getValues();
                if (values == null || columnIndex >= values.length || values[columnIndex] == null) {
                    return null;
                }
                Number value = values[columnIndex];
                return value.doubleValue();
            };
        }

        public DecimalIndexColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault) {
            super(columnIndex, source, title, description, visibleByDefault, createValueSupplier(columnIndex));
        }
    }

    /**
     * Decimal column that stores each row's result in a HashMap. Rows therefore need consistent
     * equals and hashCode, and entries stay until invalidate is called.
     */
    public static class DecimalColumnCached<T> extends DecimalColumn<T> implements InvalidateColumn {

        private final @NonNull Map<@NonNull T, @Nullable Double> cachedValue = new HashMap<>();

        public DecimalColumnCached(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable Double> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault, valueSupplier);
        }

        @Override
        public void invalidate() {
            cachedValue.clear();
        }

        @Override
        public @Nullable Double computeValue(@NonNull T data) {
            // containsKey is checked before get so that a stored null, meaning the supplier had no
            // value, is served from the cache instead of calling the supplier again.
            if (cachedValue.containsKey(data)) {
                return cachedValue.get(data);
            }
            Double value = super.computeValue(data);
            // Every distinct row adds an entry; nothing is removed except by invalidate.
            cachedValue.put(data, value);
            return value;
        }
    }

    /**
     * Count-plus-percent column read from slot columnIndex. The percentage is taken against a
     * total that totalSupplier returns each time a row is computed, so a changed total is picked
     * up on the next uncached call.
     */
    public static class NumberAndPercentIndexColumn<T extends IStreamlineNativeRowValues> extends NumberAndPercentColumn<T> {

        private static <T extends IStreamlineNativeRowValues> @NonNull Function<@NonNull T, @Nullable PercentAndValue> createValueSupplier(int columnIndex, @NonNull Supplier<@NonNull Long> totalSupplier) {
            return (@NonNull T data) -> {
                Number[] values = data.getValues();
                if (values == null || columnIndex >= values.length || values[columnIndex] == null) {
                    if (data instanceof CallPathFunction) {
                        // A CallPathFunction without a value counts as zero
                        return new PercentAndValue(0,0);
                    }
                    // Any other row type without a value maps to null, so the tooltips fall back
                    // to the description and the sub-columns report null.
                    return null;
                }
                Number value = values[columnIndex];
                // The count is truncated by longValue while the percent uses the full double: 25
                // against a total of 200 gives the pair (25, 25*100/200 = 12.5). A total of 0 has
                // no guard, so double division gives Infinity, or NaN for a zero count.
                return new PercentAndValue(value.longValue(), value.doubleValue() * 100 / totalSupplier.get());
            };
        }

        public NumberAndPercentIndexColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Supplier<@NonNull Long> totalSupplier) {
            super(columnIndex, source, title, description, visibleByDefault, createValueSupplier(columnIndex, totalSupplier));
        }
    }

    /**
     * Caching form of NumberAndPercentColumn. Tooltips and both sub-columns all go through
     * computeValue, so one stored pair per row serves the combined column and both views.
     */
    public static class NumberAndPercentColumnCached<T> extends NumberAndPercentColumn<T> implements InvalidateColumn  {

        private final @NonNull Map<@NonNull T, @Nullable PercentAndValue> cachedValue = new HashMap<>();

        public NumberAndPercentColumnCached(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable PercentAndValue> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault, valueSupplier);
        }

        @Override
        public void invalidate() {
            cachedValue.clear();
        }

        @Override
        public @Nullable PercentAndValue computeValue(@NonNull T data) {
            // Handles a stored null the same way as the other cached columns.
            if (cachedValue.containsKey(data)) {
                return cachedValue.get(data);
            }
            PercentAndValue value =  super.computeValue(data);
            cachedValue.put(data, value);
            return value;
        }
    }

    /**
     * Long column read from slot columnIndex; longValue truncates any fractional number, so a
     * stored 3.9 becomes 3.
     */
    public static class LongIndexColumn<T extends IStreamlineNativeRowValues> extends LongColumn<T> {

        private static <T extends IStreamlineNativeRowValues> @NonNull Function<@NonNull T, @Nullable Long> createValueSupplier(int columnIndex) {
            return (@NonNull T data) -> {
                Number[] values = data.getValues();
                if (values == null || columnIndex >= values.length || values[columnIndex] == null) {
                    return null;
                }
                Number value = values[columnIndex];
                return value.longValue();
            };
        }

        public LongIndexColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault) {
            super(columnIndex, source, title, description, visibleByDefault, createValueSupplier(columnIndex));
        }
    }

    /**
     * Caches only what goes through computeValue, that is mapToNumber; the tooltip still calls the
     * supplier each time.
     */
    public static class LongColumnCached<T> extends LongColumn<T> implements InvalidateColumn {

        private final @NonNull Map<@NonNull T, @Nullable Long> cachedValue = new HashMap<>();

        public LongColumnCached(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable Long> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault, valueSupplier);
        }

        @Override
        public void invalidate() {
            cachedValue.clear();
        }

        @Override
        public @Nullable Long computeValue(@NonNull T data) {
            if (cachedValue.containsKey(data)) {
                return cachedValue.get(data);
            }
            Long value = super.computeValue(data);
            cachedValue.put(data, value);
            return value;
        }
    }

    /**
     * Caching percent column; here the tooltip also goes through computeValue, so it is served
     * from the cache as well.
     */
    public static class PercentColumnCached<T> extends PercentColumn<T> implements InvalidateColumn  {

        private final @NonNull Map<@NonNull T, @Nullable Double> cachedValue = new HashMap<>();

        public PercentColumnCached(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault, @NonNull Function<@NonNull T, @Nullable Double> valueSupplier) {
            super(columnIndex, source, title, description, visibleByDefault, valueSupplier);
        }

        @Override
        public void invalidate() {
            cachedValue.clear();
        }

        @Override
        public @Nullable Double computeValue(@NonNull T data) {
            if (cachedValue.containsKey(data)) {
                return cachedValue.get(data);
            }
            Double value = super.computeValue(data);
            cachedValue.put(data, value);
            return value;
        }
    }

    /**
     * Percent column read from slot columnIndex, with the same missing-value rules as the other
     * Index columns written as two checks; the stored number is returned unscaled as the
     * percentage.
     */
    public static class PercentIndexColumn<T extends IStreamlineNativeRowValues> extends PercentColumn<T> {

        private static <T extends IStreamlineNativeRowValues> @NonNull Function<@NonNull T, @Nullable Double> createValueSupplier(int columnIndex) {
            return (@NonNull T data) -> {
                Number[] values = data.getValues();
                if (values == null || columnIndex >= values.length) {
                    return null;
                }
                Number value = values[columnIndex];
                if (value == null) {
                    return null;
                }
                return value.doubleValue();
            };
        }

        public PercentIndexColumn(int columnIndex, @NonNull IInstructionCounterSource source, @NonNull String title, @NonNull String description, boolean visibleByDefault) {
            super(columnIndex, source, title, description, visibleByDefault, createValueSupplier(columnIndex));
        }
    }
}
