/*
 * Builds report columns for sample counter data from column descriptors. Each column answers the
 * report for every row: a cell, numeric and text values, a tooltip and a preferred width. The
 * protected factory hands a descriptor to an accessor factory, whose four callbacks (histogram,
 * number, percent-and-number, ratio) each build that descriptor's children first, recursively.
 * Each callback then picks a matching cell supplier, row value mapper, tooltip function and width
 * supplier and passes them to a caller-supplied constructor. bindColumnsAndChildren then links
 * every child to its new parent. Row values are fetched lazily by turning the row's model object
 * into a long uid and asking the accessor for it, and the colour spreads give each histogram bin
 * or ratio item an RGB colour.
 */
package com.belbelio.streamline.editortabs;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.callpath.Utilities;
import com.belbelio.streamline.editortabs.histogram.HistogramCellDataProvider;
import com.belbelio.streamline.editortabs.report.IColumnEnum;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.jni.apcdbgen.proto.HistogramDataPoint;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor.ColourPreference;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.HistogramValue;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.ISampleCounterHistogramValueAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.ISampleCounterNumberValueAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.ISampleCounterPercentAndLongValueAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.ISampleCounterRatioValueAccessor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.report.model.icounters.RatioValue;
import com.belbelio.streamline.widget.outline.ColumnStructureProperties;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.HistogramCell;
import com.belbelio.streamline.widget.outline.ICell;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.RatioCell;
import com.belbelio.utils.ArrayUtils;
import com.belbelio.utils.StreamUtils;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Base column whose behaviour is fixed when it is built: the cell supplier, row value mapper,
 * tooltip function and width supplier each answer one group of interface methods, and the
 * descriptor answers the rest, such as title, sort defaults and description. The X argument of the
 * header-level methods is ignored throughout.
 */
public abstract class AbstractInstructionCounterColumn<T extends IExtractable, X> implements IColumnEnum<T, X> {

    /**
     * Bridges a descriptor to the typed callbacks of an ISampleCounterColumnAccessorFactory; the
     * private factory passes its anonymous callback set with the uid mapper as data and returns
     * whatever apply returns. Because apply is a generic method, Java does not let a lambda
     * implement it, so a method reference or class is needed.
     */
    @FunctionalInterface
    public interface IAccessorFactory {
        <D, R, E extends Throwable> R apply(@NonNull IColumnDescriptor columnDescriptor,
                @NonNull ISampleCounterColumnAccessorFactory<D, R, E> accessorFactory,
                D data) throws E;
    }

    /**
     * Turns a row's model object into the double, long and text forms read by getDataAsDouble,
     * getDataAsLong and getDataAsText; the mappers below return 0, -1.0 or an empty string for a
     * row without a value instead of failing.
     */
    public interface IRowValueMapper<T> {
        double getDouble(@NonNull T data);

        long getLong(@NonNull T data);

        /**
         * Must not return null; an empty string stands for a row with no value.
         */
        @NonNull
        String getText(@NonNull T data);
    }

    /**
     * Creates the concrete column subclass; bindColumnsAndChildren calls it first and only
     * afterwards sets each child's parent, so an implementation cannot rely on the children
     * already pointing at the new column.
     */
    @FunctionalInterface
    public interface IConstructor<T extends IExtractable, X, C extends AbstractInstructionCounterColumn<T, X>> {
        @NonNull
        C create(@NonNull IColumnDescriptor counterColumn,
                boolean hiddenFromUi,
                boolean hiddenFromExport,
                boolean visibleByDefault,
                @NonNull List<@NonNull C> children,
                @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> cellSupplier,
                @NonNull IRowValueMapper<T> rowValueMapper,
                @NonNull Function<@Nullable T, @Nullable String> valueTooltipFunction,
                @NonNull IntSupplier prefWidthSupplier);
    }

