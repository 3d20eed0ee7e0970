package com.belbelio.utils.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a fixed number of entries, dropping the least recently used one when full.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = 1L;

    private final int m_capacity;

    /**
     * @param _capacity the most entries the cache holds
     */
    public LRUCache(int _capacity)
    {
        super(16, 0.75f, true);
        m_capacity = _capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> _eldest)
    {
        return size() > m_capacity;
    }
}
