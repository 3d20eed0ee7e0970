/*
 * Pairs a display label with a color in two public, mutable fields.
 */
package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.vision.ViColor;

public class AnnotationSummary {
	public String label;
	public ViColor color;

	public AnnotationSummary(String aLabel, ViColor aColor) {
		label = aLabel;
		color = aColor;
	}
}
