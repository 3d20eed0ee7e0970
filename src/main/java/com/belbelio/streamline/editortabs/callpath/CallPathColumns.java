/*
 * Describes each column of the call path report as an enum constant whose overrides read one
 * CallPath node. The final row helpers unwrap a ReportRow's model object and pass it to the
 * per-link overrides, so a constant only implements the link versions. Text is what the cell
 * shows, while getData is the sort key: the numeric columns return a Long of self time, total time
 * or stack size compared as INTEGER, and the rest fall back to their own text compared as TEXT.
 * The percent columns divide by the path root's total time, except TOTAL, which divides by the
 * whole capture's cycle count.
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
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.SourceFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Columns of the call path report. Each constant supplies width, cell, text, sort value and
 * tooltip.
 */
public enum CallPathColumns implements ColumnEnum<CallPath> {
    /**
     * Self time of this node, shown pretty-formatted and sorted as a whole number.
     */
    SELF {
        public int getPreferredWidth(Analysis analysis) {
            // The capture's cycle count sets how many characters this column is sized for.
            long total = analysis.getStateFile().getCycles();
            // Width is one "9" glyph per character of the formatted capture cycle count.
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x
                    * NumberUtils.prettyFormat(total).length();
        }

        public Cell getCell(OutlineModel model) {
            // Gets this column's default right alignment and its INTEGER compare type.
            return new CallPathTimeCell(getAlignment(), getCompareType());
        }

        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            // Structure-only nodes show blank text, but getData still returns self time for
            // sorting.
            if (link.isStructureOnlyNode()) {
                return EMPTY;
            }
            return NumberUtils.prettyFormat(getDataAsLong(row, link));
        }

        public Object getData(ReportRow<CallPath> row, CallPath link) {
            return getDataAsLong(row, link);
        }

