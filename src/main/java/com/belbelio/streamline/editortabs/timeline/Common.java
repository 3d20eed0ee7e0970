package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;

public class Common {

	public static final String EMPTY = "";

	public static final String CHART_CONFIG_FILE_CHILD = "timeline/counters";

	public static final int OS_GENERIC = 0x00;
	public static final int OS_WIN_XP = 0x01;
	public static final int OS_WIN_7 = 0x02;
	public static final int OS_MAC_OS_X = 0x03;
	public static final int OS_LINUX = 0x04;


	// Characteristics of the static slot timeline
	public static final double DEFAULT_SLOT_WIDTH = 5;

	// time line region height in pixels
	public static final double TIMELINE_HEIGHT = 30;

	// Chart height in pixels
	public static final double CHART_MARGIN = 0;
	public static final double CHART_HEGIHT = 59;

	// Visual annotations in px
	public static final double VISUAL_ANNOTATION_HEIGHT = 85;

	// Process thread height in px
	public static final double THREAD_HEIGHT = 19;

	// Divider height in px
	public static final double DIVIDER_HEIGHT = 26;

	// Process area min height in px
	public static final double PROCESS_AREA_MIN_HEIGHT = 55;


	// drop areas
	public static final int DIRECTION_UP = -1;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_NONE = 0;

		// Events descriptors
		public static final String EVENT_DESCRIPTOR_ANIMATION_CYCLE_COMPLETE = "animation_cycle_complete";
		public static final String EVENT_DESCRIPTOR_MOUSE_DOWN = "mouse_down";


	/**
	 * Create a position in time in a given scale
	 */
	public static String getPositionTime(long position, int scale) {
		// Scale is positions per second, e.g. position 250 at scale 1000 gives 250000
		// microseconds; negative positions give an empty string.
		return (position >= 0) ?
			NumberUtils.formatMicroseconds((1000000 * position) / scale, 0, true) :
				Common.EMPTY;
	}

	/**
	 * Creates a timer scale string
	 */
	public static String formatResolution(int value, boolean shift) {
		// Value is taken as ticks per second and shown as one tick's duration, e.g. 1000 gives 1ms
		// and 20000 gives 50µs; each division runs only when value is above 1, so 0 gives
		// "0s".
		String resolution;

	    if (shift) {
			if (value > 1000) {
				resolution = String.format(Common_LS.RESOLUTION, new Integer(1000000 / value), "\u00b5s");
			} else if (value > 1) {
				resolution = String.format(Common_LS.RESOLUTION, new Integer(1000 / value), "ms");
			} else {
				resolution = String.format(Common_LS.RESOLUTION, new Integer(value), "s");
			}
	    } else {
			// The unshifted branch uses the same thresholds, so 1000 gives 1ms here and 10 gives
			// 100ms.
			if (value > 1000) {
				resolution = String.format("%d%s", new Integer(1000000 / value), "\u00b5s");
			} else if (value > 1) {
				resolution = String.format("%d%s", new Integer(1000 / value), "ms");
			} else {
				resolution = String.format("%d%s", new Integer(value), "s");
			}
	    }

		return resolution;
	}

	public static int getOS() {
	    // Only these exact lowercase names are recognised; any other system, including other
	    // Windows releases, maps to OS_GENERIC.
	    String os = System.getProperty("os.name").toLowerCase();

	    if (os.equals("windows xp"))
	    	return OS_WIN_XP;
	    else if (os.equals("windows 7"))
	    	return OS_WIN_7;
	    else if (os.equals("mac os x"))
	    	return OS_MAC_OS_X;
	    else if (os.equals("linux"))
	    	return OS_LINUX;


		return OS_GENERIC;
	}


	public static String generateCoreTooltip(int coreId) {
		// -1 stands for all cores and -2 for none; any other negative id gives an empty string.
		if (coreId >= 0) {
			// one core
			return String.format(Common_LS.CORE_TOOL_TIP, coreId);

		} else if (coreId == -1) {
			// all cores
			return Common_LS.MULTICORE_TOOL_TIP;
		} else if (coreId == -2) {
			// no cores
			return Common_LS.UNASSIGNED_TOOL_TIP;
		}

		// unknow
		return Common.EMPTY;
	}

	public static String generateClusterTooltip(String cluster, int clusterId, int coreId) {
		// A null cluster name falls back to the plain core tooltip only when coreId is
		// non-negative; any negative coreId is shown as the whole cluster.
		if (coreId >= 0) {
			// one core in cluster
			if (cluster == null) {
				return generateCoreTooltip(coreId);
			}
			return String.format(Common_LS.CLUSTER_CORE_TOOL_TIP, coreId, cluster);

		} else {
			// whole cluster
			return String.format(Common_LS.CLUSTER_TOOL_TIP, clusterId, cluster);

		}
	}
}
