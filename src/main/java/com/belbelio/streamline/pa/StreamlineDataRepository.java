package com.belbelio.streamline.pa;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Caches series data read from the analysis, keyed by series and channel, so each series is read
 * from the analysis at most once per bin count.
 */
public class StreamlineDataRepository {

	private final int binCount;
	private final Map<String, double[]> cache = new HashMap<>();

	public StreamlineDataRepository(int _binCount) {
		this.binCount = _binCount;
	}

	public int getBinCount() {
		return binCount;
	}

	/**
	 * Returns the data stored under _key, reading it through _loader the first time.
	 */
	public synchronized double[] get(String _key, Supplier<double[]> _loader) {
		double[] data = cache.get(_key);
		if (data == null) {
			data = _loader.get();
			cache.put(_key, data);
		}
		return data;
	}

	public synchronized boolean contains(String _key) {
		return cache.containsKey(_key);
	}

	public synchronized void clear() {
		cache.clear();
	}
}
