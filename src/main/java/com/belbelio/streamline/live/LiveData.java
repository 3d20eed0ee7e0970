package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.analysis.model.RenderingType;
import com.belbelio.streamline.analysis.model.SeriesComposition;
import com.belbelio.streamline.model.chart.ColorWheel;
import com.belbelio.streamline.model.chart.Formatter;
import com.belbelio.streamline.model.session.KeepOptions;
import com.belbelio.streamline.vision.ViColor;

import gnu.trove.TLongArrayList;

import java.util.ArrayList;

import org.eclipse.swt.graphics.RGB;

/**
 * Groups PreLiveData sources into charts by title. It caches each series' values per core, divided
 * by the source's value modifier, and pulls them in only when first requested.
 */
public class LiveData {

	private PreLiveData mPreLiveData; // Contains the raw samples
	private int mNumSources = 0;
	private ArrayList<LiveChart> mCharts = new ArrayList<LiveChart>();

	protected int mAggregateCore;

	public LiveData(PreLiveData preLiveData, boolean isView) {
		// These are the actual samples
		mPreLiveData = preLiveData;
		mNumSources = preLiveData.getNumSources();
		// The core index equal to mNumCores selects the aggregate values; the getData and
		// getDataPoint overloads without a core argument use it.
		mAggregateCore = preLiveData.mNumCores;

		ColorWheel colorWheel = new ColorWheel();

		for (int source = 0; source < mNumSources; source++) {

			// Find the chart with the title of the new source we're adding. If
			// there's no chart, chartPos == size.
			int size = mCharts.size();
			// Sources with equal titles share one chart. This is a linear search, so building
			// takes time quadratic in the number of sources.
			int chartPos = 0;
			for (; chartPos < size; chartPos++) {
				if (mCharts.get(chartPos).mTitle.equals(mPreLiveData.getTitle(source))) {
					break;
				}
			}

			LiveChart chart;
			Series ls = new Series(preLiveData.mNumCores);

			if (size == chartPos) {
				chart = new LiveChart();
				mCharts.add(chart);
				chart.mTitle = mPreLiveData.getTitle(source);
				chart.mUnit = mPreLiveData.getUnit(source);
			} else {
				chart = mCharts.get(chartPos);
				// A later source whose unit differs from the chart's blanks the chart unit.
				combineUnits(chart, mPreLiveData.getUnit(source));
			}

			// Pointer back to source in preLiveData.
			ls.mPreLiveSource = source;
			ls.mUnit = mPreLiveData.getUnit(source);
			if (ls.mUnit == null)
				ls.mUnit = ""; // Can't be null!

			ls.mColor = mPreLiveData.getColor(source);

			// Find unique color for the new chart/source combo
			if (!mPreLiveData.getTitle(source).contentEquals("CPU Activity"))
				ls.mColor = colorWheel.getNextColor(ls.mColor, size != chartPos);

			chart.mSeries.add(ls);

			// May override the default type of rendering.
			if (0 < source) {
				if (mPreLiveData.getRenderingType(source) != RenderingType.base()) {
					chart.mRenderingType = mPreLiveData.getRenderingType(source);
				}
			}

			// May override the series composition nature of the chart
			if (0 < source) {
				if (mPreLiveData.getSeriesComposition(source) != SeriesComposition.base()) {
					chart.mSeriesComposition = mPreLiveData.getSeriesComposition(source);
				}
			}

			// Check data if we need to add a '%' sign to the data labels
			chart.mPercentage = mPreLiveData.isPercentage(source);
		}

		// Force overlay composition for clock and channel charts
		if (isView) {
			// Runs only after every source is placed, because it inspects all series of each
			// chart.
			implementHackForIsOverlay();
		}
	}

	public int getNumberOfCharts() {
		return mCharts.size();
	}

	public int getNumberOfCores() {
		return mPreLiveData.mNumCores;
	}

	public int getNumberOfBins() {
		return mPreLiveData.getNumberOfBins();
	}

	public KeepOptions getKeep() {
		return mPreLiveData.getKeep();
	}

	public String getTitle(int chartId) {
		return mCharts.get(chartId).mTitle;
	}

