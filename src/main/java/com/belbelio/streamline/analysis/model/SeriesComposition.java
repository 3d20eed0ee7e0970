/*
 * Names the two ways a data series joins the chart, stacked or overlay, with stacked as the
 * default from base().
 */
package com.belbelio.streamline.analysis.model;

/**
 * Composition (overlay,stacked) of data series to the global chart
 */
public enum SeriesComposition {
	stacked,
	overlay;
	
	public static SeriesComposition base() { return SeriesComposition.stacked; }
	
	/**
	 * A null name gives base(), "overlay" in any letter case gives overlay, and any other text
	 * falls back to stacked.
	 */
	public static SeriesComposition getSeriesComposition(final String name) {
		SeriesComposition composition;
		
		if (name == null)
			composition = SeriesComposition.base();
		else if (name.equalsIgnoreCase(overlay.toString()))
			composition = SeriesComposition.overlay;
		else
			composition = SeriesComposition.stacked;
		
		return composition;
	}

	public boolean isStacked() {
		switch (this) {
			case stacked: return true;
			default: return false;
		}
	}

	public boolean isOverlay() {
		switch (this) {
			case overlay: return true;
			default: return false;
		}
	}
	
	@Override
	public String toString() { return this.name(); }
}
