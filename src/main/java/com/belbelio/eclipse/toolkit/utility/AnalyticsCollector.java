/*
 * Keeps running counters and text values in two static concurrent maps shared by the whole
 * process, each entry keyed by application and key joined with '/'. The public methods only write
 * entries; none reads a value back.
 */
package com.belbelio.eclipse.toolkit.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects usage counts and values in memory, keyed by application and key. Nothing leaves the
 * process.
 */
public final class AnalyticsCollector
{
    private static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();

    private AnalyticsCollector()
    {
    }

    /**
     * Because the parts are joined with '/', application 'a/b' with key 'c' and application 'a'
     * with key 'b/c' share one entry.
     */
    private static String key(String application, String key)
    {
        return application + '/' + key;
    }

    public static void incrementCount(String application, String key)
    {
        addToCount(application, key, 1L);
    }

    public static void addToCount(String application, String key, long amount)
    {
        // merge adds atomically and creates the entry with the amount when absent: calls with 3
        // then 4 leave 7.
        COUNTS.merge(key(application, key), Long.valueOf(amount), Long::sum);
    }

    public static void setCount(String application, String key, long value)
    {
        COUNTS.put(key(application, key), Long.valueOf(value));
    }

    /**
     * Sets the count unless it already holds a larger value.
     */
    public static void setCountIfLarger(String application, String key, long value)
    {
        // The existing value stays on a tie or when it is larger: after 5, a call with 3 leaves 5
        // and a call with 9 leaves 9.
        COUNTS.merge(key(application, key), Long.valueOf(value), (a, b) -> a.longValue() >= b.longValue() ? a : b);
    }

    public static void setString(String application, String key, String value)
    {
        // A null value removes the entry, as ConcurrentHashMap cannot hold null values.
        if (value == null)
        {
            STRINGS.remove(key(application, key));
        }
        else
        {
            STRINGS.put(key(application, key), value);
        }
    }
}
