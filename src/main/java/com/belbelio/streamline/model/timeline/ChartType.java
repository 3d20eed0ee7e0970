package com.belbelio.streamline.model.timeline;

public enum ChartType {
	OVERLAY,
	STACKED,
	BAR;

	/**
	 * Matches case-insensitively, so "Bar" gives BAR; null or unmatched text gives STACKED.
	 */
	public static ChartType get(String string) {
		if (string != null) {
			string = string.toLowerCase();
			for (ChartType value : values()) {
				if (value.name().toLowerCase().equals(string)) {
					return value;
				}
			}
		}
		return STACKED;
	}

	/**
	 * Lowercase name, a form that get accepts back.
	 */
	public String toString() {
		return super.toString().toLowerCase();
	}

	public String getPresentationName() {
		return ChartType_LS.toString(this);
	}
}