    /**
     * Gives one colour per histogram bin as an RGB int from Color.HSBtoRGB, or the user colour,
     * which may be null, for every bin. Higher-is-better runs from red at bin 0 towards green at
     * the top bin, since HSB hue 0 is red and 1/3 is green; lower-is-better is the mirror image.
     */
    @SuppressWarnings({"boxing"})
    public static @Nullable Integer @NonNull [] makeColourSpread(@NonNull ColourPreference colourPreference,
            @Nullable Integer userPreference,
            int numberOfBins) {
        // Zero bins short-circuits to an empty array before any divisor is used.
        if (numberOfBins == 0) {
            return new Integer[0];
        }

        // The lower three quarters of the bins share the first sixth of the hue range; the rest spread more widely
        int biasPointH = (numberOfBins * 3) / 4;
        // For 8 bins biasPointH is 6, divH 36 and divL 12, so bins 0 to 5 get hues 0 to 5/36
        // (about 0.139), bin 6 gets exactly 1/6 and bin 7 gets 1/6 + 1/12 = 0.25. Scaling divH by
        // 4.5 per bin keeps the lower group below 1/6, and divL by 1.5 keeps the upper group below
        // 1/3.
        double divH = (18 * numberOfBins) / 4.0;
        double divL = (6 * numberOfBins) / 4.0;
        double halfWay = 1.0 / 6;

        // h and v feed only the neutral palette: h is the number of hues in a row, at most six,
        // and v the number of rows of six, rounded up.
        double h = Math.min(numberOfBins, 6);
        double row = 6;
        double v = Math.ceil(numberOfBins / row);

        switch (colourPreference) {
            case higher_is_better:
                return ArrayUtils.create(Integer[]::new, numberOfBins, i -> {
                    // Bins below biasPointH use the slow hue slope from 0; the rest start at 1/6
                    // (yellow) and climb the steeper slope towards green.
                    float hue = (float) (i < biasPointH ? (i / divH) : (halfWay + ((i - biasPointH) / divL)));
                    return Color.HSBtoRGB(hue, 1, 1);
                });

            case lower_is_better:
                return ArrayUtils.create(Integer[]::new, numberOfBins, i -> {
                    // Reversing the index gives the top bin hue 0 (red) and bin 0 the highest hue.
                    i = numberOfBins - i - 1;
                    float hue = (float) (i < biasPointH ? (i / divH) : (halfWay + ((i - biasPointH) / divL)));
                    return Color.HSBtoRGB(hue, 1, 1);
                });

            case neutral:
                // Cycle through six hues, darkening each further row of six
                return ArrayUtils.create(Integer[]::new, numberOfBins, i -> {
                    // For 8 bins h is 6 and v is 2: bin 0 gets hue 1.1 at brightness 1 and bin 6
                    // gets hue 0.1 at brightness 0.5. HSBtoRGB uses only the fractional part of
                    // the hue, so both share a hue and the second row is darker. With fewer than
                    // six bins h shrinks, so 3 bins get hues 1.1, about 0.77 and about 0.43,
                    // spread over the whole wheel.
                    int l = i / 6;
                    float val = (float) (1.0 - (l / v));
                    float hue = (float) (1.0 - (i / h)) + 0.1f;
                    return Color.HSBtoRGB(hue, 1, val);
                });

            case user_defined:
                // Every bin gets the same user colour, null included.
                return ArrayUtils.create(Integer[]::new, numberOfBins, i -> userPreference);
            default:
                // A preference constant not handled above fails with an AssertionError rather than
                // yielding colours.
                throw new AssertionError(colourPreference);
        }
    }

    /**
     * Same palettes as the bin version but one colour per ratio item and without the three-quarter
     * bias: higher_is_better spreads hues evenly from 0 (red) to exactly 1/3 (green) at the last
     * item, so 4 items get div 9 and hues 0, 1/9, 2/9 and 1/3.
     */
    @SuppressWarnings({"boxing"})
    public static @Nullable Integer @NonNull [] makeColourSpread(@NonNull ColourPreference colourPreference,
            IColumnDescriptor.IRatioColumnDescriptor.@NonNull RatioItem @NonNull [] ratioItems) {
        // Clamping to at least 1 stops a single item from computing 0/0; it gets div 3 and hue 0.
        double div = 3 * Math.max(ratioItems.length - 1, 1);

        double h = Math.min(ratioItems.length, 6);
        double row = 6;
        double v = Math.ceil(ratioItems.length / row);

        switch (colourPreference) {
            case higher_is_better:
                return ArrayUtils.create(Integer[]::new, ratioItems.length, i -> {
                    float hue = (float) (i / div);
                    return Color.HSBtoRGB(hue, 1, 1);
                });

            case lower_is_better:
                return ArrayUtils.create(Integer[]::new, ratioItems.length, i -> {
                    // The last item gets hue 0 (red) and the first gets 1/3 (green).
                    float hue = (float) ((ratioItems.length - i - 1) / div);
                    return Color.HSBtoRGB(hue, 1, 1);
                });

            case neutral:
                // Same six-hue cycle and row darkening as the bin palette, with h and v taken from
                // the item count.
                return ArrayUtils.create(Integer[]::new, ratioItems.length, i -> {
                    int l = i / 6;
                    float val = (float) (1.0 - (l / v));
                    float hue = (float) (1.0 - (i / h)) + 0.1f;
                    return Color.HSBtoRGB(hue, 1, val);
                });

            case user_defined:
                // Each item supplies its own user colour from its descriptor.
                return ArrayUtils.create(Integer[]::new, ratioItems.length, i -> ratioItems[i].userDefinedRGB());

            default:
                throw new AssertionError(colourPreference);
        }
    }

    /**
     * Builds the column through the constructor and then points each child in the list at it, so
     * the tree is fully linked when the column is returned.
     */
    protected static <T extends IExtractable, X, C extends AbstractInstructionCounterColumn<T, X>> @NonNull C bindColumnsAndChildren(
            @NonNull IConstructor<T, X, C> constructor,
            @NonNull IColumnDescriptor counterColumn,
            boolean hiddenFromUi,
            boolean hiddenFromExport,
            boolean visibleByDefault,
            @NonNull List<@NonNull C> children,
            @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> cellSupplier,
            @NonNull IRowValueMapper<T> rowValueMapper,
            @NonNull Function<@Nullable T, @Nullable String> valueTooltipFunction,
            @NonNull IntSupplier prefWidthSupplier) {
        C result = constructor.create(counterColumn,
                hiddenFromUi,
                hiddenFromExport,
                visibleByDefault,
                children,
                cellSupplier,
                rowValueMapper,
                valueTooltipFunction,
                prefWidthSupplier);
        // Children are built before their parent in the recursive factory, so their parent link
        // can only be set here, once the parent exists.
        for (C c : children) {
            c.setParent(result);
        }
        return result;
    }

    /**
     * Entry for a top-level descriptor: not below a ratio or histogram, no hiding requested, and
     * allowed to be visible by default, so the descriptor's own flags decide.
     */
    protected static <T extends IExtractable, X, C extends AbstractInstructionCounterColumn<T, X>> @NonNull C factory(
            @NonNull IConstructor<T, X, C> constructor,
            @NonNull IAccessorFactory accessorFactory,
            @NonNull IColumnDescriptor columnDescriptor,
            @NonNull ToLongFunction<@NonNull T> uidMapper) {
        return factory(constructor, accessorFactory, columnDescriptor, uidMapper, false, false, true);
    }

