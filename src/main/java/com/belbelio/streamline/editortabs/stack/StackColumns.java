/*
 * Defines the four columns of the stack table over Function objects, each enum constant giving its
 * own value text and preferred width. Shared code in the enum maps a report row to its function
 * and answers the IColumnEnum queries; header and tool tip texts come from the StackColumns_LS
 * bundle, keyed by the constant's name. The constructor's three arguments set whether the cell is
 * numeric, the place in the initial sort and its direction. getPreferredWidth measures the
 * analysis's largest value with the normal font to size the column.
 */
package com.belbelio.streamline.editortabs.stack;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.report.IColumnEnum;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.outline.ColumnStructureProperties;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.ICell;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.TextCell;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * The columns of the stack table: each function's own stack use, its code size, its name and
 * where it is defined. The table opens sorted by stack use, largest first.
 */
public enum StackColumns implements IColumnEnum<Function, Void>
{
    /**
     * Sorted first, descending, and sized from the deepest stack in the call chains file.
     */
    STACK(true, 0, false)
    {
        @Override
        public long getDataAsLong(Function _function)
        {
            return _function.getStackSize();
        }

        @Override
        public String getDataAsText(Function _function)
        {
            return NumberUtils.prettyFormat(_function.getStackSize());
        }

        @Override
        public int getPreferredWidth(Analysis _analysis)
        {
            return digitsWidth(_analysis.getCallChainsFile().getMaxStack());
        }
    },

    /**
     * Not in the initial sort; sized from the largest function size.
     */
    SIZE(true, -1, false)
    {
        @Override
        public long getDataAsLong(Function _function)
        {
            return _function.getSize();
        }

        @Override
        public String getDataAsText(Function _function)
        {
            return NumberUtils.prettyFormat(_function.getSize());
        }

        @Override
        public int getPreferredWidth(Analysis _analysis)
        {
            return digitsWidth(_analysis.getFunctionsFile().getLargestFunctionSize());
        }
    },

    /**
     * Second sort key, ascending, so functions with the same stack use are ordered by name.
     */
    NAME(false, 1, true)
    {
        @Override
        public String getDataAsText(Function _function)
        {
            return _function.getName();
        }

        @Override
        public Image getImage(ReportRow<Function> _row)
        {
            return StreamlinePlugin.getImage("Function.png"); //$NON-NLS-1$
        }

        @Override
        public boolean isPrimary()
        {
            return true;
        }

        @Override
        public int getPreferredWidth(Analysis _analysis)
        {
            return charactersWidth(_analysis.getFunctionsFile().getLargestFunctionName().length());
        }
    },

    /**
     * Only text-based; its width is fixed at 30 characters instead of measured from the data.
     */
    LOCATION(false, -1, true)
    {
        @Override
        public String getDataAsText(Function _function)
        {
            SourceFile file = _function.getSourceFile();
            if (file == null)
            {
                return ""; //$NON-NLS-1$
            }
            // Gives "name:line" when the start line is known (above 0), the bare file name
            // otherwise, and "" for a function with no source file.
            return _function.getStartLine() > 0 ? file.getName() + ':' + _function.getStartLine() : file.getName();
        }

        @Override
        public int getPreferredWidth(Analysis _analysis)
        {
            return charactersWidth(30);
        }
    };

    /**
     * Loaded once when the enum is first used; every header, description and tool tip text is
     * looked up in it.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.belbelio.streamline.editortabs.stack.StackColumns_LS"); //$NON-NLS-1$

    private final boolean mNumeric;
    private final int mInitialSortSequence;
    private final boolean mInitialSortAscending;

    private StackColumns(boolean _numeric, int _initialSortSequence, boolean _initialSortAscending)
    {
        mNumeric = _numeric;
        mInitialSortSequence = _initialSortSequence;
        mInitialSortAscending = _initialSortAscending;
    }

    /**
     * @return the width of _largest's digits or of the header, whichever is wider, and room for the cell's margins
     */
    int digitsWidth(long _largest)
    {
        // The width of the digit 9 stands in for any character of the formatted number and also
        // gives the margin added at the end.
        final int digit = TextMeasurer.getExtent(Fonts.getNormal(), "9").x; //$NON-NLS-1$
        // For example, with a 7 pixel digit, a largest value formatted as 6 characters and a 50
        // pixel header, the width is max(42, 50) + 7 = 57.
        return Math.max(digit * NumberUtils.prettyFormat(_largest).length(), TextMeasurer.getExtent(Fonts.getNormal(), toString()).x) + digit;
    }

