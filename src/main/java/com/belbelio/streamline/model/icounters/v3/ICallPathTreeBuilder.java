package com.belbelio.streamline.model.icounters.v3;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A simple interface for an object that implements call graph loading, using the information from the
 * {@link IProfileReportData} object.
 * <p>
 * The {@link LoadResult} class represents the loaded data, including:
 * <ul>
 * <li>Root call path processes</li>
 * <li>A {@link TIntObjectHashMap} of {@link CallPathV3} objects, indexed by their call path ID</li>
 * <li>The name of the largest call path</li>
 * </ul>
 */
public interface ICallPathTreeBuilder {
    /**
     * Load the call path tree from the profile report data.
     * 
     * @param profileReportData The grouped profile data of the APC report.
     * @return The loaded call path tree.
     */
    @NonNull
    LoadResult load(@NonNull IProfileReportData profileReportData);

    /**
     * The result of the load operation.
     * 
     * @param callPathRoots list of {@link CallPathProcess} objects that represent the root call graph processes.
     * @param callPathIdMap the id map containing the entry nodes for the call graph.
     * @param largestCallPathName the name of the largest call path.
     */
    record LoadResult(@NonNull List<@NonNull CallPathProcess> callPathRoots,
            @NonNull TIntObjectHashMap<@NonNull CallPathV3> callPathIdMap, @NonNull String largestCallPathName) {

        /**
         * Empty result with no roots, an empty id map and an empty name. The root list is
         * immutable, but the map is a fresh mutable one.
         */
        public LoadResult() {
            this(Collections.emptyList(), new TIntObjectHashMap<CallPathV3>(), "");
        }
    }

}
