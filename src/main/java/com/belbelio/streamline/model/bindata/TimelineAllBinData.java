/*
 * Builds the counter sources of an analysed capture and answers name and cluster queries about
 * them. The constructor scans the subdirectories of the report's counters directory in sorted
 * order. For each, it reads the first counter element of its counter.xml into a CounterRecord,
 * wraps it in a TimelineBinDataProvider and registers it as active in a case-insensitive
 * BinDataSourceMap. Lookups, proposals, validity checks and name normalisation go through that
 * map. Cluster sets come from the record's own cluster or from the CPU cores of the channels.
 * withBulkTransaction sets keep-open on each TimelineBinDataProvider around the action and clears
 * it afterwards, which cleans up their files.
 */
package com.belbelio.streamline.model.bindata;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.utils.collections.Pair;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;

/**
 * The counters of an analysed capture: one source per report/counters/&lt;alias&gt;
 * directory, described by its counter.xml.
 */
public class TimelineAllBinData implements IAllBinDataProvider
{
    private static final String COUNTERS_DIRECTORY = "counters"; //$NON-NLS-1$
    private static final String COUNTER_FILE = "counter.xml"; //$NON-NLS-1$
    private static final String TAG_COUNTER = "counter"; //$NON-NLS-1$

    private final @NonNull Analysis m_analysis;
    /**
     * With false, names are lowercased for lookup after any leading '$' is stripped, so
     * "$cpu_cycles" and "CPU_Cycles" find the same source.
     */
    private final @NonNull BinDataSourceMap<IBinDataProvider> m_sources = new BinDataSourceMap<>(false);

    public TimelineAllBinData(final @NonNull Analysis _analysis)
    {
        m_analysis = _analysis;
        // listFiles gives null when the counters directory is missing or unreadable; the map then
        // stays empty and every lookup returns null.
        final File[] dirs = new File(_analysis.getReportDirectory(), COUNTERS_DIRECTORY).listFiles(File::isDirectory);
        if (dirs == null)
        {
            return;
        }
        // Sorting fixes the registration order, and addSource leaves a shared name with the
        // earlier source, so the alphabetically first directory keeps a name that two counters
        // both use.
        Arrays.sort(dirs);
        for (final File dir : dirs)
        {
            final CounterRecord record = readRecord(new File(dir, COUNTER_FILE));
            if (record != null)
            {
                // A false result from addSource (every name already taken) is ignored, and the
                // provider is then not held anywhere.
                m_sources.addSource(new TimelineBinDataProvider(_analysis, dir, record, _analysis.getCores(record)), true);
            }
        }
    }