    /**
     * Each get builds a fresh HistogramCell over a new data provider; the data points array and
     * mapper are captured once and shared by all of them.
     */
    protected static <T extends IExtractable> @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> histogramCellSupplier(
            @NonNull HistogramDataPoint @NonNull [] datapoints,
            boolean scaleRelativeToLimit,
            @NonNull ColourPreference colourPreference,
            @Nullable Integer colour,
            int typicalBinCount,
            @NonNull String units,
            @NonNull Function<@NonNull T, @Nullable HistogramValue> mapper) {
        return () -> new HistogramCell<>(
                new HistogramCellDataProvider<>(datapoints,
                        scaleRelativeToLimit,
                        colourPreference,
                        colour,
                        typicalBinCount,
                        units,
                        mapper));
    }

    /**
     * Pairs each raw value with its item name and the colour at the same index, so values {5, 3}
     * with items a and b give RatioValue(a, 5, colour 0) and RatioValue(b, 3, colour 1). A null
     * values array means the row has no ratio data and yields null. The three arrays must be the
     * same length; the asserts check this only when assertions are enabled.
     */
    protected static @NonNull RatioValue @Nullable [] mapRatioValues(long @Nullable [] values,
            IColumnDescriptor.IRatioColumnDescriptor.@NonNull RatioItem @NonNull [] ratioItems,
            @Nullable Integer @NonNull [] colourSpread) {
        if (values == null) {
            return null;
        }
        assert values.length == ratioItems.length;
        assert values.length == colourSpread.length;
        return ArrayUtils.createNonNull(RatioValue[]::new, ratioItems.length,
                i -> new RatioValue(ratioItems[i].name(), values[i], colourSpread[i]));
    }

    /**
     * Each get builds a number cell that reads the mpki value straight from the row's model
     * object, with the column's colour preference and user colour. Its constructor flags match the
     * percent-and-value cell, while percentCellSupplierFromPercent sets the third flag to true.
     */
    protected static <T extends IExtractable, V extends Number> @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> mpkiCellSupplier(
            @NonNull ColourPreference colourPreference,
            @Nullable Integer userRGB,
            @NonNull Function<@NonNull T, @Nullable V> mapper) {
        return () -> new NumberCell<>(50, false, false, colourPreference, userRGB) {
            @Override
            protected @Nullable V getValue(@NonNull ReportRow<T> row) {
                @NonNull
                T data = row.getModelObject();
                return mapper.apply(data);
            }
        };
    }

    /**
     * Plain number cells are right-aligned and sort as integers, with no colour preference.
     */
    protected static <T extends IExtractable> @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> numberCellSupplier(
            @NonNull Function<@NonNull T, @Nullable Number> mapper) {
        return () -> new NumberCell<T>(SWT.RIGHT, IColumnCompareType.INTEGER()) {
            @Override
            protected @Nullable Number getValue(ReportRow<T> row) {
                @NonNull
                T data = row.getModelObject();
                return mapper.apply(data);
            }
        };
    }

    /**
     * Differs from the mpki cell only in the third constructor flag.
     */
    protected static <T extends IExtractable, V extends Number> @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> percentCellSupplierFromPercent(
            @NonNull ColourPreference colourPreference,
            @Nullable Integer userRGB,
            @NonNull Function<@NonNull T, @Nullable V> mapper) {
        return () -> new NumberCell<>(50, false, true, colourPreference, userRGB) {
            @Override
            protected @Nullable V getValue(@NonNull ReportRow<T> row) {
                @NonNull
                T data = row.getModelObject();
                return mapper.apply(data);
            }
        };
    }

    /**
     * The cell's value is the whole PercentAndLong pair, not either half.
     */
    protected static <T extends IExtractable> @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> percentCellSupplierFromPercentAndValue(
            @NonNull ColourPreference colourPreference,
            @Nullable Integer userRGB,
            @NonNull Function<@NonNull T, @Nullable PercentAndLong> mapper) {
        return () -> new NumberCell<>(50, false, false, colourPreference, userRGB) {
            @Override
            protected @Nullable PercentAndLong getValue(@NonNull ReportRow<T> row) {
                @NonNull
                T data = row.getModelObject();
                return mapper.apply(data);
            }
        };
    }

    /**
     * The cell hands over an untyped row, so it is cast back to ReportRow<T>; the mapper returns
     * null for rows without ratio data.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends IExtractable> @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> ratioCellSupplier(
            @NonNull Function<@NonNull T, @NonNull RatioValue @Nullable []> mapper) {
        return () -> new RatioCell<>(row -> {
            @NonNull
            T value = ((ReportRow<T>) row).getModelObject();
            return mapper.apply(value);
        });
    }

    /**
     * A histogram has no single numeric value, so both numeric forms are always 0 and only the
     * text carries data: the bin values as unsigned decimals joined by colons, so {3, 0, 7} gives
     * 3:0:7 and a stored -1 prints as 18446744073709551615. A missing histogram gives an empty
     * string.
     */
    protected static <T> @NonNull IRowValueMapper<T> rowMapperFromHistogram(@NonNull HistogramDataPoint @NonNull [] datapoints,
            @NonNull Function<@NonNull T, @Nullable HistogramValue> mapper) {
        return new IRowValueMapper<>() {

            @Override
            public double getDouble(@NonNull T data) {
                return 0;
            }

            @Override
            public long getLong(@NonNull T data) {
                return 0;
            }

            @Override
            public @NonNull String getText(@NonNull T data) {
                HistogramValue valueSet = mapper.apply(data);
                if (valueSet == null) {
                    return "";
                } else {
                    return Arrays.stream(valueSet.values())
                            .mapToObj(Long::toUnsignedString)
                            .collect(Collectors.joining(":"));
                }
            }
        };

    }

