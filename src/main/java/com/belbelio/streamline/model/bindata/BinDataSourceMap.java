package com.belbelio.streamline.model.bindata;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.utils.collections.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;

/**
 * Finds bin data sources by the names expressions use for them. A source is active
 * (selected) or inactive (a dummy standing in for a counter the capture lacks).
 *
 * @param <T> the kind of source held
 */
public class BinDataSourceMap<T extends IBinDataProvider>
{
    private final boolean m_caseSensitive;
    /** Name (as looked up) to proper name. */
    private final Map<String, String> m_properNames = new LinkedHashMap<>();
    private final Map<String, T> m_byName = new LinkedHashMap<>();
    private final List<T> m_providers = new ArrayList<>();
    private final Set<T> m_inactive = new HashSet<>();

    /**
     * @param _caseSensitive whether names must match in case
     */
    public BinDataSourceMap(final boolean _caseSensitive)
    {
        m_caseSensitive = _caseSensitive;
    }

    private String key(final String _name)
    {
        return m_caseSensitive ? _name : _name.toLowerCase();
    }

    private static String stripDollar(final String _name)
    {
        return _name.startsWith("$") ? _name.substring(1) : _name; //$NON-NLS-1$
    }

    /**
     * Adds the source under all its names; names already taken stay with the earlier
     * source. Returns false when no name is left for it.
     */
    public boolean addSource(final @NonNull T _provider, final boolean _active)
    {
        final List<String> added = new ArrayList<>();
        for (final String name : _provider.getAllUniqueSourceNames())
        {
            final String key = key(name);
            if (!m_byName.containsKey(key))
            {
                m_byName.put(key, _provider);
                m_properNames.put(key, name);
                added.add(name);
            }
        }
        if (added.isEmpty())
        {
            return false;
        }
        m_providers.add(_provider);
        if (!_active)
        {
            m_inactive.add(_provider);
        }
        return true;
    }

    public @Nullable T getProvider(final @NonNull String _name)
    {
        return m_byName.get(key(stripDollar(_name)));
    }

    /**
     * The proper name and the source for _name, or null when none matches. With
     * _includeInactive false, dummy sources do not match.
     */
    public @Nullable Pair<@NonNull String, @NonNull T> getProviderAndProperName(final @NonNull String _name,
            final boolean _includeInactive)
    {
        final String key = key(stripDollar(_name));
        final T provider = m_byName.get(key);
        if (provider == null || (!_includeInactive && m_inactive.contains(provider)))
        {
            return null;
        }
        return new Pair<>(m_properNames.get(key), provider);
    }

    public @NonNull List<T> getAllProviders()
    {
        return new ArrayList<>(m_providers);
    }

    public @NonNull List<T> getAllSelectedProviders()
    {
        final List<T> result = new ArrayList<>();
        for (final T provider : m_providers)
        {
            if (!m_inactive.contains(provider))
            {
                result.add(provider);
            }
        }
        return result;
    }

    public int getNumSources()
    {
        return m_providers.size();
    }

    /**
     * Whether _name is an active source with a channel in a cluster _clusterFilter
     * accepts; sources without cluster information count as in cluster 0.
     */
    public boolean isActiveSource(final @NonNull String _name, final @NonNull IntPredicate _clusterFilter)
    {
        final T provider = getProvider(_name);
        return provider != null && !m_inactive.contains(provider) && _clusterFilter.test(0);
    }

    public boolean isInactiveSource(final @NonNull String _name)
    {
        final T provider = getProvider(_name);
        return provider != null && m_inactive.contains(provider);
    }

    /**
     * One proposal per active name: "$name", labelled with the counter's title and name,
     * its description passed through _replacer.
     */
    public @NonNull List<@NonNull ContentProposal> getContentProposals(final @NonNull UnaryOperator<String> _replacer)
    {
        final List<@NonNull ContentProposal> result = new ArrayList<>();
        for (final Map.Entry<String, T> entry : m_byName.entrySet())
        {
            final T provider = entry.getValue();
            if (m_inactive.contains(provider))
            {
                continue;
            }
            final CounterRecord record = provider.getCounterRecord();
            final String name = m_properNames.get(entry.getKey());
            final String label = record.getTitle() + ": " + record.getName(); //$NON-NLS-1$
            final String description = record.getDescription();
            result.add(new ContentProposal("$" + name, label, //$NON-NLS-1$
                    description == null ? null : _replacer.apply(description)));
        }
        return result;
    }
}
