/*
 * Builds one closed polygon per chart source over slots start to stop, plus the vertical range
 * used to scale them. The constructor uses bar vertices for BAR charts and stacked vertices for
 * every other type. Each builder calls prepareRange, reads values through ChartData, returns the
 * vertex arrays and, as a side effect, fills the color, source count and plateau fields. For a
 * zoom animation, updateVerticesForZoomInStartState must run before
 * updateVerticesForZoomInEndState. The start step pads the current polygons with interpolated
 * points and records the zoomed slot range, and the end step reads that range and the padded
 * length.
 */
package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.ChartSource;
import com.belbelio.streamline.model.chart.CounterChart;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.vision.ViColor;

import java.util.List;

public class GraphPolygon
{
	/**
	 * One flat array per source of x,y pairs. The first half runs left to right, and the second
	 * half is filled from the end backwards, so reading the array in order walks a closed outline.
	 */
	private double[][] mVertices;
	private ViColor[] mSourceColors;
	private ChartType mChartType;
	/**
	 * Top of the y range as returned by computePlateau; mScalePlateau keeps the limit without the
	 * lower-bound adjustment.
	 */
	private double mPlateau;
	private double mPlateauLower;
	private double mScalePlateau;
	private int mSourceCount;
	/**
	 * The zoom start state sets these to the first slot inside the zoomed range and the first slot
	 * after it; both are -1 while unset.
	 */
	private int mMorphDataStartIndex = -1;
	private int mMorphDataStopIndex = -1;
	/**
	 * The constructor always replaces this default; its reciprocal is the bar width in slot units.
	 */
	private double mSlotWidth = 5.0;
	private boolean mPercentage;

	public GraphPolygon(ChartData data, int start, int stop, int core, String cluster, double slotWidth)
	{
		mChartType = data.getChart().getType();
		mSlotWidth = slotWidth;
		switch (mChartType) {
		case BAR:
			mVertices = calculateBarVertices(data, start, stop, core, cluster);
			break;
		default:
			mVertices = calculateStackedVertices(data, start, stop, core, cluster);
		}
	}

	private double[][] calculateStackedVertices(ChartData data, int start, int stop, int core, String cluster)
	{
		Chart timeline = data.getChart();
		List<ChartSource> sources = timeline.getSources();
		// Running total per slot across the sources handled so far, which stacks each source's
		// band on top of the earlier ones.
		double[] values = new double[Math.max(stop + 1 - start, 0)];
		mSourceCount = sources.size();
		mPlateauLower = data.getLower();
		mSourceColors = new ViColor[sources.size()];

		// Assign the source values to the vertices.
		data.prepareRange(start, stop);
		// Four doubles per slot, one x,y pair per edge; stop must not be below start, or this
		// array size is negative and allocation throws.
		double[][] vertices = new double[sources.size()][(stop - start) * 4];
		for (int s = 0; s < mSourceCount; s++) {
			int forwardIndex = 0;
			int backwardIndex = vertices[0].length - 1;
			for (int i = start; i < stop; i++) {
				int index = i - start;
				// The lower edge sits at the earlier sources' total: values 3 then 2 at one slot
				// give source 0 the band 0 to 3 and source 1 the band 3 to 5.
				vertices[s][forwardIndex++] = i; // top-left vertex-x
				vertices[s][forwardIndex++] = values[index]; // top-left vertex-y
				double value = 0.0;

				// A negative core with a cluster name reads the cluster's value; otherwise the
				// core index is used, including a negative core with no cluster.
				if (core <= -1 && cluster != null) {
					value = data.getValue(i, sources.get(s), cluster);
				} else {
					value = data.getValue(i, sources.get(s), core);
				}

				values[index] += value;
				// The upper edge is written from the array's end, so the return path of the
				// outline comes out in reverse slot order.
				vertices[s][backwardIndex--] = values[index]; // top-right vertex-y
				vertices[s][backwardIndex--] = i; // top-right vertex-x
			}

			// Update the source color.
			mSourceColors[s] = new ViColor(sources.get(s).getRGB().red, sources.get(s).getRGB().green,
					sources.get(s).getRGB().blue);
		}
		mPlateau = computePlateau(timeline.isPercentage(), determineLimit(data, core, cluster), mPlateauLower);
		return vertices;
	}
	