    /**
     * A missing value reads as -1.0 in double form but 0 in long form, and as an empty string in
     * text. The long form truncates, so 2.7 gives 2, while the text formats the double through
     * NumberUtils.prettyFormat.
     */
    protected static <T, V extends Number> @NonNull IRowValueMapper<T> rowMapperFromMpki(@NonNull Function<@NonNull T, @Nullable V> mapper) {
        return new IRowValueMapper<>() {

            @Override
            public double getDouble(@NonNull T data) {
                @Nullable
                V mpki = mapper.apply(data);
                return mpki != null ? mpki.doubleValue() : -1.0;
            }

            @Override
            public long getLong(@NonNull T data) {
                @Nullable
                V mpki = mapper.apply(data);
                return mpki != null ? mpki.longValue() : 0;
            }

            @Override
            public @NonNull String getText(@NonNull T data) {
                @Nullable
                V mpki = mapper.apply(data);
                return mpki != null ? NumberUtils.prettyFormat(mpki.doubleValue()) : "";
            }
        };
    }

    /**
     * A missing number reads as 0 in both numeric forms, the same as a real zero; only the empty
     * text tells them apart.
     */
    protected static <T> @NonNull IRowValueMapper<T> rowMapperFromNumber(@NonNull Function<@NonNull T, @Nullable Number> mapper) {
        return new IRowValueMapper<>() {
            @Override
            public double getDouble(@NonNull T data) {
                @Nullable
                Number number = mapper.apply(data);
                return number != null ? number.doubleValue() : 0.0;
            }

            @Override
            public long getLong(@NonNull T data) {
                @Nullable
                Number number = mapper.apply(data);
                return number != null ? number.longValue() : 0;
            }

            @Override
            public @NonNull String getText(@NonNull T data) {
                @Nullable
                Number number = mapper.apply(data);
                // Float and Double keep their fraction in the text; any other Number type goes
                // through longValue, so 2.5f is formatted as prettyFormat(2.5) and Integer 42 as
                // prettyFormat(42L).
                if (number == null) {
                    return "";
                } else if (number instanceof Float || number instanceof Double) {
                    return NumberUtils.prettyFormat(number.doubleValue());
                } else {
                    return NumberUtils.prettyFormat(number.longValue());
                }
            }
        };
    }

    /**
     * A missing percent reads as -1.0 in double form and 0 in long form, as for mpki; the text
     * comes from NumberUtils.formatPercentage with its second argument false.
     */
    protected static <T, V extends Number> @NonNull IRowValueMapper<T> rowMapperFromPercent(@NonNull Function<@NonNull T, @Nullable V> mapper) {
        return new IRowValueMapper<>() {

            @Override
            public double getDouble(@NonNull T data) {
                @Nullable
                V percent = mapper.apply(data);
                return percent != null ? percent.doubleValue() : -1.0;
            }

            @Override
            public long getLong(@NonNull T data) {
                @Nullable
                V percent = mapper.apply(data);
                return percent != null ? percent.longValue() : 0;
            }

            @Override
            public @NonNull String getText(@NonNull T data) {
                @Nullable
                V percent = mapper.apply(data);
                return percent != null ? NumberUtils.formatPercentage(percent.doubleValue(), false) : "";
            }
        };
    }

    /**
     * The two numeric forms read different halves of the pair: a row with value 120 at 12.5
     * percent gives 12.5 as a double and 120 as a long. Missing data gives -1.0, 0 and an empty
     * string.
     */
    protected static <T> @NonNull IRowValueMapper<T> rowMapperFromPercentAndValue(@NonNull Function<@NonNull T, @Nullable PercentAndLong> mapper) {
        return new IRowValueMapper<>() {

            @Override
            public double getDouble(@NonNull T data) {
                @Nullable
                PercentAndLong percentAndValue = mapper.apply(data);
                return percentAndValue != null ? percentAndValue.percent() : -1.0;
            }

            @Override
            public long getLong(@NonNull T data) {
                @Nullable
                PercentAndLong percentAndValue = mapper.apply(data);
                return percentAndValue != null ? percentAndValue.value() : 0;
            }

            @Override
            public @NonNull String getText(@NonNull T data) {
                @Nullable
                PercentAndLong percentAndValue = mapper.apply(data);
                // Text is the value, a tab, then the percent, so the row above reads 120, a tab,
                // 12.5.
                return percentAndValue != null ? String.format("%s\t%s", percentAndValue.value(), percentAndValue.percent()) : "";
            }
        };
    }

