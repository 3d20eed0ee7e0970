/*
 * Supplies colors for core and cluster affinity drawing. Colors for cores 1 to 7 are derived from
 * a base blue, either by shifting its hue and value or by darkening white. Each is computed on
 * first request and then kept in a static field. Any other core number, including 0 and negatives,
 * shares the base color. Cluster 1 gets yellow and every other cluster id gets red.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.vision.ViColor;

public abstract class CoreAffinityColors {

	private static final ViColor CORE_COLOR = new ViColor(0.19, 0.38, 0.75);
	private static final ViColor XRAY_BORDER_COLOR = new ViColor(0.15, 0.32, 0.56);

	// By default, up to 8 cores will be supported,
	private static ViColor CORE_0_COLOR = null;
	private static ViColor CORE_1_COLOR = null;
	private static ViColor CORE_2_COLOR = null;
	private static ViColor CORE_3_COLOR = null;
	private static ViColor CORE_4_COLOR = null;
	private static ViColor CORE_5_COLOR = null;
	private static ViColor CORE_6_COLOR = null;
	private static ViColor CORE_7_COLOR = null;

	// clusters colors
	private static final ViColor CLUSTER_0_COLOR = new ViColor(0.95, 0, 0);
	private static final ViColor CLUSTER_1_COLOR = new ViColor(1, 0.9, 0);



	/**
	 * Determine a large color set for core affinities. Because this value
	 * is created & used often, it is programmatically done.
	 */
	private static ViColor calculateCoreColor(int core) {
		switch (core) {
			// Cases 1 to 3 keep the base saturation and move the hue by -60, +60 and -190. Cases 2
			// and 3 also raise the value by 0.2 and 0.3.
			case 1: return ViColor.colorWithHSV(
					ViColor.getHue(CORE_COLOR) - 60,
					ViColor.getSaturation(CORE_COLOR),
					ViColor.getValue(CORE_COLOR));

			case 2: return ViColor.colorWithHSV(
					ViColor.getHue(CORE_COLOR) + 60,
					ViColor.getSaturation(CORE_COLOR),
					ViColor.getValue(CORE_COLOR) + 0.2);

			case 3: return ViColor.colorWithHSV(
					ViColor.getHue(CORE_COLOR) - 190,
					ViColor.getSaturation(CORE_COLOR),
					ViColor.getValue(CORE_COLOR) + 0.3);

			// Cases 4 to 7 run from plain white through three versions darkened by 0.25, 0.50 and
			// 0.75.
			case 4: return ViColor.whiteColor();

			case 5: return ViColor.darkenColor(ViColor.whiteColor(), 0.25);

			case 6: return ViColor.darkenColor(ViColor.whiteColor(), 0.50);

			case 7: return ViColor.darkenColor(ViColor.whiteColor(), 0.75);

			default: return CORE_COLOR;
		}
	}

	// lazily computed and cached color of a core
	public static ViColor getCoreColor(int core) {
		switch(core) {
			case 1: if (CORE_1_COLOR == null) {
						CORE_1_COLOR = calculateCoreColor(1);
					}
					return CORE_1_COLOR;

			case 2: if (CORE_2_COLOR == null) {
						CORE_2_COLOR = calculateCoreColor(2);
					}
					return CORE_2_COLOR;

			case 3: if (CORE_3_COLOR == null) {
						CORE_3_COLOR = calculateCoreColor(3);
					}
					return CORE_3_COLOR;

			case 4: if (CORE_4_COLOR == null) {
						CORE_4_COLOR = calculateCoreColor(4);
					}
					return CORE_4_COLOR;

			case 5: if (CORE_5_COLOR == null) {
						CORE_5_COLOR = calculateCoreColor(5);
					}
					return CORE_5_COLOR;

			case 6: if (CORE_6_COLOR == null) {
						CORE_6_COLOR = calculateCoreColor(6);
					}
					return CORE_6_COLOR;

			case 7: if (CORE_7_COLOR == null) {
						CORE_7_COLOR = calculateCoreColor(7);
					}
					return CORE_7_COLOR;

			// Every core number outside 1 to 7 lands here and shares one cached entry, which
			// calculateCoreColor resolves to the base color.
			default:
				if (CORE_0_COLOR == null) {
					CORE_0_COLOR = calculateCoreColor(0);
				}
				return CORE_0_COLOR;
		}
	}

	public static ViColor getClusterColor(int clusterId) {
		switch(clusterId) {
			case 1: return CLUSTER_1_COLOR;
			default: return CLUSTER_0_COLOR;
		}
	}

	public static ViColor getXrayBorderColor() {
		return XRAY_BORDER_COLOR;
	}

	/**
	 * Unlike the core colors, this one is rebuilt on each call: the base color with its hue moved
	 * by -23 and its value raised by 0.2.
	 */
	public static ViColor getXrayGlowColor() {
		return ViColor.colorWithHSV(
				ViColor.getHue(CORE_COLOR) - 23,
				ViColor.getSaturation(CORE_COLOR),
				ViColor.getValue(CORE_COLOR) + 0.2);
	}

}
