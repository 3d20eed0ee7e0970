package com.belbelio.streamline.model;

/**
 * Interface for classes that need to be notified of Timeline config data changes.
 */
public interface TimelineConfigListener {
	/**
	 * Passed as chartID to mean every chart changed. Implementations must handle it instead of
	 * treating it as one chart's ID.
	 */
	public static final String ALL = "*";

	/**
	 * Called when the timeline configuration for this given chart ID has been updated.
	 * @param analysis the analysis in which the timeline configuration has been changed.
	 * @param chartID the chart ID that has been modified, or <code>ALL</code> to signify the update of all charts
	 */
	void timelineConfigChanged(Analysis analysis, String chartID);
}