    /**
     * Both numeric forms are the sum of all item values, so items 3, 4 and 5 give 12 and 12.0. The
     * sum is signed, while the text prints each value unsigned. A null array is passed to
     * StreamUtils.emptyIfNullOfArray instead of being checked here.
     */
    protected static <T> @NonNull IRowValueMapper<T> rowMapperFromRatio(@NonNull Function<@NonNull T, @NonNull RatioValue @Nullable []> mapper) {
        return new IRowValueMapper<>() {

            @Override
            public double getDouble(@NonNull T data) {
                // The double form is only the long sum widened.
                return getLong(data);
            }

            @Override
            public long getLong(@NonNull T data) {
                @NonNull
                RatioValue @Nullable [] ratioValues = mapper.apply(data);
                return StreamUtils.emptyIfNullOfArray(ratioValues).mapToLong(v -> v.value).sum();
            }

            @Override
            public @NonNull String getText(@NonNull T data) {
                @NonNull
                RatioValue @Nullable [] ratioValues = mapper.apply(data);
                // Items 3, 4 and 5 give the text 3:4:5.
                return StreamUtils.emptyIfNullOfArray(ratioValues)
                        .map(x -> Long.toUnsignedString(x.value))
                        .collect(Collectors.joining(":"));
            }
        };
    }