        public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
            return link.getSelfTime();
        }

        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        public String getToolTip(CallPath link) {
            if (link == null) {
                return CallPathColumns_LS.SELF_DESCRIPTION;
            }

            // Pairs the path root's total time with this node's self time, so the tooltip matches
            // the SELF_PERCENT base.
            return ColumnUtils.doubleTip(link.getRootParent().getTotalTime(), link.getSelfTime());
        }
    },
    SELF_PERCENT {
        public int getPreferredWidth(Analysis analysis) {
            // A fixed width sized for the widest percentage text, whatever the analysis holds.
            return TextMeasurer.getExtent(Fonts.getNormal(), "> 99.99%").x; //$NON-NLS-1$
        }

        public Cell getCell(OutlineModel model) {
            return new CallPathTimeCell(getAlignment(), getCompareType());
        }

        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            // Blank for structure-only nodes, as in SELF.
            if (link.isStructureOnlyNode()) {
                return EMPTY;
            }
            // The percentage is relative to this path's root, not the whole capture. A zero total
            // shows 0.0 rather than dividing by zero. Self 250 of root 1000 gives 25.0.
            long total = link.getRootParent().getTotalTime();
            // Multiplying by 100.0 first makes the product a double, so a large long self time
            // cannot overflow before the division.
            return NumberUtils
                    .formatPercentage(total > 0 ? link.getSelfTime() * 100.0 / total : 0.0);
        }

        // Sorts by raw self time, not by the shown percentage. 50 of root 100 (50%) sorts below 60
        // of root 1000 (6%).
        public Object getData(ReportRow<CallPath> row, CallPath link) {
            return getDataAsLong(row, link);
        }

        public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
            return link.getSelfTime();
        }

        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        public String getToolTip(CallPath link) {
            if (link == null) {
                return CallPathColumns_LS.SELF_PERCENT_DESCRIPTION;
            }

            return ColumnUtils.doubleTip(link.getRootParent().getTotalTime(), link.getSelfTime());
        }
    },
    /**
     * Like SELF, but it reads getTotalTime instead of getSelfTime for its text, sort value and
     * tooltip.
     */
    PROCESS {
        public int getPreferredWidth(Analysis analysis) {
            long total = analysis.getStateFile().getCycles();
            // Sized from the capture's cycle count, as SELF is.
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x
                    * NumberUtils.prettyFormat(total).length();
        }

        // Unlike SELF, structure-only nodes still show their value.
        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            return NumberUtils.prettyFormat(getDataAsLong(row, link));
        }

        public Object getData(ReportRow<CallPath> row, CallPath link) {
            return getDataAsLong(row, link);
        }

        public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
            return link.getTotalTime();
        }

        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        public String getToolTip(CallPath link) {
            if (link == null) {
                return CallPathColumns_LS.PROCESS_DESCRIPTION;
            }

            return ColumnUtils.doubleTip(link.getRootParent().getTotalTime(), link.getTotalTime());
        }
    },
    /**
     * Total time as a percentage of the path root's total time. A node with total 300 under a root
     * of 1200 shows 25.0, and the root row itself shows 100.0 when its total equals its own
     * root's.
     */
    PROCESS_PERCENT {
        public int getPreferredWidth(Analysis analysis) {
            return TextMeasurer.getExtent(Fonts.getNormal(), "> 99.99%").x; //$NON-NLS-1$
        }

        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            // Unlike SELF_PERCENT there is no structure-only check, so those nodes still show a
            // percentage. A zero root total shows 0.0.
            long total = link.getRootParent().getTotalTime();
            return NumberUtils
                    .formatPercentage(total > 0 ? link.getTotalTime() * 100.0 / total : 0.0);
        }

        public Object getData(ReportRow<CallPath> row, CallPath link) {
            // Sorts by raw total time, not by the shown percentage.
            return getDataAsLong(row, link);
        }

        public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
            return link.getTotalTime();
        }

        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        public String getToolTip(CallPath link) {
            if (link == null) {
                return CallPathColumns_LS.PROCESS_PERCENT_DESCRIPTION;
            }

            return ColumnUtils.doubleTip(link.getRootParent().getTotalTime(), link.getTotalTime());
        }
    },
    TOTAL {
        public int getPreferredWidth(Analysis analysis) {
            return TextMeasurer.getExtent(Fonts.getNormal(), "> 99.99%").x; //$NON-NLS-1$
        }

        // Total time as a percentage of the capture's cycles.
        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            // Relative to the whole capture's cycle count, so the values of separate roots are
            // comparable.
            long total = link.getAnalysis().getStateFile().getCycles();
            // Total 500 in a capture of 2000 cycles gives 25.0.
            return NumberUtils
                    .formatPercentage(total > 0 ? link.getTotalTime() * 100.0 / total : 0.0);
        }

        public Object getData(ReportRow<CallPath> row, CallPath link) {
            return getDataAsLong(row, link);
        }

        public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
            return link.getTotalTime();
        }

        // Primary initial sort, descending. NAME (sequence 1) breaks ties.
        public int getInitialSortSequence() {
            return 0;
        }

        public boolean isInitialSortAscending() {
            return false;
        }

        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        public String getToolTip(CallPath link) {
            if (link == null) {
                return CallPathColumns_LS.TOTAL_PERCENT_DESCRIPTION;
            }

            // The tooltip uses the same capture-wide base as the shown text, not the root total.
            return ColumnUtils.doubleTip(link.getAnalysis().getStateFile().getCycles(), link.getTotalTime());
        }
    },
    /**
     * Stack size recorded for the node.
     */
    STACK_USED {
        public int getPreferredWidth(Analysis analysis) {
            // Sized from the largest stack in the call chains file.
            return TextMeasurer.getExtent(Fonts.getNormal(), "9").x
                    * NumberUtils.prettyFormat(analysis.getCallChainsFile().getMaxStack()).length();
        }

        public Cell getCell(OutlineModel model) {
            return new CallPathStackCell(getAlignment(), getCompareType());
        }

        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            // A negative value marks a stack size that is not recorded.
            int stackSize = link.getStackSize();
            // A negative size means none is recorded and shows blank. Its raw value still sorts
            // below every known size.
            if (stackSize >= 0) {
                return NumberUtils.prettyFormat(stackSize);
            }
            return EMPTY;
        }

        public Object getData(ReportRow<CallPath> row, CallPath link) {
            return getDataAsLong(row, link);
        }

        public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
            // Returns the raw value, negatives included, so unknown sizes sort as numbers.
            return link.getStackSize();
        }

        public ColumnCompareType getCompareType() {
            return ColumnCompareType.INTEGER;
        }

        public String getToolTip(CallPath link) {
            if (link == null) {
                return CallPathColumns_LS.STACK_USED_DESCRIPTION;
            }

            // Null gives a row no tooltip. Only an unknown stack gets one.
            return link.hasUnknownStack() ? CallPathColumns_LS.INDETERMINATE : null;
        }
    },
    /**
     * The primary, left-aligned column of function names. It has no numeric getData, so it sorts
     * by its text as TEXT and breaks ties in the initial TOTAL sort.
     */
    NAME {
        public boolean isPrimary() {
            return true;
        }

        public int getAlignment() {
            return SWT.LEFT;
        }

        public int getPreferredWidth(Analysis analysis) {
            // Half the width of "aw" is used as an average character width.
            int one = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2;
            // With "aw" 14 pixels wide, one character is 7, and a longest call path name of 30
            // characters gives 210.
            return one * analysis.getCallChainsFile().getLargestCallPathName().length();
        }

        public Cell getCell(OutlineModel model) {
            // The function name cell draws its icon at the right edge.
            FunctionNameCell cell = new FunctionNameCell();
            cell.setIconHAlignment(SWT.RIGHT);
            return cell;
        }

        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            return link.getName();
        }

        public int getInitialSortSequence() {
            return 1;
        }

        public String getToolTip(CallPath link) {
            // Rows get no tooltip; only the header has a description.
            return link == null ? CallPathColumns_LS.NAME_DESCRIPTION : null;
        }
    },
    /**
     * Source location of the node's function, shown and sorted as text.
     */
    LOCATION {
        public int getAlignment() {
            return SWT.LEFT;
        }

        public int getPreferredWidth(Analysis analysis) {
            int one = TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2;
            int count = Integer.toString(analysis.getMaxLine()).length();
            count += Integer.toString(analysis.getMaxColumn()).length();
            // Two extra characters for the separators around the line and column numbers.
            count += 2;
            count += analysis.getImagesFile().getLargestFileName().length();
            return one * count;
        }

        public String getDataAsText(ReportRow<CallPath> row, CallPath link) {
            // A null link, an unknown function, or one without a source file all show NA.
            Function function = link != null ? link.getFunction() : null;
            if (function != null && !function.isUnknown()) {
                SourceFile file = function.getSourceFile();
                if (file != null) {
                    // Exports carry the full path, the view only the file name
                    if (row != null && row.getOwner().isExporting()) {
                        // The line and column description follows the path in the same way as it
                        // follows the short name.
                        return FilePath.getPathForPlatform(file.getFullPath())
                                + SourceFile.getLineColumnDescription(function);
                    }
                    return file.getName() + SourceFile.getLineColumnDescription(function);
                }
            }
            return CallPathColumns_LS.NA;
        }

        public String getToolTip(CallPath link) {
            Function function = link != null ? link.getFunction() : null;
            if (function != null && !function.isUnknown()) {
                SourceFile file = function.getSourceFile();
                if (file != null) {
                    // The tooltip always gives the full path, even where the cell shows only the
                    // file name.
                    return FilePath.getPathForPlatform(file.getFullPath());
                }
            }
            // A null link, an unknown function and a function with no source file all get the
            // header description.
            return CallPathColumns_LS.LOCATION_DESCRIPTION;
        }
    };

    // Model helper methods.
    public final Object getData(ReportRow<CallPath> row) {
        // Row must not be null here, unlike getImage(row), which checks for it.
        return getData(row, row.getModelObject());
    }

    public final long getDataAsLong(ReportRow<CallPath> row) {
        return getDataAsLong(row, row.getModelObject());
    }

    public final double getDataAsDouble(ReportRow<CallPath> row) {
        return getDataAsDouble(row, row.getModelObject());
    }

    public final String getDataAsText(ReportRow<CallPath> row) {
        return getDataAsText(row, row.getModelObject());
    }

    /**
     * The default value is the text, so columns without a numeric override compare as TEXT.
     */
    public Object getData(ReportRow<CallPath> row, CallPath link) {
        // NAME and LOCATION use this default, so their sort value is exactly their shown text.
        return getDataAsText(row, link);
    }

    public long getDataAsLong(ReportRow<CallPath> row, CallPath link) {
        // Text columns leave this at 0, so a long-based comparison of them never orders rows.
        return 0;
    }

    /**
     * No constant overrides this, so it is always 0.0.
     */
    public double getDataAsDouble(ReportRow<CallPath> row, CallPath link) {
        return 0.0;
    }

    public abstract String getDataAsText(ReportRow<CallPath> row, CallPath link);

    public Image getImage(CallPath link) {
        return null;
    }

    public Image getImage(ReportRow<CallPath> row) {
        // No constant overrides getImage(link), so every column gives no image.
        return (row != null) ? getImage(row.getModelObject()) : null;
    }

    /**
     * -1 keeps a column out of the initial sort.
     */
    public int getInitialSortSequence() {
        return -1;
    }

    public boolean isInitialSortAscending() {
        // Only TOTAL overrides this, to sort its values from largest to smallest.
        return true;
    }

    public boolean isPrimary() {
        // Only NAME overrides this.
        return false;
    }

    /**
     * A null link asks for the header description. Every override treats null that way.
     */
    public final String getToolTip(OutlineModel model) {
        // The cast picks the CallPath overload; a bare null would be ambiguous among the three
        // getToolTip overloads.
        return getToolTip((CallPath) null);
    }

    public final String getToolTip(ReportRow<CallPath> row) {
        return getToolTip(row.getModelObject());
    }

    public abstract String getToolTip(CallPath link);

    public int getAlignment() {
        // NAME and LOCATION override this to SWT.LEFT; every numeric column stays right-aligned.
        return SWT.RIGHT;
    }

    public ColumnCompareType getCompareType() {
        return ColumnCompareType.TEXT;
    }

    public Cell getCell(OutlineModel model) {
        // PROCESS, PROCESS_PERCENT, TOTAL and LOCATION use this plain text cell. The numeric ones
        // among them still pass INTEGER as their compare type.
        return new TextCell(getAlignment(), getCompareType());
    }

    /**
     * Line breaks in the localized name become spaces so the title stays on one line.
     */
    public String getTitle() {
        return toString().replace('\n', ' ');
    }

    public abstract int getPreferredWidth(Analysis analysis);

    public String toString() {
        // The display name comes from the localized strings class, keyed by this constant.
        return CallPathColumns_LS.toString(this);
    }

    /**
     * The blank text shown for structure-only nodes and for unknown stack sizes.
     */
    final static String EMPTY = ""; //$NON-NLS-1$
}