	/**
	 * Like the stacked builder but without accumulation: each source's lower edge stays at 0 and
	 * its upper edge is its own value, so bands overlap instead of stacking.
	 */
	private double[][] calculateOverlayVertices(ChartData data, int start, int stop, int core, String cluster)
	{
		Chart timeline = data.getChart();
		List<ChartSource> sources = timeline.getSources();
		mSourceCount = sources.size();
		mPlateauLower = data.getLower();
		mSourceColors = new ViColor[sources.size()];

		// Assign the source values to the vertices.
		data.prepareRange(start, stop);
		double[][] vertices = new double[sources.size()][(stop - start) * 4];
		for (int s = 0; s < mSourceCount; s++) {
			int forwardIndex = 0;
			int backwardIndex = vertices[0].length - 1;
			for (int i = start; i < stop; i++) {
				vertices[s][forwardIndex++] = i; // top-left vertex-x
				vertices[s][forwardIndex++] = 0; // top-left vertex-y
				double value = 0.0;

				if (core <= -1 && cluster != null) {
					value = data.getValue(i, sources.get(s), cluster);
				} else {
					value = data.getValue(i, sources.get(s), core);
				}
				vertices[s][backwardIndex--] = value; // top-right vertex-y
				vertices[s][backwardIndex--] = i; // top-right vertex-x
			}

			// Update the source color.
			mSourceColors[s] = new ViColor(sources.get(s).getRGB().red, sources.get(s).getRGB().green,
					sources.get(s).getRGB().blue);
		}
		mPlateau = computePlateau(timeline.isPercentage(), determineLimit(data, core, cluster), mPlateauLower);
		return vertices;
	}

	private double[][] calculateBarVertices(ChartData data, int start, int stop, int core, String cluster)
	{
		Chart timeline = data.getChart();
		List<ChartSource> sources = timeline.getSources();
		double[] values = new double[Math.max(stop + 1 - start, 0)];
		mSourceCount = sources.size();
		mPlateauLower = data.getLower();
		mSourceColors = new ViColor[sources.size()];

		// Assign the source values to the vertices.
		data.prepareRange(start, stop);
		// Sixteen doubles per slot: four corners written forward and the same four mirrored from
		// the end.
		double[][] vertices = new double[sources.size()][(stop - start) * 16];
		// With a slot width of 5 this is 0.2, so the bar at slot 7 spans x 7 to 7.2.
		double offsetAdjustment = 1 / mSlotWidth;
		for (int s = 0; s < mSourceCount; s++) {
			int forwardIndex = 0;
			int backwardIndex = vertices[0].length - 1;
			for (int i = start; i < stop; i++) {
				int index = i - start;

				vertices[s][forwardIndex++] = i; // bottom-left vertex-x
				vertices[s][forwardIndex++] = 0; // bottom-left vertex-y
				vertices[s][forwardIndex++] = i + offsetAdjustment; // bottom-right vertex-x
				vertices[s][forwardIndex++] = 0; // bottom-right vertex-y
				vertices[s][forwardIndex++] = i + offsetAdjustment; // top-right vertex-x
				// Forward corners use the total before this source, and the backward corners the
				// total after adding it.
				vertices[s][forwardIndex++] = values[index]; // top-right vertex-y
				vertices[s][forwardIndex++] = 1 + i; // top-left vertex-x
				vertices[s][forwardIndex++] = values[index]; // top-left vertex-y
				double value = 0.0;

				if (core <= -1 && cluster != null) {
					value = data.getValue(i, sources.get(s), cluster);
				} else {
					value = data.getValue(i, sources.get(s), core);
				}

				values[index] += value;
				vertices[s][backwardIndex--] = 0; // bottom-left vertex-y
				vertices[s][backwardIndex--] = i; // bottom-left vertex-x
				vertices[s][backwardIndex--] = 0; // bottom-right vertex-y
				vertices[s][backwardIndex--] = i + offsetAdjustment; // bottom-right vertex-x
				vertices[s][backwardIndex--] = values[index]; // top-right vertex-y
				vertices[s][backwardIndex--] = i + offsetAdjustment; // top-right vertex-x
				vertices[s][backwardIndex--] = values[index]; // top-left vertex-y
				vertices[s][backwardIndex--] = 1 + i; // top-left vertex-x
			}

			// Update the source color.
			mSourceColors[s] = new ViColor(sources.get(s).getRGB().red, sources.get(s).getRGB().green,
					sources.get(s).getRGB().blue);
		}
		mPlateau = computePlateau(timeline.isPercentage(), determineLimit(data, core, cluster), mPlateauLower);
		return vertices;
	}

