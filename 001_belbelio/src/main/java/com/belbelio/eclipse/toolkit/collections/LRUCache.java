package com.belbelio.eclipse.toolkit.collections;

/**
 * A map that keeps at most a fixed number of entries, dropping the least recently used one when full.
 */
public class LRUCache<K, V> extends com.belbelio.utils.collections.LRUCache<K, V>
{
    private static final long serialVersionUID = 1L;

    public LRUCache(int capacity)
    {
        super(capacity);
    }
}