    /**
     * Builds one column and, recursively, its children. childOfRatio marks descriptors below a
     * histogram or ratio column, hideFromUi carries an ancestor's request to hide number columns,
     * and visibleByDefault is the cap on default visibility inherited from ancestors. Only mpki,
     * number and percent columns can end up hidden from the UI, because the histogram,
     * percent-and-number and ratio callbacks always pass false.
     */
    private static <T extends IExtractable, X, C extends AbstractInstructionCounterColumn<T, X>> @NonNull C factory(
            @NonNull IConstructor<T, X, C> constructor,
            @NonNull IAccessorFactory accessorFactory,
            @NonNull IColumnDescriptor columnDescriptor,
            @NonNull ToLongFunction<@NonNull T> uidMapper,
            boolean childOfRatio,
            boolean hideFromUi,
            boolean visibleByDefault) {
        // The callbacks ignore their data argument and use the captured uidMapper instead.
        return accessorFactory.apply(columnDescriptor,
                new ISampleCounterColumnAccessorFactory<@NonNull ToLongFunction<@NonNull T>, @NonNull C, RuntimeException>() {

            @Override
            public @NonNull C histogram(@NonNull ToLongFunction<@NonNull T> data,
                    @NonNull ISampleCounterHistogramValueAccessor accessor)
                    throws RuntimeException {
                // Children of a histogram are marked childOfRatio and may be visible by default
                // only when this descriptor is not; a default-visible histogram makes every child
                // hidden by default.
                @NonNull
                List<@NonNull C> children = streamOfChildren(columnDescriptor).map(c -> factory(constructor,
                        accessorFactory,
                        c,
                        uidMapper,
                        true,
                        hideFromUi,
                        visibleByDefault && !columnDescriptor.isVisibleByDefault()))
                        .collect(Collectors.toUnmodifiableList());

                // The column's own export, visibility, colour, units and title come from the
                // accessor's descriptor, while the child list and the child visibility cap above
                // come from columnDescriptor.
                IColumnDescriptor.IHistogramColumnDescriptor histoDescriptor = accessor.getColumnDescriptor();
                IColumnDescriptor descriptor = histoDescriptor.getDescriptor();
                @NonNull
                HistogramDataPoint @NonNull [] dataPoints = histoDescriptor.getDatapoints();
                boolean shouldScaleRelativeToLimit = histoDescriptor.shouldScaleRelativeToLimit();
                // Looked up per call by the row's uid; nothing is cached between rows or calls.
                @NonNull
                Function<@NonNull T, @Nullable HistogramValue> mapper = t -> accessor.getValueFor(uidMapper.applyAsLong(t));

                // Histogram columns are never hidden from the UI; they are left out of export when
                // the descriptor is not exportable.
                return bindColumnsAndChildren(constructor,
                        descriptor,
                        false,
                        !descriptor.isExportable(),
                        visibleByDefault && descriptor.isVisibleByDefault(),
                        children,
                        histogramCellSupplier(dataPoints,
                                shouldScaleRelativeToLimit,
                                descriptor.getColourPreference(),
                                histoDescriptor.getUserDefinedRGB(),
                                histoDescriptor.getTypicalBinCount(),
                                descriptor.getUnits(),
                                mapper),
                        rowMapperFromHistogram(dataPoints, mapper),
                        valueTooltipHistogram(descriptor, mapper),
                        () -> Utilities.getHistogramPreferredWidth(dataPoints));
            }

            @Override
            public @NonNull C number(@NonNull ToLongFunction<@NonNull T> data, @NonNull ISampleCounterNumberValueAccessor accessor)
                    throws RuntimeException {
                // Children inherit childOfRatio and hideFromUi unchanged, so a ratio or histogram
                // ancestor still counts below a number column.
                @NonNull
                List<@NonNull C> children = streamOfChildren(columnDescriptor).map(c -> factory(constructor,
                        accessorFactory,
                        c,
                        uidMapper,
                        childOfRatio,
                        hideFromUi,
                        visibleByDefault && !columnDescriptor.isVisibleByDefault()))
                        .collect(Collectors.toUnmodifiableList());
                IColumnDescriptor descriptor = accessor.getColumnDescriptor().getDescriptor();
                // One number accessor serves three display formats; any other format throws an
                // AssertionError.
                switch (accessor.getColumnDescriptor().getFormat()) {
                    case mpki: {
                        @NonNull
                        Function<@NonNull T, @Nullable Number> mapper = t -> accessor.getValueFor(uidMapper.applyAsLong(t));

                        // Hidden from the UI only when below a ratio or histogram and an ancestor
                        // asked for hiding. Since the public entry starts hideFromUi at false,
                        // only a percent-and-number ancestor below a ratio or histogram can turn
                        // it on.
                        return bindColumnsAndChildren(constructor,
                                descriptor,
                                childOfRatio && hideFromUi,
                                !descriptor.isExportable(),
                                visibleByDefault && descriptor.isVisibleByDefault(),
                                children,
                                mpkiCellSupplier(descriptor.getColourPreference(), accessor.getColumnDescriptor().getUserDefinedRGB(), mapper),
                                rowMapperFromMpki(mapper),
                                valueTooltipMpki(descriptor, mapper),
                                () -> Utilities.getPercentPreferredWidth());
                    }
                    case number: {
                        @NonNull
                        Function<@NonNull T, @Nullable Number> mapper = t -> accessor.getValueFor(uidMapper.applyAsLong(t));
                        // The width is worked out from accessor.getMaxValue() each time
                        // getPreferredWidth is called, not once here.
                        return bindColumnsAndChildren(constructor,
                                descriptor,
                                childOfRatio && hideFromUi,
                                !descriptor.isExportable(),
                                visibleByDefault && descriptor.isVisibleByDefault(),
                                children,
                                numberCellSupplier(mapper),
                                rowMapperFromNumber(mapper),
                                valueTooltipNumber(descriptor, mapper),
                                () -> Utilities.getValuePreferredWidth(accessor.getMaxValue()));
                    }
                    // Same shape as mpki, with the percent cell, row mapper and tooltip.
                    case percent: {
                        @NonNull
                        Function<@NonNull T, @Nullable Number> mapper = t -> accessor.getValueFor(uidMapper.applyAsLong(t));
                        return bindColumnsAndChildren(constructor,
                                descriptor,
                                childOfRatio && hideFromUi,
                                !descriptor.isExportable(),
                                visibleByDefault && descriptor.isVisibleByDefault(),
                                children,
                                percentCellSupplierFromPercent(descriptor.getColourPreference(), accessor.getColumnDescriptor().getUserDefinedRGB(), mapper),
                                rowMapperFromPercent(mapper),
                                valueTooltipPercent(descriptor, mapper),
                                () -> Utilities.getPercentPreferredWidth());
                    }
                    default:
                        throw new AssertionError(accessor.getColumnDescriptor().getFormat());
                }
            }

            @Override
            public @NonNull C percentAndNumber(@NonNull ToLongFunction<@NonNull T> data,
                    @NonNull ISampleCounterPercentAndLongValueAccessor accessor)
                    throws RuntimeException {
                // Children get hideFromUi equal to childOfRatio, so number children of a
                // percent-and-number column below a ratio or histogram are hidden from the UI;
                // this column's own hideFromUi is not passed on.
                @NonNull
                List<@NonNull C> children = streamOfChildren(columnDescriptor).map(c -> factory(constructor,
                        accessorFactory,
                        c,
                        uidMapper,
                        childOfRatio,
                        childOfRatio,
                        visibleByDefault && !columnDescriptor.isVisibleByDefault()))
                        .collect(Collectors.toUnmodifiableList());
                IColumnDescriptor descriptor = accessor.getColumnDescriptor().getDescriptor();
                @NonNull
                Function<@NonNull T, @Nullable PercentAndLong> mapper = t -> accessor.getValueFor(uidMapper.applyAsLong(t));
                return bindColumnsAndChildren(constructor,
                        descriptor,
                        false,
                        !descriptor.isExportable(),
                        visibleByDefault && descriptor.isVisibleByDefault(),
                        children,
                        percentCellSupplierFromPercentAndValue(descriptor.getColourPreference(), accessor.getColumnDescriptor().getUserDefinedRGB(), mapper),
                        rowMapperFromPercentAndValue(mapper),
                        valueTooltipPercentAndNumber(descriptor, mapper),
                        () -> Utilities.getValueAndPercentagePreferredWidth(accessor.getMaxValue()));
            }

            @Override
            public @NonNull C ratio(@NonNull ToLongFunction<@NonNull T> data,
                    @NonNull ISampleCounterRatioValueAccessor accessor)
                    throws RuntimeException {
                // Every child of a ratio is marked childOfRatio.
                @NonNull
                List<@NonNull C> children = streamOfChildren(columnDescriptor).map(c -> factory(constructor,
                        accessorFactory,
                        c,
                        uidMapper,
                        true,
                        hideFromUi,
                        visibleByDefault && !columnDescriptor.isVisibleByDefault()))
                        .collect(Collectors.toUnmodifiableList());
                IColumnDescriptor.IRatioColumnDescriptor ratioDescriptor = accessor.getColumnDescriptor();
                IColumnDescriptor descriptor = ratioDescriptor.getDescriptor();

                IColumnDescriptor.IRatioColumnDescriptor.@NonNull RatioItem @NonNull [] ratioItems = ratioDescriptor.getItems();
                // Built once per column and shared by all rows, so item i always gets the same
                // colour.
                @Nullable
                Integer @NonNull [] colourSpread = AbstractInstructionCounterColumn.makeColourSpread(descriptor.getColourPreference(),
                        ratioItems);
                // Each call builds a new RatioValue array; the cell, row mapper and tooltip each
                // call it separately.
                @NonNull
                Function<@NonNull T, @NonNull RatioValue @Nullable []> mapper = t -> mapRatioValues(accessor.getValuesFor(uidMapper.applyAsLong(t)),
                        ratioItems,
                        colourSpread);
                // The width depends only on the number of ratio items.
                return bindColumnsAndChildren(constructor,
                        descriptor,
                        false,
                        !descriptor.isExportable(),
                        visibleByDefault && descriptor.isVisibleByDefault(),
                        children,
                        ratioCellSupplier(mapper),
                        rowMapperFromRatio(mapper),
                        valueTooltipRatio(descriptor, mapper),
                        () -> Utilities.getRatioPreferredWidth(ratioItems.length));
            }

        }, uidMapper);
    }

