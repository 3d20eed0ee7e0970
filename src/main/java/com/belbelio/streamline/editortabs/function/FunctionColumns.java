/*
 * Defines the six columns of the function report as enum constants. Each constant supplies a row's
 * value as text and, for sorting, as a number, along with a tool tip, a cell renderer and a
 * preferred pixel width. The final row-based methods take the Function from the row and hand it to
 * two-argument overloads. Constants override those defaults where they differ: numeric columns
 * return boxed longs and INTEGER comparison, while text columns keep TEXT. Titles and tool tips
 * come from FunctionColumns_LS, and widths are measured with the normal font against the largest
 * values the Analysis reports.
 */
package com.belbelio.streamline.editortabs.function;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.outline.Cell;
import com.belbelio.eclipse.toolkit.widget.outline.ColumnCompareType;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;
import com.belbelio.eclipse.toolkit.widget.outline.TextCell;
import com.belbelio.streamline.editortabs.report.ColumnEnum;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.SourceFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public enum FunctionColumns implements ColumnEnum<Function> {

    /**
     * The self sample count.
     */
    SELF {
        @Override
        public Object getData(ReportRow<Function> row, Function function) {
            // Returns the boxed long rather than the default text, so the INTEGER comparison works
            // on numbers.
            return getDataAsLong(row, function);
        }

        @Override
        public long getDataAsLong(ReportRow<Function> row, Function function) {
            return function.getSelfSamples();
        }

        @Override
        public String getDataAsText(ReportRow<Function> row, Function function) {
            return NumberUtils.prettyFormat(getDataAsLong(row, function));
        }

        @Override
        public Cell getCell(OutlineModel model) {
            // FunctionTimeCell colors the cell by self samples as a percentage of the analysis's
            // total cycles.
            return new FunctionTimeCell(getAlignment(), getCompareType());
        }

        @Override
        public int getInitialSortSequence() {
            // SELF returns 0 and NAME returns 1, while every other column keeps the base value of
            // -1. SELF is also the only column whose isInitialSortAscending returns false.
            return 0;
        }

        @Override
        public boolean isInitialSortAscending() {
            return false;
        }

        @Override
        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        @Override
        public String getToolTip(Function function) {
            // A null function asks for the column header tool tip rather than a row's tool tip.
            if (function == null) {
                return FunctionColumns_LS.SELF_DESCRIPTION;
            }
            // The row tool tip is built from the analysis's total cycles and this function's self
            // samples.
            return ColumnUtils.doubleTip(function.getAnalysis().getStateFile().getCycles(), function.getSelfSamples());
        }

        @Override
        public int getPreferredWidth(Analysis analysis) {
            long cycles = analysis.getStateFile().getCycles();
            // Width is one digit's width times the length of the formatted total cycle count. If
            // "9" measures 7 pixels and the formatted count is 9 characters, the width is 63.
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x //$NON-NLS-1$
                * NumberUtils.prettyFormat(cycles).length();
        }
    },

    /**
     * The self samples as a percentage of the total cycles.
     */
    SELF_PERCENT {
        @Override
        public Cell getCell(OutlineModel model) {
            return new FunctionTimeCell(getAlignment(), getCompareType());
        }

        @Override
        public Object getData(ReportRow<Function> row, Function function) {
            // Sort data is the raw self-sample count, not the percentage shown as text. Within one
            // analysis every row divides by the same total, so the order is the same either way.
            return getDataAsLong(row, function);
        }

        @Override
        public long getDataAsLong(ReportRow<Function> row, Function function) {
            return function.getSelfSamples();
        }

        @Override
        public String getDataAsText(ReportRow<Function> row, Function function) {
            long totalSamples = function.getAnalysis().getStateFile().getCycles();
            // Zero total cycles gives 0 instead of a division by zero. For example, 250 self
            // samples out of 1000 cycles gives 25.0.
            double percentage = totalSamples > 0 ? ((function.getSelfSamples() * 100.0) / totalSamples) : 0;
            return NumberUtils.formatPercentage(percentage);
        }

        @Override
        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        @Override
        public String getToolTip(Function function) {
            if (function == null) {
                return FunctionColumns_LS.SELF_PERCENT_DESCRIPTION;
            }
            return ColumnUtils.doubleTip(function.getAnalysis().getStateFile().getCycles(), function.getSelfSamples());
        }

        @Override
        public int getPreferredWidth(Analysis analysis) {
            // The width is fixed to the measured width of "> 99.99%", whatever the analysis.
            return TextMeasurer.getExtent(Fonts.getNormal(), "> 99.99%").x; //$NON-NLS-1$
        }
    },

    /**
     * The number of instances
     */
    INSTANCES {
        @Override
        public Object getData(ReportRow<Function> row, Function function) {
            return getDataAsLong(row, function);
        }

        @Override
        public long getDataAsLong(ReportRow<Function> row, Function function) {
            // Instances are counted as the number of call chains recorded for the function.
            return function.getCallChains().size();
        }

        @Override
        public String getDataAsText(ReportRow<Function> row, Function function) {
            return NumberUtils.format(getDataAsLong(row, function));
        }

        @Override
        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        @Override
        public String getToolTip(Function function) {
            // Only the column header has a tool tip; rows get null.
            return function == null ? FunctionColumns_LS.INSTANCES_DESCRIPTION : null;
        }

        @Override
        public int getPreferredWidth(Analysis analysis) {
            // Sized by digit width like SELF, but from the analysis's largest call-chain count.
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x //$NON-NLS-1$
                * NumberUtils.prettyFormat(analysis.getLargestFunctionCallChainCount()).length();
        }
    },

    /**
     * The function name.
     */
    NAME {
        @Override
        public String getDataAsText(ReportRow<Function> row, Function function) {
            return function.getName();
        }

        @Override
        public Cell getCell(OutlineModel model) {
            return new TextCell(getAlignment(), getCompareType());
        }

        @Override
        public int getInitialSortSequence() {
            return 1;
        }

        @Override
        public int getAlignment() {
            // Text columns align left, unlike the numeric base default.
            return SWT.LEFT;
        }

        @Override
        public String getToolTip(Function function) {
            return function == null ? FunctionColumns_LS.NAME_DESCRIPTION : null;
        }

        @Override
        public int getPreferredWidth(Analysis analysis) {
            // Average character width is taken as half the width of "aw". With "aw" at 14 pixels
            // and a 20-character longest name, the width is 7 × 20 = 140.
            int pixelsPerCharacter = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2; //$NON-NLS-1$
            return pixelsPerCharacter * analysis.getFunctionsFile().getLargestFunctionName().length();
        }
    },

    /**
     * The file name where the function is defined.
     */
    LOCATION {
        @Override
        public String getDataAsText(ReportRow<Function> row, Function function) {
            // Unknown functions show the NA text and never reach getSourceFile.
            if (function.isUnknown()) {
                return FunctionColumns_LS.NA;
            }
            SourceFile sourceFile = function.getSourceFile();
            // A null row, or one whose owner is not exporting, gets the short file name. Exporting
            // writes the full platform path instead, and both forms are followed by the line and
            // column description.
            if ((row != null) && row.getOwner().isExporting()) {
                return FilePath.getPathForPlatform(sourceFile.getFullPath())
                    + SourceFile.getLineColumnDescription(function);
            }
            return sourceFile.getName() + SourceFile.getLineColumnDescription(function);
        }

        @Override
        public String getToolTip(Function function) {
            // Unknown functions fall back to the column description, since they have no source
            // path to show.
            if (function == null || function.isUnknown()) {
                return FunctionColumns_LS.LOCATION_DESCRIPTION;
            }
            return FilePath.getPathForPlatform(function.getSourceFile().getFullPath());
        }

        @Override
        public int getAlignment() {
            return SWT.LEFT;
        }

        @Override
        public int getPreferredWidth(Analysis analysis) {
            int pixelsPerCharacter = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2; //$NON-NLS-1$
            // The character budget adds the digits of the largest line, the digits of the largest
            // column, two separators and the longest name from the images file. For example, 5 + 2
            // + 2 + 20 = 29 characters at 7 pixels gives 203.
            int iLargestExpected = Integer.toString(analysis.getMaxLine()).length();
            iLargestExpected += Integer.toString(analysis.getMaxColumn()).length();
            iLargestExpected += 2; // separators
            iLargestExpected += analysis.getImagesFile().getLargestFileName().length();
            return pixelsPerCharacter * iLargestExpected;
        }
    },

    /**
     * The image where the function is defined.
     */
    IMAGE {
        @Override
        public String getDataAsText(ReportRow<Function> row, Function function) {
            SourceFile imageFile = function.getImageFile();
            // Exporting writes the image's full platform path; the display shows only its name.
            if ((row != null) && row.getOwner().isExporting()) {
                return FilePath.getPathForPlatform(imageFile.getFullPath());
            }
            return imageFile.getName();
        }

        @Override
        public String getToolTip(Function function) {
            if (function == null) {
                return FunctionColumns_LS.IMAGE_DESCRIPTION;
            }
            return FilePath.getPathForPlatform(function.getImageFile().getFullPath());
        }

        @Override
        public int getAlignment() {
            return SWT.LEFT;
        }

        @Override
        public int getPreferredWidth(Analysis analysis) {
            int pixelsPerCharacter = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2; //$NON-NLS-1$
            return pixelsPerCharacter * analysis.getImagesFile().getLargestFileName().length();
        }
    };

    @Override
    public final Object getData(ReportRow<Function> row) {
        // Every row-based accessor is final and unwraps the row's Function, so constants only
        // override the two-argument forms.
        return getData(row, row.getModelObject());
    }

    @Override
    public final long getDataAsLong(ReportRow<Function> row) {
        return getDataAsLong(row, row.getModelObject());
    }

    @Override
    public final double getDataAsDouble(ReportRow<Function> row) {
        return getDataAsDouble(row, row.getModelObject());
    }

    @Override
    public final String getDataAsText(ReportRow<Function> row) {
        return getDataAsText(row, row.getModelObject());
    }

    public Object getData(ReportRow<Function> row, Function function) {
        // Columns that do not override this use their display text as the data value.
        return getDataAsText(row, function);
    }

    public long getDataAsLong(ReportRow<Function> row, Function function) {
        // Non-numeric columns report 0 as their long and double values.
        return 0L;
    }

    public double getDataAsDouble(ReportRow<Function> row, Function function) {
        return 0.0;
    }

    public abstract String getDataAsText(ReportRow<Function> row, Function function);

    @Override
    public Image getImage(ReportRow<Function> row) {
        return null;
    }

    @Override
    public int getInitialSortSequence() {
        return -1;
    }

    @Override
    public boolean isInitialSortAscending() {
        return true;
    }

    @Override
    public boolean isPrimary() {
        return false;
    }

    @Override
    public final String getToolTip(OutlineModel model) {
        // The header tool tip is the per-function tool tip for a null function. All six constants
        // answer that with their localized description.
        return getToolTip((Function) null);
    }

    @Override
    public final String getToolTip(ReportRow<Function> row) {
        return getToolTip(row.getModelObject());
    }

    /**
     * This returns the tool tip for the specified {@link Function}.
     *
     * @param function null -> column tool tip, otherwise non-null.
     *
     * @return the tool tip, or <code>null</code> if no tool tip.
     */
    public abstract String getToolTip(Function function);

    public int getAlignment() {
        // Right alignment is the default; NAME, LOCATION and IMAGE override it with SWT.LEFT.
        return SWT.RIGHT;
    }

    public ColumnCompareType getCompareType() {
        return ColumnCompareType.TEXT;
    }

    @Override
    public Cell getCell(OutlineModel model) {
        return new TextCell(getAlignment(), getCompareType());
    }

    public String getTitle() {
        // Localized titles may contain line breaks, which are flattened to spaces here.
        return toString().replace('\n', ' ');
    }

    public abstract int getPreferredWidth(Analysis analysis);

    @Override
    public String toString() {
        // Returns the localized title from FunctionColumns_LS, or the constant's own name when the
        // switch there has no case for it.
        return FunctionColumns_LS.toString(this);
    }

}