    /**
     * Returns the record built from the first counter tag. Returns null when the file is absent,
     * has no counter tag or fails to read; a read failure is also logged as a warning.
     */
    private static @Nullable CounterRecord readRecord(final @NonNull File _file)
    {
        if (!_file.isFile())
        {
            return null;
        }
        try (XMLParser parser = XMLParser.create(_file))
        {
            String tag;
            while ((tag = parser.nextTag()) != null)
            {
                if (TAG_COUNTER.equals(tag))
                {
                    return new CounterRecord(parser);
                }
                // Any element that is not a counter is skipped before the next tag is read.
                parser.skip();
            }
        }
        catch (final IOException e)
        {
            CommonPlugin.warning("Unable to read " + _file, e); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    public List<@NonNull IBinDataProvider> getAllProviders()
    {
        return m_sources.getAllProviders();
    }

    @Override
    public List<@NonNull IBinDataProvider> getAllSelectedProviders()
    {
        return m_sources.getAllSelectedProviders();
    }

    @Override
    public @Nullable IBinDataProvider getBinData(final @NonNull String _source)
    {
        return m_sources.getProvider(_source);
    }

    @Override
    public @NonNull List<@NonNull ContentProposal> getContentProposals()
    {
        return m_sources.getContentProposals(m_analysis.getVariableReplacer()::replace);
    }

    /**
     * The clusters a source's channels lie in: its own cluster, or those of its CPU cores.
     */
    private @NonNull TIntSet clustersOf(final @NonNull IBinDataProvider _provider)
    {
        final TIntSet result = new TIntHashSet();
        final Integer cluster = _provider.getCounterRecord().getCluster();
        // A cluster in the record takes precedence over the channels: cluster 2 gives {2} whatever
        // cores the counter covers.
        if (cluster != null)
        {
            result.add(cluster.intValue());
            return result;
        }
        for (final ProcessingElementReference channel : _provider.getChannelDescriptors())
        {
            if (channel.deviceType.isCPU())
            {
                final int core = m_analysis.getCoreIndexFromProcessingElementReference(channel);
                // A negative index means the channel maps to no core, so it adds no cluster;
                // non-CPU channels add none either, so a device-only counter gets an empty set.
                if (core >= 0)
                {
                    result.add(m_analysis.getClustersInfo().getClusterIndex(core));
                }
            }
        }
        return result;
    }

    @Override
    public @NonNull Map<String, TIntSet> getSourceToClusterIdMap()
    {
        final Map<String, TIntSet> result = new HashMap<>();
        for (final IBinDataProvider provider : getAllProviders())
        {
            final TIntSet clusters = clustersOf(provider);
            for (final String name : provider.getAllUniqueSourceNames())
            {
                // Every name of one provider maps to the same set instance.
                result.put(name, clusters);
            }
        }
        return result;
    }

    /**
     * Whether _source is a selected source with a channel in a cluster _clusterFilter
     * accepts (or without cluster information).
     */
    @Override
    public boolean isValidSource(final @NonNull String _source, final @NonNull IntPredicate _clusterFilter)
    {
        // Passing false makes dummy sources count as invalid, just as unknown names do.
        final Pair<@NonNull String, @NonNull IBinDataProvider> found = m_sources.getProviderAndProperName(_source, false);
        if (found == null)
        {
            return false;
        }
        final TIntSet clusters = clustersOf(found.second);
        // An empty set means no cluster information, so the source passes any filter, even one
        // accepting only cluster 1.
        if (clusters.isEmpty())
        {
            return true;
        }
        for (final int cluster : clusters.toArray())
        {
            if (_clusterFilter.test(cluster))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public @NonNull Set<@NonNull String> filterAndNormalizeSourceNames(final @NonNull Set<@NonNull String> _variables)
    {
        final Set<@NonNull String> result = new HashSet<>();
        for (final String variable : _variables)
        {
            // Passing true lets dummy sources normalise too; variables that differ only in case or
            // a '$' collapse to one proper name in the set.
            final Pair<@NonNull String, @NonNull IBinDataProvider> found = m_sources.getProviderAndProperName(variable,
                    true);
            if (found != null)
            {
                result.add(found.first);
            }
        }
        return result;
    }

    @Override
    public void prepareRange(final ZoomLevel _zoomLevel, final long _start, final long _end)
    {
        for (final IBinDataProvider provider : getAllProviders())
        {
            provider.prepareRange(_zoomLevel, _start, _end);
        }
    }

    @Override
    public void prepareRange(final ZoomLevel _zoomLevel, final long _start, final long _end, final Set<String> _sources)
    {
        for (final String source : _sources)
        {
            // Names that match no source are skipped.
            final IBinDataProvider provider = getBinData(source);
            if (provider != null)
            {
                provider.prepareRange(_zoomLevel, _start, _end);
            }
        }
    }

    /**
     * Keeps the sources' files open while _action reads them.
     */
    @Override
    public void withBulkTransaction(final @NonNull Runnable _action)
    {
        // The same copy is used in the finally block, so exactly the providers switched on are
        // switched off.
        final List<@NonNull IBinDataProvider> providers = getAllProviders();
        setKeepOpen(providers, true);
        try
        {
            _action.run();
        }
        finally
        {
            // Clearing runs even when the action throws, so the files are cleaned up either way.
            setKeepOpen(providers, false);
        }
    }

    private static void setKeepOpen(final @NonNull List<@NonNull IBinDataProvider> _providers, final boolean _keepOpen)
    {
        for (final IBinDataProvider provider : _providers)
        {
            // Providers of any other class are left unchanged.
            if (provider instanceof TimelineBinDataProvider)
            {
                ((TimelineBinDataProvider) provider).setKeepOpen(_keepOpen);
            }
        }
    }
}