    /**
     * A null children array counts as no children, which ends the recursion in factory.
     */
    private static final @NonNull Stream<@NonNull IColumnDescriptor> streamOfChildren(@NonNull IColumnDescriptor columnDescriptor) {
        IColumnDescriptor[] children = columnDescriptor.getChildren();
        if (children == null) {
            return Stream.empty();
        } else {
            return Arrays.stream(children);
        }
    }

    /**
     * Histogram rows get no value tooltip: the function returns null for every row.
     */
    private static <T extends IExtractable> @NonNull Function<@Nullable T, @Nullable String> valueTooltipHistogram(@NonNull IColumnDescriptor descriptor,
            @NonNull Function<@NonNull T, @Nullable HistogramValue> mapper) {

        return v -> {
            return null;
        };
    }

    /**
     * Units are trimmed once when the column is built. A null row or value gives no tooltip. Blank
     * units, or misses or mpki in any case, read as misses, so 3.5 becomes 3.5 misses per 1000
     * instructions, while units hits give 3.5 hits per 1000 instructions.
     */
    private static <T extends IExtractable, V extends Number> @NonNull Function<@Nullable T, @Nullable String> valueTooltipMpki(@NonNull IColumnDescriptor descriptor,
            @NonNull Function<@NonNull T, @Nullable V> mapper) {
        final String units = descriptor.getUnits().trim();
        return v -> {
            if (v == null) {
                return null;
            }
            @Nullable
            V m = mapper.apply(v);
            if (m == null) {
                return null;
            }
            if (units.isBlank() || units.equalsIgnoreCase("misses") || units.equalsIgnoreCase("mpki")) {
                return String.format("%s misses per 1000 instructions", m);
            } else {
                return String.format("%s %s per 1000 instructions", m, units);
            }
        };
    }

    /**
     * Uses the number's own toString rather than prettyFormat: 1234 with units bytes gives 1234
     * bytes, and with blank units just 1234.
     */
    private static <T extends IExtractable, V extends Number> @NonNull Function<@Nullable T, @Nullable String> valueTooltipNumber(@NonNull IColumnDescriptor descriptor,
            @NonNull Function<@NonNull T, @Nullable V> mapper) {
        final String units = descriptor.getUnits().trim();
        return v -> {
            if (v == null) {
                return null;
            }
            @Nullable
            V m = mapper.apply(v);
            if (m == null) {
                return null;
            }
            if (units.isBlank()) {
                return m.toString();
            }

            return String.format("%s %s", m, units);
        };
    }

    /**
     * The doubled percent sign prints one literal percent sign: 12.5 gives 12.5%, followed by a
     * space and the units unless they are blank or percent.
     */
    private static <T extends IExtractable, V extends Number> @NonNull Function<@Nullable T, @Nullable String> valueTooltipPercent(@NonNull IColumnDescriptor descriptor,
            @NonNull Function<@NonNull T, @Nullable V> mapper) {
        final String units = descriptor.getUnits().trim();
        return v -> {
            if (v == null) {
                return null;
            }
            @Nullable
            V m = mapper.apply(v);
            if (m == null) {
                return null;
            }
            if (units.isBlank() || units.equalsIgnoreCase("percent")) {
                return String.format("%s%%", m);
            }
            return String.format("%s%% %s", m, units);
        };
    }

    /**
     * Value 120 at 12.5 percent gives 120 (12.5%), or 120 cycles (12.5%) when the units are
     * cycles.
     */
    private static <T extends IExtractable> @NonNull Function<@Nullable T, @Nullable String> valueTooltipPercentAndNumber(@NonNull IColumnDescriptor descriptor,
            @NonNull Function<@NonNull T, @Nullable PercentAndLong> mapper) {
        final String units = descriptor.getUnits().trim();
        return v -> {
            if (v == null) {
                return null;
            }
            PercentAndLong m = mapper.apply(v);
            if (m == null) {
                return null;
            }
            if (units.isBlank() || units.equalsIgnoreCase("percent")) {
                return String.format("%s (%s%%)", m.value(), m.percent());
            }
            return String.format("%s %s (%s%%)", m.value(), units, m.percent());
        };
    }

    /**
     * Joins the values unsigned with colons like the row text, so 3, 4 and 5 with units ops give
     * 3:4:5 ops.
     */
    private static <T extends IExtractable> @NonNull Function<@Nullable T, @Nullable String> valueTooltipRatio(@NonNull IColumnDescriptor descriptor,
            @NonNull Function<@NonNull T, @NonNull RatioValue @Nullable []> mapper) {
        final String units = descriptor.getUnits().trim();
        return v -> {
            if (v == null) {
                return null;
            }
            @NonNull
            RatioValue @Nullable [] ratioValue = mapper.apply(v);
            if (ratioValue == null) {
                return null;
            }
            @NonNull
            String valuesText = Arrays.stream(ratioValue)
                    .map(x -> Long.toUnsignedString(x.value))
                    .collect(Collectors.joining(":"));
            if (units.isBlank()) {
                return valuesText;
            }
            return String.format("%s %s", valuesText, units);
        };
    }

    /**
     * Supplies the header, description, sort defaults and structure properties; subclasses can
     * read it directly.
     */
    protected final @NonNull IColumnDescriptor counterColumn;
    /**
     * Called on every getCell, so each call gets a new cell.
     */
    private final @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> cellSupplier;

