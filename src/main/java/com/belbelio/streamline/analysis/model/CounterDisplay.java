package com.belbelio.streamline.analysis.model;

/**
 * How a counter's samples are combined for display. Constant names double as the stored strings,
 * since toString() returns name().
 */
public enum CounterDisplay {
	/** Counter displays average */
	average,
	/** Counter is accumulated across the profiling */
	accumulate,
	/** Counters displays Hz */
	hertz,
	/** Counter is maximum value */
	maximum,
	/** Counter is minimum value */
	minimum;

	private static final String FREQUENCY = "frequency";
	
	/**
	 * Return base (default) value
	 * 
	 * @return CounterDisplay
	 */
	public static CounterDisplay base() {
		return accumulate;
	}
	
	/**
	 * Return abbreviation associated with counter display
	 * 
	 * @param counterDisplay operation name
	 * @return abbreviation string
	 */
	public static String getAbbreviation(String counterDisplay) {
		// Exact, case-sensitive match, unlike getDisplay(). Accumulate, null and unknown names all
		// give "", so accumulate never gets ".acc" here.
		if (counterDisplay == null)
			return "";
		if (average.toString().equals(counterDisplay))
			return ".avg";
		if (hertz.toString().equals(counterDisplay))
			return ".hz";
		if (maximum.toString().equals(counterDisplay))
			return ".max";
		if (minimum.toString().equals(counterDisplay))
			return ".min";
		return "";
	}

	/**
	 * Return abbreviation associated with counter display
	 * 
	 * @return abbreviation string
	 */
	public String getAbbreviation() {
		return getAbbreviation(toString());
	}

	/**
	 * Return operation type associated with a name
	 * 
	 * @param operation
	 * @return CounterDisplay type
	 */
	public static CounterDisplay getDisplay(String operation) {
		// Case-insensitive. Null or unrecognised names give accumulate, and "frequency" is an
		// alias for maximum.
		if (operation == null)
			return accumulate;
		if (operation.equalsIgnoreCase(average.toString()))
			return average;
		if (operation.equalsIgnoreCase(hertz.toString()))
			return hertz;
		if (operation.equalsIgnoreCase(maximum.toString())
				|| operation.equalsIgnoreCase(FREQUENCY))
			return maximum;
		if (operation.equalsIgnoreCase(minimum.toString()))
			return minimum;
		return accumulate;
	}
	
	/**
	 * Returns true if the counter accumulates
	 * @return boolean
	 */
	public boolean isAccumulate() {
		switch (this) {
		case accumulate:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns true if the counter displays Hz rather than the value
	 * @return boolean
	 */
	public boolean isHertz() {
		switch (this) {
		case hertz:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true if the counter displays average
	 * @return boolean
	 */
	public boolean isAverage() {
		switch (this) {
		case average:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true if the counter is maximum value
	 * @return boolean
	 */
	public boolean isMaximum() {
		switch (this) {
		case maximum:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true if the counter is minimum value
	 * @return boolean
	 */
	public boolean isMinimum() {
		switch (this) {
		case minimum:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns true if the isAccumulate() or hertz
	 * @return boolean
	 */
	public boolean isTypeSummation() {
		// Accumulate and hertz are summation types, and the other three are value types
		// (isTypeValue), so each constant falls in exactly one group.
		return (!isAccumulate() && !isHertz()) ? false : true;
	}
	
	/**
	 * Returns true if the isMaximum() or isMinimum() or isAverage()
	 * @return boolean
	 */
	public boolean isTypeValue() {
		return (!isMaximum() && !isMinimum() && !isAverage()) ? false : true;
	}
	
	/**
	 * Returns the counter type for a name
	 * @param name
	 * @return CounterDisplay
	 */	
	public static CounterDisplay getCounterType(String name) {
		// Reads the display from a name suffix, e.g. "cpu_load.max" gives maximum. No known suffix
		// gives accumulate.
		CounterDisplay counterType = accumulate;
		if (name.endsWith(".acc")) {
			counterType = accumulate;
		} else if (name.endsWith(".avg")) {
			counterType = average;
		} else if (name.endsWith(".hz")) {
			counterType = hertz;
		} else if (name.endsWith(".max")) {
			counterType = maximum;
		} else if (name.endsWith(".min")) {
			counterType = minimum;
		}
		return counterType;
	}
	
    /**
     * Strips a display extension (.avg, .acc, .hz, .max, .min) from the name
     *
     * @return name without the extension
     */
    public static String getCounterNoExt(String name) {
		// Removes at most one suffix, by its length, e.g. "cpu_freq.hz" gives "cpu_freq".
		// "a.max.avg" keeps ".max".
		if (name.endsWith(".avg")) {
			name = name.substring(0, name.length() - 4);
		} else if (name.endsWith(".acc")) {
			name = name.substring(0, name.length() - 4);
		} else if (name.endsWith(".hz")) {
			name = name.substring(0, name.length() - 3);
		} else if (name.endsWith(".max")) {
			name = name.substring(0, name.length() - 4);
		} else if (name.endsWith(".min")) {
			name = name.substring(0, name.length() - 4);
		}
        return name;
    }	
	
	/**
	 * Returns the data selection prefix for this display
	 * @return selection prefix
	 */
	public String getSelection() {
		// Hertz shares the "/data_" prefix with accumulate.
		switch (this) {
		case accumulate:
			return "/data_";
		case average:
			return "/average_";
		case hertz:
			return "/data_";
		case maximum:
			return "/maximum_";
		case minimum:
			return "/minimum_";
		}
		// Reached only by a constant that has no case above.
		return "invalid";
	}
	
	/**
	 * Returns enum as string
	 */
	@Override
	public String toString() {
		return name();
	}
}
