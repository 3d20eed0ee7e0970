/*
 * Holds the call path tree loaded from profile report data, together with facts derived from it.
 * Loading is delegated to a CallPathTreeBuilder that is given this object. Both the constructor
 * and update copy the builder's result into the root list, the id map and the longest name, then
 * recompute the deepest stack from the map's values. Because update replaces these fields
 * wholesale, collections returned before it keep showing the earlier load.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterCallPaths;
import com.belbelio.streamline.report.model.uids.IUniqueIds;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class InstructionCounterCallPathsV3 implements IInstructionCounterCallPaths {
    private @NonNull List<@NonNull CallPathProcess> mCallPathProcs;
    private @NonNull TIntObjectHashMap<@NonNull CallPathV3> mCallPathIdMap;
    private final @NonNull ICallPathTreeBuilder mCallPathTreeBuilder;
    private @NonNull String mLargestCallPathName;
    private int maxStack;

    /**
     * Returns the largest stack size among the call paths, or 0 when there are none.
     */
    private static int calculateMaxStackSize(@NonNull Collection<@NonNull CallPathV3> values) {
        return values.stream()
                .mapToInt(ICallPath::getStackSize)
                .max().orElse(0);
    }

    public InstructionCounterCallPathsV3(@NonNull IReportFunctionProvider functionProvider,
                                         @NonNull IProfileReportData profileReportData,
                                         @NonNull IUniqueIds uniqueIds,
                                         @NonNull InstructionCounterFunctionRows functionRows) {
        mCallPathTreeBuilder = new CallPathTreeBuilder(
                this,
                uniqueIds,
                functionProvider,
                functionRows
        );

        ICallPathTreeBuilder.@NonNull LoadResult loadResult = mCallPathTreeBuilder.load(profileReportData);
        mCallPathProcs = loadResult.callPathRoots();
        mCallPathIdMap = loadResult.callPathIdMap();
        mLargestCallPathName = loadResult.largestCallPathName();
        maxStack = calculateMaxStackSize(mCallPathIdMap.valueCollection());
    }

    /**
     * Reloads with the same builder and discards the previous tree rather than merging new paths
     * into it.
     */
    public void update(@NonNull IProfileReportData profileReportData) {
        var loadResult = mCallPathTreeBuilder.load(profileReportData);
        mCallPathProcs = loadResult.callPathRoots();
        mCallPathIdMap = loadResult.callPathIdMap();
        mLargestCallPathName = loadResult.largestCallPathName();
        maxStack = calculateMaxStackSize(mCallPathIdMap.valueCollection());
    }

    public @NonNull Collection<@NonNull CallPathV3> getAllCallPaths() {
        return Collections.unmodifiableCollection(mCallPathIdMap.valueCollection());
    }

    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Returns null when no call path has that id.
     */
    @SuppressWarnings("requiredNonNull")
    @Override
    public @Nullable ICallPath getCallPathByID(int id) {
        return mCallPathIdMap.get(id);
    }

    public @NonNull String getLargestCallPathName() {
        return mLargestCallPathName;
    }

    @Override
    public @NonNull List<@NonNull ICallPath> getRootCallPaths() {
        return Collections.unmodifiableList(mCallPathProcs);
    }
}
