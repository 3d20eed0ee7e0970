/*
 * Builds the cell renderer that the source panel uses to draw one instruction-counter column.
 * create hands the column a single shared visitor, and the column calls back the visit method for
 * its display type. That method captures the column in a lambda that draws one entry's cell when
 * called with a graphics context, font, margin and bounds. Every lambda draws only when the column
 * maps the entry to a non-null value and always sets the given font on the gc before returning,
 * whether or not it drew.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.histogram.HistogramCellDataProvider;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterDecimalColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterHistogramColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentAndValueColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterRatioColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;
import com.belbelio.streamline.report.model.icounters.RatioValue;
import com.belbelio.streamline.report.model.icounters.impl.InstructionCounterRatioColumnWithValueAndPercentSubColumns;
import com.belbelio.streamline.widget.outline.HistogramCell;
import com.belbelio.streamline.widget.outline.PercentageCell;
import com.belbelio.streamline.widget.outline.RatioCell;
import com.belbelio.streamline.widget.outline.TextCell;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Rectangle;

public class SourcePanelInstructionCounterColumn {
    /**
     * The visitor keeps no state and ignores its Void data argument, so one static instance serves
     * every column; each renderer's state is the column (and, for histograms, the data provider)
     * captured by its lambda.
     */
    private static final @NonNull IInstructionCounterColumnDisplayTypeVisitor<IInstructionCounterSourcefileView, Void, @NonNull ISourcePanelInstructionCounterRenderer, RuntimeException> RENDERER_VISITOR = new IInstructionCounterColumnDisplayTypeVisitor<IInstructionCounterSourcefileView, Void, ISourcePanelInstructionCounterRenderer, RuntimeException>() {

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsHistogram(
                Void data,
                @NonNull IInstructionCounterHistogramColumn<IInstructionCounterSourcefileView> column)
                throws RuntimeException {

            // Built once when the renderer is created and then reused by every call of the
            // returned lambda, rather than being rebuilt for each entry drawn.
            @NonNull HistogramCellDataProvider<IInstructionCounterSourcefileView> dataProvider =
                    new HistogramCellDataProvider<>(column.getDatapoints(), column.shouldScaleRelativeToLimit(), column.getColour(), column.getUnits(), column::getScalingLimit, column::mapToHistogram);

            return (entry, gc, font, margin, x, y, width, height) -> {
                // The drawn rectangle starts margin pixels further left and is 2 * margin wider,
                // so the cell covers the margin on both sides: x=10, margin=3, width=50 gives x=7,
                // width=56. The bins are passed as a function of maxBins, so drawBarsAndText picks
                // the bin count and the provider supplies this entry's data for it.
                HistogramCell.drawBarsAndText(dataProvider.shouldScaleRelativeToLimit(), gc,
                        new Rectangle(x - margin, y, width + 2 * margin, height),
                        maxBins -> dataProvider.getForPixelWidth(maxBins).get(entry),
                        false , true, column.getColour());

                // Puts the caller's font back on the gc after the cell helper has drawn, so
                // whatever font the helper left set does not carry over to the next thing drawn.
                gc.setFont(font);
            };
        }

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsNumber(Void data,
                @NonNull IInstructionCounterNumberColumn<IInstructionCounterSourcefileView> column) throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // A null value means the column has nothing for this entry; the cell is then left
                // blank, but the font is still set below.
                Long value = column.mapToNumber(entry);

                if (value != null) {
                    // Integer counts go through the long overload of NumberUtils.format; decimal
                    // columns below use the double overload.
                    @NonNull String text = NumberUtils.format(value.longValue());
                    TextCell.drawTextCellSimple(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height), text, false, true);
                }

                gc.setFont(font);
            };
        }

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsDecimal(Void data,
                @NonNull IInstructionCounterDecimalColumn<IInstructionCounterSourcefileView> column) throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                Double value = column.mapToNumber(entry);

                if (value != null) {
                    @NonNull String text = NumberUtils.format(value.doubleValue(), 3, true);
                    TextCell.drawTextCellSimple(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height), text, false, true);
                }

                gc.setFont(font);
            };
        }

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsPercent(Void data,
                @NonNull IInstructionCounterPercentColumn<IInstructionCounterSourcefileView> column) throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // A null percentage leaves the cell empty; otherwise the double is passed straight
                // to the percentage cell helper.
                Double percentage = column.mapToPercent(entry);

                if (percentage != null) {
                    PercentageCell.drawPercentage(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height),
                            percentage.doubleValue(), false, false, true);
                }

                gc.setFont(font);
            };
        }

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsPercentAndValue(Void data,
                @NonNull IInstructionCounterPercentAndValueColumn<IInstructionCounterSourcefileView> column) throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                PercentAndValue percentAndValue = column.mapToPercentAndValue(entry);

                if (percentAndValue != null) {
                    // Value and percent come from the same PercentAndValue object, so both parts
                    // of the cell describe one lookup of the entry.
                    PercentageCell.drawValueAndPercentage(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height),
                            percentAndValue.value,
                            percentAndValue.percent,
                            false, false, true);
                }

                gc.setFont(font);
            };
        }

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsRatio(Void data,
                @NonNull IInstructionCounterRatioColumn<IInstructionCounterSourcefileView> column) throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // The array itself may be null while its elements are declared non-null; a null
                // array leaves the cell empty.
                @NonNull RatioValue @Nullable [] ratioValues = column.mapRatioValue(entry);

                if (ratioValues != null) {
                    RatioCell.drawBarsAndText(gc, new Rectangle(x - margin, y, width + 2 * margin, height), ratioValues,
                            false, true);
                }

                gc.setFont(font);
            };
        }

        @Override
        public @NonNull ISourcePanelInstructionCounterRenderer displayAsRatioWithValueAndPercentSubColumns(Void data,
                @NonNull InstructionCounterRatioColumnWithValueAndPercentSubColumns<IInstructionCounterSourcefileView> column)
                throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // Drawn exactly like displayAsRatio, from the column's ratio values alone.
                @NonNull RatioValue @Nullable [] ratioValues = column.mapRatioValue(entry);

                if (ratioValues != null) {
                    RatioCell.drawBarsAndText(gc, new Rectangle(x - margin, y, width + 2 * margin, height), ratioValues,
                            false, true);
                }

                gc.setFont(font);
            };
        }
    };

    /**
     * The column's acceptDisplayTypeVisitor chooses which visit method runs, and every visit
     * method returns a non-null renderer; the data argument is null because the visitor never
     * reads it.
     */
    public static @NonNull ISourcePanelInstructionCounterRenderer create(@NonNull IInstructionCounterColumn<IInstructionCounterSourcefileView> counterColumn) {
        ISourcePanelInstructionCounterRenderer renderer = counterColumn.acceptDisplayTypeVisitor(RENDERER_VISITOR, null);
        return renderer;
    }
}