	/**
	 * Returns the full limit for the aggregate view and the split limit when a single core is
	 * selected; for core-averaged counters a cluster also selects the split limit. Non-soloable
	 * charts are cast to CounterChart, so they must be of that type.
	 */
	private double determineLimit(ChartData data, int core, String cluster)
	{
		double result;

		if (!data.getChart().isSoloable()) {
			if (((CounterChart)data.getChart()).isCoreAveraged()) {
				result = (core < 0 && cluster == null) ? data.getLimit() : data.getSplitLimit();
			} else {
				result = core < 0 ? data.getLimit() : data.getSplitLimit();
			}
		} else {
			result = core < 0 ? data.getLimit() : data.getSplitLimit();
		}

		return result;
	}

	/**
	 * Treats mVertices as four doubles per slot, the stacked layout, and inserts scale - 1 points
	 * after each slot from start to stop on both edges, adding (stop - start + 1) * (scale - 1) *
	 * 4 doubles.
	 */
	public void updateVerticesForZoomInStartState(int start, int stop, int scale)
	{
		double[][] vertices = new double[mVertices.length][mVertices[0].length + (stop - start) * (scale -1) * 4 + (scale - 1) * 4];
		int max = mVertices[0].length / 4;
		mMorphDataStartIndex = -1;
		mMorphDataStopIndex = -1;
		for (int s = 0; s < vertices.length; s++) {
		 	int readIndexA = 0;
		 	int readIndexB = mVertices[0].length - 1;
		 	int writeIndexA = 0;
		 	int writeIndexB = vertices[0].length - 1;
			for (int i = 0; i < max; i++) {
				if (i >= start && i <= stop) {
					// Both morph indices are set only on their first match, so the first source
					// fixes them for all sources.
					if (mMorphDataStartIndex == -1) {
						mMorphDataStartIndex = i;
					}
					vertices[s][writeIndexA++] = mVertices[s][readIndexA++]; // top-left vertex-x
					vertices[s][writeIndexA++] = mVertices[s][readIndexA++]; // top-left vertex-y
					vertices[s][writeIndexB--] = mVertices[s][readIndexB--]; // top-right vertex-y
					vertices[s][writeIndexB--] = mVertices[s][readIndexB--]; // top-right vertex-x
					double incrementX = 0;
					double incrementY = 0;
					double x = 0;
					double y = 0;

					// readIndexA now points at the next slot's x, so each step is a 1/scale share
					// of the gap; with scale 4, x from 10 to 11 and y from 0 to 8, the inserted
					// points are (10.25, 2), (10.5, 4) and (10.75, 6).
					incrementX = (mVertices[s][readIndexA] - mVertices[s][readIndexA - 2]) / scale;
					incrementY = (mVertices[s][readIndexA + 1] - mVertices[s][readIndexA - 1]) / scale;
					x = mVertices[s][readIndexA - 2] + incrementX;
					y = mVertices[s][readIndexA - 1] + incrementY;

					for (int v = 0; v < scale - 1; v++) {
						vertices[s][writeIndexA++] = x;
						vertices[s][writeIndexA++] = y;
						x += incrementX;
						y += incrementY;
					}

					// In the backward half, readIndexB sits on the next slot's y with that slot's
					// x just below it and the current pair just above, so the same interpolation
					// runs mirrored.
					incrementX = (mVertices[s][readIndexB - 1] - mVertices[s][readIndexB + 1]) / scale;
					incrementY = (mVertices[s][readIndexB] - mVertices[s][readIndexB + 2]) / scale;
					x = mVertices[s][readIndexB + 1] + incrementX;
					y = mVertices[s][readIndexB + 2] + incrementY;

					for (int v = 0; v < scale - 1; v++) {
						vertices[s][writeIndexB--] = y;
						vertices[s][writeIndexB--] = x;
						x += incrementX;
						y += incrementY;
					}
				} else {
					if (mMorphDataStartIndex > -1 && mMorphDataStopIndex == -1) {
						// If the zoomed range reaches the last slot, this index stays -1.
						mMorphDataStopIndex = i;
					}
					vertices[s][writeIndexA++] = mVertices[s][readIndexA++]; // top-left vertex-x
					vertices[s][writeIndexA++] = mVertices[s][readIndexA++]; // top-left vertex-y
					vertices[s][writeIndexB--] = mVertices[s][readIndexB--]; // top-right vertex-y
					vertices[s][writeIndexB--] = mVertices[s][readIndexB--]; // top-right vertex-x
				}
			}
		}
		mVertices = vertices;
	}

