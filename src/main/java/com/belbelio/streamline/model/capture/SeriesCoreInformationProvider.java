/*
 * Collects the cores of one series from three functions passed in by the caller. For
 * getChannelDescriptors it asks the source supplier for source names and the bin data function for
 * each source's channels, merging them in first-seen order. getClusterCores only forwards to the
 * cluster function. Nothing is cached, so each call reflects the current sources and bin data.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.bindata.IBinDataProvider;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The cores of one series: the channels of all its sources, read afresh on each call.
 * The cluster-to-cores function is kept for callers that map a cluster to its cores.
 */
public class SeriesCoreInformationProvider implements ISeriesDataProvider.ISeriesCoreInformationProvider
{
    /**
     * Called on every getChannelDescriptors call, so a changed source set shows up on the next
     * call.
     */
    private final @NonNull Supplier<@NonNull Set<@NonNull String>> m_sources;
    private final @NonNull Function<@NonNull String, @NonNull IBinDataProvider> m_binData;
    private final @NonNull IntFunction<@NonNull List<@NonNull ProcessingElementReference>> m_clusterCores;

    public SeriesCoreInformationProvider(final @NonNull Supplier<@NonNull Set<@NonNull String>> _sources,
            final @NonNull Function<@NonNull String, @NonNull IBinDataProvider> _binData,
            final @NonNull IntFunction<@NonNull List<@NonNull ProcessingElementReference>> _clusterCores)
    {
        m_sources = _sources;
        m_binData = _binData;
        m_clusterCores = _clusterCores;
    }

    @Override
    public @NonNull Set<@NonNull ProcessingElementReference> getChannelDescriptors()
    {
        // LinkedHashSet drops channels that sources share and keeps first-seen order. For sources
        // A with channels [c0, c1] and B with [c1, c2], the result is {c0, c1, c2}. No sources
        // give an empty set.
        final Set<@NonNull ProcessingElementReference> result = new LinkedHashSet<>();
        for (final String source : m_sources.get())
        {
            // A new set is built on each call, so a caller can change the result without touching
            // any bin data.
            result.addAll(Arrays.asList(m_binData.apply(source).getChannelDescriptors()));
        }
        return result;
    }

    /**
     * The cores of cluster _cluster.
     */
    public @NonNull List<@NonNull ProcessingElementReference> getClusterCores(final int _cluster)
    {
        // Forwards straight to the function given to the constructor, with no caching or range
        // check on _cluster.
        return m_clusterCores.apply(_cluster);
    }
}
