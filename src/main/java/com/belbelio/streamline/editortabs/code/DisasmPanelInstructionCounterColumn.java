/*
 * Turns an instruction counter column into a renderer that draws that column's value for one
 * disassembly instruction. create() passes the column a shared visitor, and the column calls back
 * the visitor method for its display type. Each method returns a lambda that maps the instruction
 * entry to a value through the column and draws it with the matching cell helper. Every lambda
 * widens its rectangle by the margin on both sides and draws nothing when the column maps the
 * entry to null. It then sets the GC font back to the given font.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.histogram.HistogramCellDataProvider;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterDecimalColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterHistogramColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentAndValueColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterRatioColumn;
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

public class DisasmPanelInstructionCounterColumn {

    /**
     * Stateless visitor shared by all calls to create(); its Void data argument is never read.
     */
    private static final @NonNull IInstructionCounterColumnDisplayTypeVisitor<IInstructionsFile.IInstructionsFileInstructionEntry, Void, IDisasmPanelInstructionCounterRenderer, RuntimeException> RENDERER_VISITOR = new IInstructionCounterColumnDisplayTypeVisitor<IInstructionsFile.IInstructionsFileInstructionEntry, Void, IDisasmPanelInstructionCounterRenderer, RuntimeException>() {

        // Decimal and number columns draw text the same way and differ only in how NumberUtils
        // formats the mapped value.
        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsDecimal(Void data,
                @NonNull IInstructionCounterDecimalColumn<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            // The rectangle reaches margin pixels past each side: with x 100, width 50 and margin
            // 4 it starts at 96 and is 58 wide.
            return (entry, gc, font, margin, x, y, width, height) -> {
                Double value = column.mapToNumber(entry);
                if (value != null) {
                    @NonNull String text = NumberUtils.format(value.doubleValue(), 3, true);
                    TextCell.drawTextCellSimple(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height),
                            text, false, true);
                }
                // Set even when nothing was drawn, so the GC is left with the given font whatever
                // the helper selected.
                gc.setFont(font);
            };
        }

        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsHistogram(Void data,
                @NonNull IInstructionCounterHistogramColumn<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            // Built once per renderer, outside the lambda, so every instruction drawn by this
            // renderer shares one provider.
            @NonNull
            HistogramCellDataProvider<IInstructionsFile.IInstructionsFileInstructionEntry> dataProvider = new HistogramCellDataProvider<>(
                    column.getDatapoints(), column.shouldScaleRelativeToLimit(), column.getColour(), column.getUnits(),
                    column::getScalingLimit, column::mapToHistogram);
            return (entry, gc, font, margin, x, y, width, height) -> {
                // The bar data is looked up lazily: the helper passes the bin count it can fit,
                // and the provider's data for that count is queried for this entry.
                HistogramCell.drawBarsAndText(dataProvider.shouldScaleRelativeToLimit(), gc,
                        new Rectangle(x - margin, y, width + 2 * margin, height),
                        maxBins -> dataProvider.getForPixelWidth(maxBins).get(entry), false, true, column.getColour());
                gc.setFont(font);
            };
        }

        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsNumber(Void data,
                @NonNull IInstructionCounterNumberColumn<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // A null number leaves the cell empty.
                Long number = column.mapToNumber(entry);
                if (number != null) {
                    @NonNull
                    String text = NumberUtils.format(number.longValue());
                    TextCell.drawTextCellSimple(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height),
                            text, false, true);
                }
                gc.setFont(font);
            };
        }

        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsPercent(Void data,
                @NonNull IInstructionCounterPercentColumn<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // The helper receives the mapped value as it is, and a null value draws nothing.
                Double percent = column.mapToPercent(entry);
                if (percent != null) {
                    PercentageCell.drawPercentage(gc, font, new Rectangle(x - margin, y, width + 2 * margin, height),
                            percent, false, false, true);
                }
                gc.setFont(font);
            };
        }

        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsPercentAndValue(Void data,
                @NonNull IInstructionCounterPercentAndValueColumn<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                // Value and percent come from one mapped object and are drawn together in the same
                // cell.
                PercentAndValue PercentAndValue = column.mapToPercentAndValue(entry);
                if (PercentAndValue != null) {
                    PercentageCell.drawValueAndPercentage(gc, font,
                            new Rectangle(x - margin, y, width + 2 * margin, height), PercentAndValue.value,
                            PercentAndValue.percent, false, false, true);
                }
                gc.setFont(font);
            };
        }

        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsRatio(Void data,
                @NonNull IInstructionCounterRatioColumn<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                @NonNull
                RatioValue @Nullable [] ratioValues = column.mapRatioValue(entry);
                // A null ratio array leaves the cell empty; otherwise all ratio values go to a
                // single bars-and-text drawing.
                if (ratioValues != null) {
                RatioCell.drawBarsAndText(gc, new Rectangle(x - margin, y, width + 2 * margin, height), ratioValues,
                            false, true);
                }
                gc.setFont(font);
            };
        }

        // Draws exactly as the plain ratio display type does, from the column's mapRatioValue.
        @Override
        public @NonNull IDisasmPanelInstructionCounterRenderer displayAsRatioWithValueAndPercentSubColumns(Void data,
                @NonNull InstructionCounterRatioColumnWithValueAndPercentSubColumns<IInstructionsFile.IInstructionsFileInstructionEntry> column)
                throws RuntimeException {
            return (entry, gc, font, margin, x, y, width, height) -> {
                @NonNull
                RatioValue @Nullable [] ratioValues = column.mapRatioValue(entry);
                if (ratioValues != null) {
                RatioCell.drawBarsAndText(gc, new Rectangle(x - margin, y, width + 2 * margin, height), ratioValues,
                            false, true);
                }
                gc.setFont(font);
            };
        }

    };

    /**
     * Returns the renderer chosen by the column's display type; the null argument is the visitor's
     * unused Void data.
     */
    public static @NonNull IDisasmPanelInstructionCounterRenderer create(
            @NonNull IInstructionCounterColumn<IInstructionsFile.IInstructionsFileInstructionEntry> counterColumn) {
        return counterColumn.acceptDisplayTypeVisitor(RENDERER_VISITOR, null);
    }

}
