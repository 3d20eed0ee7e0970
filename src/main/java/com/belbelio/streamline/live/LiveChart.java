/*
 * Holds one live chart's state: its title, unit, series, rendering options and the largest
 * per-core and aggregate values seen.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.analysis.model.RenderingType;
import com.belbelio.streamline.analysis.model.SeriesComposition;

import java.util.ArrayList;

class LiveChart {
	public String mTitle;
	public String mUnit;
	public ArrayList<Series> mSeries = new ArrayList<Series>();
	/**
	 * Both limits start at 1.0 and are raised as larger samples arrive.
	 */
	public double mAggregateLimit = 1.0;
	public double mPerCoreLimit = 1.0;
	public RenderingType mRenderingType;
	public boolean mPercentage;
	public SeriesComposition mSeriesComposition;
}