    private static int charactersWidth(int _count)
    {
        // Half the width of "aw" is taken as a mean character width, cut to an integer before
        // multiplying; if "aw" is 15 pixels, 30 characters give 7 * 30 = 210.
        return TextMeasurer.getExtent(Fonts.getNormal(), "aw").x / 2 * _count; //$NON-NLS-1$
    }

    public abstract String getDataAsText(Function _function);

    /**
     * Text-only columns keep this 0, so NAME and LOCATION give 0 as a number; STACK and SIZE
     * override it.
     */
    public long getDataAsLong(Function _function)
    {
        return 0;
    }

    /**
     * @return the column's width in pixels for the analysis's widest value
     */
    public abstract int getPreferredWidth(Analysis _analysis);

    @Override
    public ICell<EnumColumn<Function>> getCell(Void _data)
    {
        // Numeric columns are right aligned and compared as integers; the others are left aligned
        // and compared as text.
        if (mNumeric)
        {
            return new TextCell<EnumColumn<Function>>(SWT.RIGHT, IColumnCompareType.INTEGER());
        }
        return new TextCell<EnumColumn<Function>>(SWT.LEFT, IColumnCompareType.TEXT());
    }

    @Override
    public String getHeader(Void _data)
    {
        // The header is the bundle text keyed by the constant's name, the same text digitsWidth
        // measures.
        return toString();
    }

    @Override
    public String getToolTip(Void _data)
    {
        // The key is the constant's name plus "_DESCRIPTION", so each constant needs such an entry
        // in the bundle or getString throws.
        return BUNDLE.getString(name() + "_DESCRIPTION"); //$NON-NLS-1$
    }

    @Override
    public String getDataAsText(ReportRow<Function> _row)
    {
        return getDataAsText(_row.getModelObject());
    }

    @Override
    public long getDataAsLong(ReportRow<Function> _row)
    {
        return getDataAsLong(_row.getModelObject());
    }

    @Override
    public double getDataAsDouble(ReportRow<Function> _row)
    {
        // Every column gives the same whole number as getDataAsLong, widened to double.
        return getDataAsLong(_row);
    }

    /**
     * A stack use that could not be worked out is told in the row's tool tip.
     */
    @Override
    public String getToolTip(ReportRow<Function> _row)
    {
        // Only the STACK column has a row tool tip; other columns and known stack uses give null.
        return this == STACK && _row.getModelObject().hasUnknownStack() ? BUNDLE.getString("INDETERMINATE") : null; //$NON-NLS-1$
    }

    @Override
    public Image getImage(ReportRow<Function> _row)
    {
        return null;
    }

    @Override
    public IColumnEnum<Function, Void> getHeirarchicalParentColumn()
    {
        return null;
    }

    @Override
    public ColumnStructureProperties getColumnStructureProperties()
    {
        return null;
    }

    @Override
    public boolean isComponentOfParent()
    {
        return false;
    }

    @Override
    public boolean isHiddenFromExport()
    {
        return false;
    }

    @Override
    public boolean isHiddenFromUi()
    {
        return false;
    }

    /**
     * NAME overrides this with true, so it is the only primary column.
     */
    @Override
    public boolean isPrimary()
    {
        return false;
    }

    @Override
    public boolean isVisibleByDefault()
    {
        return true;
    }

    @Override
    public int getInitialSortSequence()
    {
        return mInitialSortSequence;
    }

    @Override
    public boolean isInitialSortAscending()
    {
        // Taken from the constructor: true for NAME and LOCATION, false for STACK and SIZE.
        return mInitialSortAscending;
    }

    @Override
    public String toString()
    {
        return BUNDLE.getString(name());
    }
}
