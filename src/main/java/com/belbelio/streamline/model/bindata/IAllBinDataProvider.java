package com.belbelio.streamline.model.bindata;

import com.belbelio.streamline.common.model.ZoomLevel;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;

/**
 * All the counter sources of a capture, looked up by the names expressions use.
 */
public interface IAllBinDataProvider
{
    List<? extends @NonNull IBinDataProvider> getAllProviders();

    /**
     * The sources shown by default (not dummies).
     */
    List<? extends @NonNull IBinDataProvider> getAllSelectedProviders();

    @Nullable IBinDataProvider getBinData(@NonNull String _source);

    @NonNull List<@NonNull ContentProposal> getContentProposals();

    /**
     * Whether _source names a real source in a cluster _clusterFilter accepts.
     */
    boolean isValidSource(@NonNull String _source, @NonNull IntPredicate _clusterFilter);

    /**
     * Maps expression variables to the proper names of their sources, dropping unknown ones.
     */
    @NonNull Set<@NonNull String> filterAndNormalizeSourceNames(@NonNull Set<@NonNull String> _variables);

    void prepareRange(ZoomLevel _zoomLevel, long _start, long _end);

    void prepareRange(ZoomLevel _zoomLevel, long _start, long _end, Set<String> _sources);

    /**
     * For each source name, the clusters its channels lie in. Sources without cluster
     * information map to an empty set.
     */
    default @NonNull Map<String, TIntSet> getSourceToClusterIdMap()
    {
        final Map<String, TIntSet> result = new HashMap<>();
        for (final IBinDataProvider provider : getAllProviders())
        {
            for (final String name : provider.getAllUniqueSourceNames())
            {
                result.put(name, new TIntHashSet());
            }
        }
        return result;
    }

    /**
     * Runs _action with the sources' backing files held open across all its reads.
     */
    default void withBulkTransaction(final @NonNull Runnable _action)
    {
        _action.run();
    }
}
