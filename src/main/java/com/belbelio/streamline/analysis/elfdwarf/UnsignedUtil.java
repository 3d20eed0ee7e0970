package com.belbelio.streamline.analysis.elfdwarf;

/**
 * Utility functions to compare long integers as unsigned.
 */
public class UnsignedUtil {

	/**
	 * Compare two long integers
	 * @param x - left-side value
	 * @param y - right-side value
	 * @return true if x &lt;= y (unsigned)
	 */
	public static final boolean lessOrEqualTo(long x, long y) {
		// Signed and unsigned order differ only when the operands' signs differ. XOR-ing both sign
		// bits flips the signed result exactly then; e.g. -1 <= 1 is true signed but false here,
		// since 0xFFFFFFFFFFFFFFFF is the largest unsigned value.
		return ((x < 0) ^ (y < 0) ^ (x <= y));
	}

	/**
	 * Compare two long integers
	 * @param x - left-side value
	 * @param y - right-side value
	 * @return true if x &gt;= y (unsigned)
	 */
	public static final boolean greaterOrEqualTo(long x, long y) {
		return ((x < 0) ^ (y < 0) ^ (x >= y));
	}

	/**
	 * Compare two long integers
	 * @param x - left-side value
	 * @param y - right-side value
	 * @return true if x &lt; y (unsigned)
	 */
	public static final boolean lessThan(long x, long y) {
		return ((x < 0) ^ (y < 0) ^ (x < y));
	}

	/**
	 * Compare two long integers
	 * @param x - left-side value
	 * @param y - right-side value
	 * @return true if x &gt; y (unsigned)
	 */
	public static final boolean greaterThan(long x, long y) {
		return ((x < 0) ^ (y < 0) ^ (x > y));
	}
}
