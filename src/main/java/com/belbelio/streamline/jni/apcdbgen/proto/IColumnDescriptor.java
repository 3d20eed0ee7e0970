package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Describes one column of a report: its titles and grouping, how it is shown and sorted, and its
 * sub-columns. The kind-specific parts come through the nested descriptors.
 */
public interface IColumnDescriptor
{
    /** Which values are shown as good. */
    enum ColourPreference
    {
        higher_is_better,
        lower_is_better,
        neutral,
        user_defined
    }

    @NonNull
    String getTitle();

    @NonNull
    String getDescription();

    @NonNull
    String getUnits();

    /** The cluster the column belongs to, or null for none. */
    @Nullable
    String getClusterName();

    @Nullable
    String getFilterGroupLabel();

    @Nullable
    String getHierarchyGroupLabel();

    boolean isVisibleByDefault();

    boolean isExportable();

    /** True for a column meant only for internal debugging, never shown. */
    boolean isInternalDebug();

    /** True when the column is a part of its parent (such as one item of a ratio). */
    boolean isComponentOfParent();

    @NonNull
    ColourPreference getColourPreference();

    /** The position of the column in the default sort order, or -1 when it is not sorted on. */
    int getDefaultSortIndex();

    boolean getDefaultSortAscending();

    /** The sub-columns, or null when there are none. */
    @NonNull
    IColumnDescriptor @Nullable [] getChildren();

    /** A column of one number per row. */
    interface INumberColumnDescriptor
    {
        enum Format
        {
            number,
            percent,
            mpki
        }

        @NonNull
        IColumnDescriptor getDescriptor();

        @NonNull
        Format getFormat();

        /** The colour as 0xRRGGBB when the colour preference is user defined, else null. */
        @Nullable
        Integer getUserDefinedRGB();
    }

    /** A column of a count and its percentage per row. */
    interface IPercentAndLongColumnDescriptor
    {
        @NonNull
        IColumnDescriptor getDescriptor();

        @Nullable
        Integer getUserDefinedRGB();
    }

    /** A column of a histogram per row. */
    interface IHistogramColumnDescriptor
    {
        @NonNull
        IColumnDescriptor getDescriptor();

        @NonNull
        HistogramDataPoint @NonNull [] getDatapoints();

        boolean shouldScaleRelativeToLimit();

        @Nullable
        Integer getUserDefinedRGB();

        int getTypicalBinCount();
    }

    /** A column of several values per row, each an item of a ratio. */
    interface IRatioColumnDescriptor
    {
        record RatioItem(@NonNull String name, @Nullable Integer userDefinedRGB)
        {
        }

        @NonNull
        IColumnDescriptor getDescriptor();

        @NonNull
        RatioItem @NonNull [] getItems();
    }
}