	public boolean isPerCore(int chartId) {
		int sources = getNumberOfSources(chartId);

		if (sources == 0 || mPreLiveData.mNumCores <= 1) {
			return false; // No sources or only 1 core
		}

		// This test should be all-or-nothing for the whole chart
		for (int source = 0; source < sources; source++) {
			int s = getPreLiveDataSource(chartId, source);
			// Every source must report exactly mNumCores cores. One mismatch makes the whole chart
			// aggregate-only.
			if (mPreLiveData.getNumberOfCores(s) != mPreLiveData.mNumCores) {
				return false;
			}
		}

		return true;
	}

	public boolean isBarChart(int chartId) {
		if (mCharts.get(chartId).mRenderingType == RenderingType.bar) {
			return true;
		}
		return false;
	}

	public boolean isOverlay(int chartId) {
		if (mCharts.get(chartId).mSeriesComposition == SeriesComposition.overlay) {
			return true;
		}
		return false;
	}

	public int getNumberOfSources(int chartId) {
		return mCharts.get(chartId).mSeries.size();
	}

	// Return the data limits
	public double getPerCoreLimit(int chartId) {
		return NumberUtils.calculateLimit(mCharts.get(chartId).mPerCoreLimit);
	}

	public double getAggregateLimit(int chartId) {
		return NumberUtils.calculateLimit(mCharts.get(chartId).mAggregateLimit);
	}

	private String getFormattedLimit(double limit, int chartId) {
		String units = getUnit(chartId);
		boolean isPercentage = mCharts.get(chartId).mPercentage;
		boolean isSummary = true;
		boolean isAverage = false;

		return Formatter.format(limit, isPercentage, isSummary, isAverage, units);
	}

	public String getFormattedPerCoreLimit(int chartId) {
		double limit = getPerCoreLimit(chartId);
		return getFormattedLimit(limit, chartId);
	}

	public String getFormattedAggregateLimit(int chartId) {
		double limit = getAggregateLimit(chartId);
		return getFormattedLimit(limit, chartId);
	}

	public String getUnit(int chartId) {
		if (mCharts.get(chartId).mUnit == null) {
			return "";
		}
		return mCharts.get(chartId).mUnit;
	}

	public String getUnit(int chartId, int source) {
		if (mCharts.get(chartId).mSeries.get(source) == null) {
			return "";
		}
		return mCharts.get(chartId).mSeries.get(source).mUnit;
	}

	// Data point labels
	public String getName(int chartId, int source) {
		int s = getPreLiveDataSource(chartId, source);
		return mPreLiveData.getName(s);
	}

	public String getTooltip(int chartId, int source) {
		int s = getPreLiveDataSource(chartId, source);
		return mPreLiveData.getTooltip(s);
	}

	public ViColor getColor(int chartId, int source) {
		RGB rgb = mCharts.get(chartId).mSeries.get(source).mColor;

		return new ViColor(rgb);
	}

	public double getDataPoint(int chartId, int source, int core, int bin) {
		// We need data for this bin
		if (bin >= mCharts.get(chartId).mSeries.get(source).mValues.get(core).size()) {
			// Pull any new samples for this core from the PreLiveData
			getData(chartId, source, core);
		}

		// Samples may still not have come in yet
		if (bin >= mCharts.get(chartId).mSeries.get(source).mValues.get(core).size()) {
			// Bins with no sample yet read as 0.0 rather than failing.
			return 0.0;
		}

		return mCharts.get(chartId).mSeries.get(source).mValues.get(core).get(bin);
	}

	public double getDataPoint(int chartId, int source, int bin) {
		return getDataPoint(chartId, source, mAggregateCore, bin);
	}

	public String getFormattedDataPoint(int chartId, int source, int core, int bin) {
		double dp = getDataPoint(chartId, source, core, bin);

		String units = getUnit(chartId, source);
		boolean isPercentage = mCharts.get(chartId).mPercentage;
		boolean isSummary = false;
		boolean isAverage = false;

		return Formatter.format(dp, isPercentage, isSummary, isAverage, units);
	}

	public String getFormattedDataPoint(int chartId, int source, int bin) {
		return getFormattedDataPoint(chartId, source, mAggregateCore, bin);
	}

