package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.common.NativeHandle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One sample source of a native report (periodic sampling, an event-based counter...), made by
 * the native library. Reports sort by their index in the native report.
 */
public final class SamplesReport implements AutoCloseable, Comparable<@NonNull SamplesReport>
{
    private final @NonNull NativeHandle nativeHandle;
    private final int index;
    private final @NonNull String name;
    private final @NonNull List<@NonNull ReferencedSymbol> referencedSymbols;
    private final @NonNull IUniqueIDsHelper uniqueIDsHelper;
    private volatile long fromNs = Long.MIN_VALUE;
    private volatile long toNs = Long.MAX_VALUE;
    private volatile int @NonNull [] filterProcessUIDs = {};
    private volatile int @NonNull [] filterThreadUIDs = {};

    private static native void destroyHandle(long address);
    private static native long @NonNull [] getThreadUIDs(long address);
    private static native long @NonNull [] countSamples(long address, long fromNs, long toNs);
    private static native void buildCallPaths(long address, long @NonNull [] rootUIDs, @NonNull CallPathNodeBuilder builder);
    private static native long @NonNull [] countPathSamples(long address, long fromNs, long toNs, long @NonNull [] symbolUIDs);
    private static native byte @NonNull [] @NonNull [] readSymbolCode(long address, long @NonNull [] symbolUIDs);
    private static native long @NonNull [] countInstructionSamples(long address, long fromNs, long toNs, long symbolUID);
    private static native int @NonNull [] readSymbolLines(long address, long symbolUID, @Nullable String @NonNull [] file);

    /** The one per-instruction column: the samples at an instruction's address. */
    private static final @NonNull IColumnDescriptor SAMPLES_COLUMN = new IColumnDescriptor()
    {
        @Override
        public @NonNull String getTitle()
        {
            return "Samples"; //$NON-NLS-1$
        }

        @Override
        public @NonNull String getDescription()
        {
            return "The samples at the instruction"; //$NON-NLS-1$
        }

        @Override
        public @NonNull String getUnits()
        {
            return ""; //$NON-NLS-1$
        }

        @Override
        public @Nullable String getClusterName()
        {
            return null;
        }

        @Override
        public @Nullable String getFilterGroupLabel()
        {
            return null;
        }

        @Override
        public @Nullable String getHierarchyGroupLabel()
        {
            return null;
        }

        @Override
        public boolean isVisibleByDefault()
        {
            return true;
        }

        @Override
        public boolean isExportable()
        {
            return true;
        }

        @Override
        public boolean isInternalDebug()
        {
            return false;
        }

        @Override
        public boolean isComponentOfParent()
        {
            return false;
        }

        @Override
        public @NonNull ColourPreference getColourPreference()
        {
            return ColourPreference.neutral;
        }

        @Override
        public int getDefaultSortIndex()
        {
            return 0;
        }

        @Override
        public boolean getDefaultSortAscending()
        {
            return false;
        }

        @Override
        public @NonNull IColumnDescriptor @Nullable [] getChildren()
        {
            return null;
        }
    };

    /**
     * Called by the native library, which hands over the handle.
     */
    SamplesReport(long address, int index, @NonNull String name, @NonNull ReferencedSymbol @NonNull [] referencedSymbols,
            @NonNull IUniqueIDsHelper uniqueIDsHelper)
    {
        this.nativeHandle = new NativeHandle(address, SamplesReport::destroyHandle);
        this.index = index;
        this.name = name;
        this.referencedSymbols = Collections.unmodifiableList(Arrays.asList(referencedSymbols));
        this.uniqueIDsHelper = uniqueIDsHelper;
    }

    /**
     * Finds a symbol by uid, or null when none has it.
     */
    public static @Nullable ReferencedSymbol findReferencedSymbolByUid(@NonNull List<@NonNull ReferencedSymbol> referencedSymbols,
            long uid)
    {
        for (ReferencedSymbol referencedSymbol : referencedSymbols)
        {
            if (referencedSymbol.uid == uid)
            {
                return referencedSymbol;
            }
        }
        return null;
    }

    public int getIndex()
    {
        return index;
    }

    public @NonNull String getName()
    {
        return name;
    }

    /** The symbols that samples of this report point at. */
    public @NonNull List<@NonNull ReferencedSymbol> getReferencedSymbols()
    {
        return referencedSymbols;
    }

