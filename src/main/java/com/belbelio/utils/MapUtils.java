package com.belbelio.utils;

import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.function.IThrowingFunction;

/**
 * Helpers for maps.
 */
public final class MapUtils
{
    private MapUtils()
    {
    }

    /**
     * As Map.computeIfAbsent, with a mapping function that may throw.
     */
    public static <K, V, E extends Throwable> @NonNull V computeIfAbsentThrows(@NonNull Map<K, V> _map, K _key,
            @NonNull IThrowingFunction<? super K, ? extends @NonNull V, E> _function) throws E
    {
        V value = _map.get(_key);
        if (value == null)
        {
            value = _function.apply(_key);
            _map.put(_key, value);
        }
        return value;
    }

    /**
     * @return a stream of the map's entries as (key, value) pairs
     */
    public static <K, V, R extends V> @NonNull Stream<@NonNull Pair<K, V>> stream(@NonNull Map<K, V> _map)
    {
        return NullChecking.neverNull(_map.entrySet().stream().map(e -> new Pair<K, V>(e.getKey(), e.getValue())));
    }
}
