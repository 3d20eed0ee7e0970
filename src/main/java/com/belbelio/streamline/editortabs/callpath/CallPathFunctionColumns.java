/*
 * Defines the columns of the table that lists CallPathFunction rows in the call path view. Each
 * constant overrides the value, text, tooltip, cell, width and sort accessors it needs and
 * inherits defaults for the rest. The final ReportRow overloads unwrap the row's model object and
 * pass it to the per-constant overloads. When a tooltip is requested, a null object stands for the
 * column header. Titles come from CallPathFunctionColumns_LS through toString.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.outline.Cell;
import com.belbelio.eclipse.toolkit.widget.outline.ColumnCompareType;
import com.belbelio.eclipse.toolkit.widget.outline.OutlineModel;
import com.belbelio.eclipse.toolkit.widget.outline.TextCell;
import com.belbelio.streamline.editortabs.function.FunctionNameCell;
import com.belbelio.streamline.editortabs.report.ColumnEnum;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.SourceFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * A function column in the callpath view
 */
public enum CallPathFunctionColumns implements ColumnEnum<CallPathFunction> {

    /**
     * The function's summed self time; sort sequence 0 makes this the first sort key, descending.
     */
    SAMPLES() {
        @Override
        public Object getData(CallPathFunction object) {
            return getDataAsLong(object);
        }

        @Override
        public long getDataAsLong(CallPathFunction object) {
            return object.getTime();
        }

        @Override
        public String getDataAsText(CallPathFunction object) {
            return NumberUtils.prettyFormat(getDataAsLong(object));
        }

        @Override
        public String getToolTip(CallPathFunction object) {
            if (object == null) {
                return CallPathFunctionColumns_LS.SAMPLES_DESCRIPTION;
            } else {
                // For a row, the tip is built from the root call path's total time and the
                // function's own time.
                return ColumnUtils.doubleTip(object.getCallPathTime(), object.getTime());
            }
        }

        @Override
        public Cell getCell(OutlineModel outline) {
            return new CallPathFunctionTimeCell(getAlignment(), getCompareType());
        }

        @Override
        public int getPreferredWidth(Analysis model) {
            // Width is one digit width per character of the state file's cycle count, formatted
            // the same way as the cell text; a count that formats to 7 characters gives 7 digit
            // widths.
            long maxTime = model.getStateFile().getCycles();
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x *  NumberUtils.prettyFormat(maxTime).length(); //$NON-NLS-1$
        }
        
        @Override
        public int getInitialSortSequence() {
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

    },
    /**
     * The text shows a percentage, but getData and getDataAsLong return the raw summed time, so
     * sorting compares raw times.
     */
    SAMPLES_PERCENT() {
        @Override
        public Object getData(CallPathFunction object) {
            return getDataAsLong(object);
        }

        @Override
        public long getDataAsLong(CallPathFunction object) {
            return object.getTime();
        }

        @Override
        public String getDataAsText(CallPathFunction object) {
            long totalTime = object.getCallPathTime();
            // With 250 samples in a root total of 1000 this gives 25.0; a total of 0 or less
            // yields 0 rather than dividing by zero.
            double percent = totalTime > 0 ? 100.0 * object.getTime() / totalTime : 0;
            return NumberUtils.formatPercentage(percent);
        }

        @Override
        public String getToolTip(CallPathFunction object) {
            if (object == null) {
                return CallPathFunctionColumns_LS.SAMPLES_PERCENT_DESCRIPTION;
            } else {
                return ColumnUtils.doubleTip(object.getCallPathTime(), object.getTime());
            }
        }

        @Override
        public Cell getCell(OutlineModel outline) {
            return new CallPathFunctionTimeCell(getAlignment(), getCompareType());
        }

        @Override
        public int getPreferredWidth(Analysis model) {
            // Fixed width, sized to the sample string > 99.99% regardless of the data.
            return TextMeasurer.getExtent(Fonts.getNormal(), "> 99.99%").x; //$NON-NLS-1$
        }
        
        @Override
        public boolean isInitialSortAscending() {
            return false;
        }
        
        @Override
        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

    },
    /**
     * Number of call paths added to the function, formatted with NumberUtils.format; this column
     * keeps the default TextCell and right alignment.
     */
    INSTANCES() {
        @Override
        public Object getData(CallPathFunction object) {
            return getDataAsLong(object);
        }

        @Override
        public long getDataAsLong(CallPathFunction object) {
            return object.getInstanceCount();
        }

        @Override
        public String getDataAsText(CallPathFunction object) {
            return NumberUtils.format(getDataAsLong(object));
        }

        @Override
        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        @Override
        public String getToolTip(CallPathFunction object) {
            // Rows get no tooltip; only the header (null object) gets the description.
            return object == null ? CallPathFunctionColumns_LS.INSTANCES_DESCRIPTION : null;
        }

        @Override
        public int getPreferredWidth(Analysis model) {
            // Width is one digit width per character of the largest function call chain count in
            // the analysis.
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x *  NumberUtils.prettyFormat(model.getLargestFunctionCallChainCount()).length(); //$NON-NLS-1$
        }
    },
    /**
     * Keeps the default getData, which returns the name text, and TEXT comparison; sort sequence 1
     * makes this the second key after SAMPLES, ascending by default.
     */
    NAME() {
        @Override
        public String getDataAsText(CallPathFunction object) {
            return object.getName();
        }

        @Override
        public Cell getCell(OutlineModel outline) {
            return new FunctionNameCell();
        }

        @Override
        public int getInitialSortSequence() {
            return 1;
        }

        @Override
        public int getAlignment() {
            return SWT.LEFT;
        }

        @Override
        public String getToolTip(CallPathFunction object) {
            return object == null ? CallPathFunctionColumns_LS.NAME_DESCRIPTION : null;
        }

        @Override
        public int getPreferredWidth(Analysis model) {
            // Half the width of aw serves as an average character width, multiplied by the length
            // of the longest function name.
            final int avgCharWidth = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2; //$NON-NLS-1$
            return avgCharWidth * model.getFunctionsFile().getLargestFunctionName().length();
        }
    },
    LOCATION() {
        @Override
        public String getDataAsText(CallPathFunction object) {
            // Unknown functions show NA without reading the source file.
            if (object.isUnknown()) {
                return CallPathFunctionColumns_LS.NA;
            } else {
                return object.getSourceFile().getName() + SourceFile.getLineColumnDescription(object.getFunction());
            }
        }

        @Override
        public String getToolTip(CallPathFunction object) {
            if (object == null || object.isUnknown()) {
                return CallPathFunctionColumns_LS.LOCATION_DESCRIPTION;
            } else {
                return FilePath.getPathForPlatform(object.getSourceFile().getFullPath());
            }
        }

        @Override
        public int getAlignment() {
            return SWT.LEFT;
        }

        @Override
        public int getPreferredWidth(Analysis model) {
            final int avgCharWidth = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2; //$NON-NLS-1$
            int length = Integer.toString(model.getMaxLine()).length();
            length += Integer.toString(model.getMaxColumn()).length();
            length += 2;
            length += model.getImagesFile().getLargestFileName().length();
            return avgCharWidth * length;
        }
    };

    public final Object getData(ReportRow<CallPathFunction> row) {
        return getData(row.getModelObject());
    }

    public final long getDataAsLong(ReportRow<CallPathFunction> row) {
        return getDataAsLong(row.getModelObject());
    }

    public final double getDataAsDouble(ReportRow<CallPathFunction> row) {
        return getDataAsDouble(row.getModelObject());
    }

    public final String getDataAsText(ReportRow<CallPathFunction> row) {
        return getDataAsText(row.getModelObject());
    }

    /**
     * By default the data is the display text, so constants that do not override it are sorted as
     * text.
     */
    public Object getData(CallPathFunction object) {
        return getDataAsText(object);
    }

    /**
     * Non-numeric columns report 0; SAMPLES, SAMPLES_PERCENT and INSTANCES override this.
     */
    public long getDataAsLong(CallPathFunction object) {
        return 0;
    }

    public double getDataAsDouble(CallPathFunction object) {
        return 0;
    }

    public abstract String getDataAsText(CallPathFunction object);

    @Override
    public Image getImage(ReportRow<CallPathFunction> row) {
        return null;
    }

    /**
     * Returns -1 if no initial sort sequence.
     */
    public int getInitialSortSequence() {
        return -1;
    }

    /**
     * Returns default ascending initial sort direction
     */
    public boolean isInitialSortAscending() {
        return true;
    }

    /**
     * Returns false
     */
    public boolean isPrimary() {
        return false;
    }

    @Override
    public final String getToolTip(OutlineModel outline) {
        // The header tooltip is the object tooltip for null, so every getToolTip(CallPathFunction)
        // must accept null; each constant returns its description in that case.
        return getToolTip((CallPathFunction) null);
    }

    public final String getToolTip(ReportRow<CallPathFunction> row) {
        return getToolTip(row.getModelObject());
    }

    public abstract String getToolTip(CallPathFunction object);

    /**
     * Returns SWT.RIGHT (for numbers)
     */
    public int getAlignment() {
        return SWT.RIGHT;
    }

    public ColumnCompareType getCompareType() {
        return ColumnCompareType.TEXT;
    }

    public Cell getCell(OutlineModel outline) {
        return new TextCell(getAlignment());
    }

    public String getTitle() {
        // Line breaks in a label become spaces so the title fits on one line.
        return toString().replace('\n', ' ');
    }

    public abstract int getPreferredWidth(Analysis model);

    @Override
    public String toString() {
        // For a constant without a localized case, the label lookup falls back to the enum name.
        return CallPathFunctionColumns_LS.toString(this);
    }
}