    /**
     * Builds the call path tree for a grouping and returns its root nodes. Each call builds a new
     * tree.
     */
    public @NonNull CallPathNode @NonNull [] getCallPathRoots(ProfilingLoadOptions.@NonNull GroupingMode groupingMode)
    {
        return nativeHandle.doWith(handle -> {
            final long[] threadUIDs = getThreadUIDs(handle);
            // System-wide trees hang from one root, so only one thread entry is passed for them.
            final boolean systemWide = groupingMode == ProfilingLoadOptions.GroupingMode.SYSTEM_WIDE
                    || groupingMode == ProfilingLoadOptions.GroupingMode.INVERTED_SYSTEM_WIDE;
            // Process trees are rooted at the processes of the threads.
            final long[] rootUIDs = systemWide ? Arrays.copyOf(threadUIDs, Math.min(threadUIDs.length, 1))
                    : groupingMode == ProfilingLoadOptions.GroupingMode.PROCESS
                            ? Arrays.stream(threadUIDs).map(t -> uniqueIDsHelper.getProcessForThreadUID(t).getUID()).distinct().toArray()
                            : threadUIDs;
            final CallPathNodeBuilder builder = new CallPathNodeBuilder(uniqueIDsHelper, referencedSymbols, threadUIDs,
                    rootUIDs, groupingMode);
            buildCallPaths(handle, rootUIDs, builder);
            return builder.getRealRoots();
        });
    }

    /**
     * Counts only the samples from _fromNs to _toNs (inclusive) from now on, of the threads in
     * _threadUIDs and of the processes in _processUIDs (all when both are empty).
     */
    public void setFilter(long _fromNs, long _toNs, int @NonNull [] _processUIDs, int @NonNull [] _threadUIDs)
    {
        fromNs = _fromNs;
        toNs = _toNs;
        filterProcessUIDs = _processUIDs;
        filterThreadUIDs = _threadUIDs;
    }

    private boolean isSelected(long _threadUID)
    {
        return (filterProcessUIDs.length == 0 && filterThreadUIDs.length == 0)
                || Arrays.stream(filterThreadUIDs).anyMatch(t -> t == _threadUID)
                || Arrays.stream(filterProcessUIDs).anyMatch(p -> p == uniqueIDsHelper.getProcessForThreadUID(_threadUID).getUID());
    }

    /** The data of this report in its time range and threads, for the call path tree under _roots. */
    public @NonNull ISamplesReportData getActiveReportData(@NonNull CallPathNode @NonNull [] _roots)
    {
        return getReportData(_roots, fromNs, toNs);
    }

    /** As getActiveReportData, but of the samples from _fromNs to _toNs (inclusive). */
    public @NonNull ISamplesReportData getReportData(@NonNull CallPathNode @NonNull [] _roots, long _fromNs, long _toNs)
    {
        final long[][] threadsAndCounts = nativeHandle.doWith(handle -> new long[][] { getThreadUIDs(handle),
                countSamples(handle, _fromNs, _toNs) });
        final boolean[] selected = new boolean[threadsAndCounts[0].length];
        for (int i = 0; i < selected.length; i++)
        {
            selected[i] = isSelected(threadsAndCounts[0][i]);
            threadsAndCounts[1][i] = selected[i] ? threadsAndCounts[1][i] : 0;
        }
        // the samples of each thread whose stack is a path of symbols, outermost first
        final Function<long @NonNull [], long @NonNull []> pathCounts = path -> {
            final long[] counts = nativeHandle.doWith(handle -> countPathSamples(handle, _fromNs, _toNs, path));
            for (int i = 0; i < counts.length; i++)
            {
                counts[i] = selected[i] ? counts[i] : 0;
            }
            return counts;
        };
        return new SamplesReportData(this, _roots, threadsAndCounts[0], threadsAndCounts[1], uniqueIDsHelper, pathCounts);
    }

    /** The samples at each instruction; the native report has no per-line columns. */
    public @NonNull IColumnDescriptor @Nullable [] getInstructionAndSourceLineColumns()
    {
        return new IColumnDescriptor[] { SAMPLES_COLUMN };
    }

    /** The code of the symbols with the uids, each as long as its function; empty when not known. */
    byte @NonNull [] @NonNull [] getSymbolCode(long @NonNull [] _symbolUIDs)
    {
        return nativeHandle.doWith(handle -> readSymbolCode(handle, _symbolUIDs));
    }

    /**
     * The source line of each byte of the code of the symbol with the uid (0 where none is known);
     * _file[0] is set to the source file of those lines.
     */
    int @NonNull [] getSymbolLines(long _symbolUID, @Nullable String @NonNull [] _file)
    {
        return nativeHandle.doWith(handle -> readSymbolLines(handle, _symbolUID, _file));
    }

    /** The samples of the time range at each byte of the code of the symbol with the uid. */
    long @NonNull [] getInstructionSamples(long _symbolUID)
    {
        return nativeHandle.doWith(handle -> countInstructionSamples(handle, fromNs, toNs, _symbolUID));
    }

    @Override
    public int compareTo(@NonNull SamplesReport other)
    {
        return Integer.compare(index, other.index);
    }

    @Override
    public void close()
    {
        nativeHandle.close();
    }

    @Override
    public String toString()
    {
        return "SamplesReport [index=" + index + ", name=" + name + "]";
    }
}