	// Append the new samples for the given core to every series of the chart,
	// updating the chart limits, and return the values of the requested series.
	public double[] getData(int chartId, int source, int core) {

		// Find the minimum # of new samples in all series
		int samples = Integer.MAX_VALUE;

		ArrayList<TLongArrayList> underlyingSamples = new ArrayList<TLongArrayList>();

		// Number of values already held for the requested series
		int size = mCharts.get(chartId).mSeries.get(source).mValues.get(core).size();

		int numSources = getNumberOfSources(chartId);
		for (int s = 0; s < numSources; s++) {
			int s2 = getPreLiveDataSource(chartId, s);
			// The requested series' length is the start offset for all series. This holds because
			// each call appends the same count to every series of the chart.
			TLongArrayList data = mPreLiveData.getTrailingData(s2, core, size);

			// Collect all the underlying samples in a vector
			underlyingSamples.add(data);

			// Look for the minimum bin # that is available in all the sources
			if (data.size() < samples) {
				samples = data.size();
			}
		}

		// Only populate if there is something new
		if (samples > 0) {
			// Only the minimum count is stored, so all series of the chart stay the same length
			// for this core. Samples beyond it are read again on a later call from the new length.
			for (int s = 0; s < samples; s++) {
				// Accumulate the samples for this bin
				double accumulated = 0.0;

				for (int i = numSources - 1; i >= 0; i--) {
					// A raw sample of 2500 with a modifier of 1000 is stored as 2.5.
					double sample = underlyingSamples.get(i).get(s) / getValueModifier(chartId, i);
					mCharts.get(chartId).mSeries.get(i).mValues.get(core).add(sample);

					// Overlaid series use the maximum, stacked series the sum
					if (isOverlay(chartId)) {
						if (sample > accumulated) {
							accumulated = sample;
						}
					} else {
						accumulated += sample;
					}

					// Update the per-core extent
					if (sample > mCharts.get(chartId).mPerCoreLimit) {
						mCharts.get(chartId).mPerCoreLimit = sample;
					}
				}

				// Update the aggregate extent
				if (accumulated > mCharts.get(chartId).mAggregateLimit) {
					mCharts.get(chartId).mAggregateLimit = accumulated;
				}
			}
		}

		// Returns the whole stored history of the series, not only the samples added by this call.
		return mCharts.get(chartId).mSeries.get(source).mValues.get(core).toNativeArray();
	}

	public double[] getData(int chartId, int source) {
		return getData(chartId, source, mAggregateCore);
	}

	private void combineUnits(LiveChart chart, String unit) {
		// A null unit counts as empty, and mixed units leave the chart with no unit.
		if (unit == null) {
			unit = "";
		}

		if (chart.mUnit == null) {
			chart.mUnit = unit;
		}
		if (!chart.mUnit.equals(unit)) {
			chart.mUnit = "";
		}
	}

	private int getPreLiveDataSource(int chartId, int source) {
		return mCharts.get(chartId).mSeries.get(source).mPreLiveSource;
	}

	private double getValueModifier(int chartId, int source) {
		// Get the PreLiveData's source
		int s = getPreLiveDataSource(chartId, source);
		return mPreLiveData.getValueModifier(s);
	}

	/**
	 * Forces overlay on a "Clock" chart only if every series is named "Frequency" or contains
	 * "Cycles". A "Channel " chart needs every series to be "Peak" or "Average". A chart with no
	 * series is forced as well.
	 */
	private void implementHackForIsOverlay() {

		int numCharts = getNumberOfCharts();
		// Loop through all charts to find clocks and channels
		for (int chartPos = 0; chartPos < numCharts; chartPos++) {
			boolean isClock = getTitle(chartPos).equals("Clock");
			boolean isChannel = getTitle(chartPos).startsWith("Channel ");

			if (isClock || isChannel) {
				// Scan the sources contained within the
				// Clock or Channel and verify that every series is either a
				// Frequency series or a Cycles series (clocks) or is a Peak or
				// Average series (channels)
				boolean implement_hack = true;
				int seriesCount = getNumberOfSources(chartPos);
				for (int seriesPos = 0; seriesPos < seriesCount; seriesPos++) {
					int i = getPreLiveDataSource(chartPos, seriesPos);

					if (isClock && !mPreLiveData.getName(i).contentEquals("Frequency")
							&& !mPreLiveData.getName(i).contains("Cycles")) {
						implement_hack = false;
						break;
					}
					if (isChannel && !mPreLiveData.getName(i).contentEquals("Peak")
							&& !mPreLiveData.getName(i).contentEquals("Average")) {
						implement_hack = false;
						break;
					}
				}

				if (implement_hack) {
					mCharts.get(chartPos).mSeriesComposition = SeriesComposition.overlay;
				}
			}
		}
	}
}
