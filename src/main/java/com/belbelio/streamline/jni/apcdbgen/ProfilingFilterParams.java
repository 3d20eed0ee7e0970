package com.belbelio.streamline.jni.apcdbgen;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Which samples a report load keeps. Null filters keep everything; null time bounds leave the range
 * open at that end.
 */
public record ProfilingFilterParams(@Nullable Set<@NonNull Pattern> filterProcessNames,
        @Nullable Set<@NonNull Pattern> filterThreadNames,
        int @Nullable [] filterPidsIncluded, int @Nullable [] filterPidsExcluded,
        int @Nullable [] filterTidsIncluded, int @Nullable [] filterTidsExcluded,
        long @Nullable [] filterUPidsIncluded, long @Nullable [] filterUPidsExcluded,
        long @Nullable [] filterUTidsIncluded, long @Nullable [] filterUTidsExcluded,
        @Nullable Long timeRangeFrom, @Nullable Long timeRangeTo,
        boolean filterCallStack, boolean filterKernelAddresses)
{
    /**
     * Filters on time alone, in nanoseconds.
     */
    public ProfilingFilterParams(@Nullable Long _timeRangeFrom, @Nullable Long _timeRangeTo, boolean _filterCallStack,
            boolean _filterKernelAddresses)
    {
        this(null, null, null, null, null, null, null, null, null, null, _timeRangeFrom, _timeRangeTo, _filterCallStack,
                _filterKernelAddresses);
    }
}