	/**
	 * Recomputes stacked vertices for the new range, which also refreshes colors and plateau. It
	 * spreads them into an array as long as the padded start-state array, so both states line up
	 * vertex by vertex.
	 */
	public void updateVerticesForZoomInEndState(ChartData data, int start, int stop, int core, String cluster)
	{
		double[][] vertices = calculateStackedVertices(data, start, stop, core,cluster);
		int max = mVertices[0].length / 4;
		mVertices = new double[vertices.length][mVertices[0].length];
		// Integer arithmetic truncates here: a start index of 3 becomes 30 / 4 = 7.
		mMorphDataStartIndex = mMorphDataStartIndex * 10 / 4;
		mMorphDataStopIndex = mMorphDataStopIndex * 10 / 4;
		for (int s = 0; s < mVertices.length; s++) {
		 	int readIndexA = 0;
		 	int readIndexB = vertices[0].length - 1;
		 	int writeIndexA = 0;
		 	int writeIndexB = mVertices[0].length - 1;
			for (int i = 0; i < max; i++) {
				// Slots before the scaled start collapse to (-1, 0) and slots after the scaled
				// stop to (stop + 1, 0); slots between take the new vertices in order.
				if (i < mMorphDataStartIndex) {
					mVertices[s][writeIndexA++] = -1; // top-left vertex-x
					mVertices[s][writeIndexA++] = 0;  // top-left vertex-y
					mVertices[s][writeIndexB--] = 0;  // top-right vertex-y
					mVertices[s][writeIndexB--] = -1; // top-right vertex-x
				} else if (i > mMorphDataStopIndex) {
					mVertices[s][writeIndexA++] = stop + 1; // top-left vertex-x
					mVertices[s][writeIndexA++] = 0;        // top-left vertex-y
					mVertices[s][writeIndexB--] = 0;        // top-right vertex-y
					mVertices[s][writeIndexB--] = stop + 1; // top-right vertex-x
				} else {
					mVertices[s][writeIndexA++] = vertices[s][readIndexA++]; // top-left vertex-x
					mVertices[s][writeIndexA++] = vertices[s][readIndexA++]; // top-left vertex-y
					mVertices[s][writeIndexB--] = vertices[s][readIndexB--]; // top-right vertex-y
					mVertices[s][writeIndexB--] = vertices[s][readIndexB--]; // top-right vertex-x
				}
			}
		}
	}

	/**
	 * Also sets mPercentage and mScalePlateau. Percentage charts use the limit unchanged.
	 * Otherwise mScalePlateau is NumberUtils.calculateLimit of the limit, and the returned plateau
	 * applies calculateLimit to the span above lower, then adds lower back.
	 */
	private final double computePlateau(boolean isPercentage, double limit, double lower)
	{
		if (isPercentage) {
			mPercentage = true;
			mScalePlateau = limit;
			return mScalePlateau;
		} else {
			mPercentage = false;
			mScalePlateau = limit;
			mScalePlateau = NumberUtils.calculateLimit(mScalePlateau);

			limit -= lower;
			limit = NumberUtils.calculateLimit(limit) + lower;

			return limit;
		}
	}

	/**
	 * Returns the internal arrays themselves, so any change the caller makes alters this polygon.
	 */
	public double[][] getVertices()
	{
		return mVertices;
	}


	public ViColor[] getSourceColors()
	{
		return mSourceColors;
	}

	public boolean isPercentage()
	{
		return mPercentage;
	}

	public double getPlateau()
	{
		return mPlateau;
	}

	public double getPlateauLower()
	{
		return mPlateauLower;
	}

	public double getScalePlateau()
	{
		return mScalePlateau;
	}
}
