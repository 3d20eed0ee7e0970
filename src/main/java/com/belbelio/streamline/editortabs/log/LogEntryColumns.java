/*
 * Defines the log table's columns. Each constant turns a LogEntry row into text, and WHEN and
 * DURATION also return raw nanosecond values for sorting. Constructor flags give the alignment,
 * whether the filter is a text pattern or a time range, default visibility and the filter field's
 * minimum width. Times are formatted with the static sTimeUnit, which is updated from the analysis
 * whenever a title or preferred width is asked for. Cell text therefore depends on the last
 * analysis passed to getHeader, getTitleSingleLine or getPreferredWidth. Pattern columns compare
 * as text and time columns compare as integers.
 */
package com.belbelio.streamline.editortabs.log;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.editortabs.report.IColumnEnum;
import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.outline.ColumnStructureProperties;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.ICell;
import com.belbelio.streamline.widget.outline.IColumnCompareType;
import com.belbelio.streamline.widget.outline.TextCell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * The columns of the log table. The order is the order of the columns and of the filter fields
 * above them; the ordinal is the column id. Times are kept in nanoseconds and shown in the
 * analysis' time unit.
 */
public enum LogEntryColumns implements IColumnEnum<LogEntry, Analysis>
{
    /**
     * Arguments are: alignment, whether the filter is a pattern, whether the column is visible by
     * default, and the minimum filter width.
     */
    WHEN(SWT.RIGHT, false, true, 80)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return formatTime(_row.getModelObject().getTimestamp());
        }

        @Override
        public long getDataAsLong(final ReportRow<LogEntry> _row)
        {
            // The raw value, so sorting follows time order rather than the formatted text.
            return _row.getModelObject().getTimestamp();
        }
    },
    DURATION(SWT.RIGHT, false, true, 80)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return formatTime(_row.getModelObject().getDuration());
        }

        @Override
        public long getDataAsLong(final ReportRow<LogEntry> _row)
        {
            return _row.getModelObject().getDuration();
        }
    },
    /**
     * The text columns keep the shared getDataAsLong of 0; they sort by text, not by it.
     */
    MESSAGE(SWT.LEFT, true, true, 150)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return _row.getModelObject().getMessage();
        }
    },
    GROUP(SWT.LEFT, true, true, 80)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return _row.getModelObject().getGroupName();
        }
    },
    CHANNEL(SWT.LEFT, true, true, 80)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return _row.getModelObject().getChannelName();
        }
    },
    /** Log entries carry no core, so this column only shows "n/a" and starts hidden. */
    CORE(SWT.LEFT, true, false, 60)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return LogEntryColumns_LS.NA;
        }
    },
    WHERE(SWT.LEFT, true, true, 100)
    {
        @Override
        public String getDataAsText(final ReportRow<LogEntry> _row)
        {
            return _row.getModelObject().getWhere();
        }
    };

    /** The time unit of the analysis last shown; times are formatted in it. */
    private static TimeUnit sTimeUnit = TimeUnit.NANO_SECONDS;

    /**
     * One of the SWT alignment constants; it is passed to each cell.
     */
    private final int mAlignment;
    /**
     * Also decides the cell's sort type: text when true, integer when false.
     */
    private final boolean mUsesPattern;
    private final boolean mVisibleByDefault;
    /**
     * Minimum width of the filter field above the column.
     */
    private final int mMinimumFilterWidth;

    private LogEntryColumns(final int _alignment, final boolean _usesPattern, final boolean _visibleByDefault, final int _minimumFilterWidth)
    {
        mAlignment = _alignment;
        mUsesPattern = _usesPattern;
        mVisibleByDefault = _visibleByDefault;
        mMinimumFilterWidth = _minimumFilterWidth;
    }

    /**
     * Leaves out the unit symbol, because getTitleSingleLine puts it in the header.
     */
    private static String formatTime(final long _value)
    {
        return sTimeUnit.formatInBase(_value, 1e3, TimeUnit.Style.NO_UNIT, true);
    }

    private static void useTimeUnitOf(final Analysis _analysis)
    {
        // A null analysis keeps the unit chosen before.
        if (_analysis != null)
        {
            sTimeUnit = _analysis.getTimeUnit();
        }
    }

    @Override
    public String toString()
    {
        return LogEntryColumns_LS.toString(this);
    }

    /** The title, with the time unit for the time columns, e.g. "When (s)". */
    public String getTitleSingleLine(final Analysis _analysis)
    {
        // Updated first, so the header's unit symbol matches the unit that the cells format in.
        useTimeUnitOf(_analysis);
        if ((this == WHEN) || (this == DURATION))
        {
            return toString() + " (" + sTimeUnit.getBaseSymbol() + ')'; //$NON-NLS-1$
        }
        return toString();
    }

    public String getFilterToolTip()
    {
        // WHERE shares the default branch, so every constant gets a tooltip.
        switch (this)
        {
            case WHEN:
                return LogEntryColumns_LS.WHEN_DESCRIPTION;
            case DURATION:
                return LogEntryColumns_LS.DURATION_DESCRIPTION;
            case MESSAGE:
                return LogEntryColumns_LS.MESSAGE_DESCRIPTION;
            case GROUP:
                return LogEntryColumns_LS.GROUP_DESCRIPTION;
            case CHANNEL:
                return LogEntryColumns_LS.CHANNEL_DESCRIPTION;
            case CORE:
                return LogEntryColumns_LS.CORE_DESCRIPTION;
            case WHERE:
            default:
                return LogEntryColumns_LS.WHERE_DESCRIPTION;
        }
    }

    /** True when the filter text is a name pattern; false for the time range columns. */
    public boolean filterUsesPattern()
    {
        return mUsesPattern;
    }

    public int getMinimumFilterWidth()
    {
        return mMinimumFilterWidth;
    }

    /**
     * The width the column's longest value needs: the time columns are measured on the capture's
     * length, the text columns on their longest entry.
     */
    public int getPreferredWidth(final Analysis _analysis)
    {
        // Updated before measuring, so the width is taken in the same unit the cells will show.
        useTimeUnitOf(_analysis);
        final FontInfo info = FontInfo.get(Fonts.getNormal());
        if ((this == WHEN) || (this == DURATION))
        {
            // The span between the first and last entry stands in for the widest time value.
            return info.getWidth(formatTime(_analysis.getLogEntriesFile().getDeltaBetweenFirstAndLast()));
        }
        // Only the longest text is measured, so that long logs stay quick.
        String longest = toString();
        // CORE only shows the n/a text, so its entries are not scanned. Starting from the title
        // keeps text columns at least as wide as their header.
        if (this != CORE)
        {
            for (final LogEntry entry : _analysis.getLogEntriesFile().getCurrentLogEntries())
            {
                // A throwaway row lets the constant's own getDataAsText produce the text; length
                // in characters, not measured pixels, picks the longest text.
                final String text = getDataAsText(new ReportRow<>(entry));
                if ((text != null) && (text.length() > longest.length()))
                {
                    longest = text;
                }
            }
        }
        return info.getWidth(longest);
    }

    @Override
    public ICell<EnumColumn<LogEntry>> getCell(final Analysis _data)
    {
        // The comparison type follows mUsesPattern: text for the pattern columns, integer for WHEN
        // and DURATION.
        return new TextCell<EnumColumn<LogEntry>>(mAlignment, mUsesPattern ? IColumnCompareType.<EnumColumn<LogEntry>>TEXT() : IColumnCompareType.<EnumColumn<LogEntry>>INTEGER());
    }

    @Override
    public String getHeader(final Analysis _data)
    {
        return getTitleSingleLine(_data);
    }

    @Override
    public String getToolTip(final Analysis _data)
    {
        return getFilterToolTip();
    }

    @Override
    public long getDataAsLong(final ReportRow<LogEntry> _row)
    {
        // Shared default for the text columns; WHEN and DURATION override it with real values.
        return 0;
    }

    @Override
    public double getDataAsDouble(final ReportRow<LogEntry> _row)
    {
        // The long value widened to double, so both accessors agree.
        return getDataAsLong(_row);
    }

    @Override
    public String getToolTip(final ReportRow<LogEntry> _row)
    {
        return getDataAsText(_row);
    }

    @Override
    public Image getImage(final ReportRow<LogEntry> _row)
    {
        return null;
    }

    @Override
    public IColumnEnum<LogEntry, Analysis> getHeirarchicalParentColumn()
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

    @Override
    public boolean isPrimary()
    {
        // WHEN is the only primary column.
        return this == WHEN;
    }

    @Override
    public boolean isVisibleByDefault()
    {
        return mVisibleByDefault;
    }

    /**
     * Only WHEN gets sequence 0; all others return -1.
     */
    @Override
    public int getInitialSortSequence()
    {
        // The log is listed in time order.
        return (this == WHEN) ? 0 : -1;
    }

    @Override
    public boolean isInitialSortAscending()
    {
        // Together with WHEN's sequence, this lists the earliest entry first.
        return true;
    }
}