    /**
     * True when the descriptor is not exportable, as set by factory.
     */
    private final boolean hiddenFromExport;

    /**
     * Can only be true for mpki, number and percent columns built by factory.
     */
    private final boolean hiddenFromUi;

    /**
     * The only mutable field: null until setParent runs, and it stays null for top-level columns.
     */
    private @Nullable AbstractInstructionCounterColumn<T, X> parent;

    /**
     * Evaluated on each getPreferredWidth call, not at construction.
     */
    private final @NonNull IntSupplier prefWidthSupplier;

    private final @NonNull IRowValueMapper<T> rowValueMapper;

    private final @NonNull Function<@Nullable T, @Nullable String> valueTooltipFunction;

    /**
     * Already combines the ancestor cap with the descriptor's own flag, so isVisibleByDefault
     * returns it as is.
     */
    private final boolean visibleByDefault;
    /**
     * Built once from the descriptor's cluster name, hierarchy group, filter group and
     * internal-debug flag.
     */
    private final @NonNull ColumnStructureProperties columnStructureProperties;

    /**
     * Only stores the strategies without calling them; nothing is looked up until a row is drawn,
     * sorted or exported. The children are not passed in here; bindColumnsAndChildren links them
     * after construction.
     */
    protected AbstractInstructionCounterColumn(@NonNull IColumnDescriptor counterColumn,
            boolean hiddenFromUi,
            boolean hiddenFromExport,
            boolean visibleByDefault,
            @NonNull Supplier<@NonNull ICell<EnumColumn<T>>> cellSupplier,
            @NonNull IRowValueMapper<T> rowValueMapper,
            @NonNull Function<@Nullable T, @Nullable String> valueTooltipFunction,
            @NonNull IntSupplier prefWidthSupplier) {
        super();
        this.counterColumn = counterColumn;
        this.hiddenFromUi = hiddenFromUi;
        this.hiddenFromExport = hiddenFromExport;
        this.visibleByDefault = visibleByDefault;
        this.cellSupplier = cellSupplier;
        this.rowValueMapper = rowValueMapper;
        this.valueTooltipFunction = valueTooltipFunction;
        this.prefWidthSupplier = prefWidthSupplier;
        this.columnStructureProperties = new ColumnStructureProperties(counterColumn.getClusterName(),
                counterColumn.getHierarchyGroupLabel(),
                counterColumn.getFilterGroupLabel(),
                counterColumn.isInternalDebug());
    }

    /**
     * Ignores data and builds a new cell from the supplier each time.
     */
    @Override
    public @NonNull ICell<EnumColumn<T>> getCell(X data) {
        return cellSupplier.get();
    }

    /**
     * All three data getters pass the row's model object to the row value mapper that factory
     * picked for this column kind.
     */
    @Override
    public double getDataAsDouble(ReportRow<T> row) {
        return rowValueMapper.getDouble(row.getModelObject());
    }

    @Override
    public long getDataAsLong(ReportRow<T> row) {
        return rowValueMapper.getLong(row.getModelObject());
    }

    @Override
    public @NonNull String getDataAsText(ReportRow<T> row) {
        return rowValueMapper.getText(row.getModelObject());
    }

    @Override
    public @NonNull String getHeader(X data) {
        return counterColumn.getTitle();
    }

    /**
     * Final so subclasses cannot swap the link set by bindColumnsAndChildren; null for a top-level
     * column.
     */
    @Override
    public final @Nullable AbstractInstructionCounterColumn<T, X> getHeirarchicalParentColumn() {
        return parent;
    }

    @Override
    public @Nullable Image getImage(ReportRow<T> row) {
        return null;
    }

    /**
     * Sort order comes straight from the descriptor's default sort index.
     */
    @Override
    public int getInitialSortSequence() {
        return counterColumn.getDefaultSortIndex();
    }

    @Override
    public @Nullable ColumnStructureProperties getColumnStructureProperties() {
        return columnStructureProperties;
    }

    /**
     * Per-row tooltip from the value tooltip function; null when the row has no value or the
     * column is a histogram.
     */
    @Override
    public final @Nullable String getToolTip(ReportRow<T> row) {
        return valueTooltipFunction.apply(row.getModelObject());
    }

    /**
     * The header tooltip is the descriptor's description and does not depend on any row.
     */
    @Override
    public final @NonNull String getToolTip(X data) {
        return counterColumn.getDescription();
    }

    @Override
    public boolean isComponentOfParent() {
        return counterColumn.isComponentOfParent();
    }

    @Override
    public boolean isHiddenFromExport() {
        return hiddenFromExport;
    }

    @Override
    public boolean isHiddenFromUi() {
        return hiddenFromUi;
    }

    @Override
    public boolean isInitialSortAscending() {
        return counterColumn.getDefaultSortAscending();
    }

    /**
     * Counter columns are never the primary column.
     */
    @Override
    public boolean isPrimary() {
        return false;
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    /**
     * Re-evaluates the width supplier on each call, so number widths follow whatever getMaxValue
     * returns at that moment.
     */
    protected int getPreferredWidth() {
        return prefWidthSupplier.getAsInt();
    }

    /**
     * Final and protected so only this class hierarchy links columns; bindColumnsAndChildren calls
     * it for each child after the parent is constructed.
     */
    protected final void setParent(@NonNull AbstractInstructionCounterColumn<T, X> parent) {
        this.parent = parent;
    }
}
