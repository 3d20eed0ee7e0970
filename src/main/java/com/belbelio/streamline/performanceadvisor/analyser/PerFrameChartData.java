package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.LogUtils;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.FrameMetricSeries;
import com.belbelio.streamline.performanceadvisor.section.DualAxisLineChart;
import com.belbelio.streamline.performanceadvisor.section.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

/** Stores a set of performance data per frame, to be plotted. Has methods to temporal bin the data
 * to reduce the number of samples shown. 
 *  Handles the RHS FPS axis */
public class PerFrameChartData {
    private double fpsData[];
    private String unitsName;                               // Name for Y1-axis
    private BinnedData binnedData;
    private boolean enableFpsScaling;
    private String group;                                   //< Used when sorting figures
    private FrameMetricSeries frameMetricSeries;            //< Details on the frame metric we're displaying
    private Optional<Double> threshold;                     //< An optional threshold for unit Y1 axis
    private String budgetLabel;                             //< Label for budget threshold
    private List<String> ycolours; 
    private boolean needsStreamlineColours;

    private int frameCount;

    /** Constructor
     * @param binSize How many ms the bin should be  
     * @param samplesPerSecond Number of samples per sec - need this to scale data to ms so we
     * can bin accordingly.
     * @param frameMetricSeriesIn The series that is used to calculate the FPS
     * @param startIndex First bin index of the region
     * @param endIndex End bin index of the region (exclusive)
     * @param enableFPSScalingIn Whether to enable scaling of Y1 data by FPS or not
     * @param clippedRegionName The name of the region being processed 
     * @param frameCount Number of frames in the region, used to average each series
     **/
    public PerFrameChartData(int binSize, int samplesPerSecond, FrameMetricSeries frameMetricSeriesIn,
                             int startIndex, int endIndex, boolean enableFPSScalingIn, String clippedRegionName,int frameCount)
    {
        this.frameCount = frameCount;

        this.frameMetricSeries = frameMetricSeriesIn;
        this.enableFpsScaling = enableFPSScalingIn;
        this.group = clippedRegionName;
        this.threshold=Optional.empty();

        // One FPS value per bin in [startIndex, endIndex). Every series passed to addSeries must
        // cover the same range, because scaleSeriesByFps asserts that the lengths match.
        fpsData = frameMetricSeries.getFps().toArray(startIndex, endIndex);

        binnedData = new BinnedData(binSize, samplesPerSecond,startIndex);

        // The display series goes in first, so it takes index 0 in BinnedData. Every other series
        // is shifted by one, and the public getters add 1 to the index they are given.
        double[] fpsToDisplay=frameMetricSeries.getSeriesToDisplay().toArray(startIndex, endIndex);
        // Add series that we will be displaying on the rhs y2-axis
        binnedData.addSeries(fpsToDisplay, frameMetricSeries.getNameToDisplayShort(), false);

        //Cached data per frame is initialised for the  display series
        binnedData.addDataPerFrame(new ArrayList<>());  // FPS or MSPF data is not per frame so add '[]' at 0th bin
        // Registers a placeholder average for series 0 so the averages stay aligned
        // index-for-index with the series.
        binnedData.setAverageForSeries(0.0,false);

        ycolours = new ArrayList<>();
        needsStreamlineColours=false;
    }

    public PerFrameChartData addSeries(double[] data, String name, boolean backfill) {
        binnedData.addDataPerFrame(new ArrayList<>());
        return addSeries(data, name, backfill, "", false, false);
    }
    private PerFrameChartData addSeries(double[] data, String name, boolean backfill,
    									String colour, boolean isMaxSeries, boolean isMinSeries){
    	
    Application.LOG.fine(() -> String.format("Add series %s of length %d to per-frame chart", name, data.length));

		// The average per frame is computed once here and stored so that the getters and findLimit functions can use it.
		double averageMetric = 0.00;
		// With no frames the average stays 0 rather than becoming Infinity or NaN from a division
		// by zero. For example, a total of 300 over 10 frames gives 30.
		if (frameCount != 0) {
			averageMetric = Arrays.stream(data).sum() / frameCount;
		}

		boolean isDataPerFrame = (!enableFpsScaling); // data is treated as per frame only when FPS scaling is off.
		binnedData.setAverageForSeries(averageMetric, isDataPerFrame);

    	// Max and min series skip both the FPS division and the sample-rate scaling below, and are
    	// stored exactly as given.
    	if(isMaxSeries||isMinSeries){
		    binnedData.addSeries(data, name, backfill, isMaxSeries);	
    	}
    	else {
		    binnedData.addSeries(scaleSeriesByFps(data, fpsData), name, backfill, isMaxSeries);
    	}
    	
	    // Colours start with the first non-primary series, because the constructor adds none for
	    // the display series. So ycolours.get(i) pairs with BinnedData series i+1.
	    ycolours.add(colour);
	    
	    if (enableFpsScaling && !isMaxSeries && !isMinSeries) {
	        Application.LOG.fine(() -> String.format("Scaling data series %s for sample rate", name));
	        // Must run after the addSeries call above, so that the last index is the series just
	        // added.
	        binnedData.scaleSeriesForSampleRate(binnedData.getNumSeries() -1); // BinnedData contains the array backed by all the series added - we get last added.
	    }
	    
	    return this;
    }
    
    public PerFrameChartData addSeries(CounterSeries counterSeries,int startIndex,int endIndex,List<double[]> dataPerFrame){
    	
     	// A missing series is a hard error here; callers check dataIsPresent first.
     	if(!counterSeries.isPresent()){
     		throw new LogicError("PerFrameChartData: series data not present");
     	}
     	        
     	double[] data=counterSeries.toArray(startIndex, endIndex);        
     	String colour=counterSeries.getColour();
     	String name=counterSeries.getName();
     	// Averaged series are not backfilled; all others are.
     	boolean backfill=!counterSeries.isAverage();
     	boolean isMax=counterSeries.isMaximum();
     	boolean isMin=counterSeries.isMinimum();	        
     	// Per-frame data is appended before the series, in the same order, so both share one
     	// BinnedData index. The constructor already filled slot 0 with an empty list.
     	binnedData.addDataPerFrame(dataPerFrame);
     	return addSeries(data, name, backfill,colour,isMax,isMin);
     }

    /** @param name Label for the Y1 axis */
    public PerFrameChartData setUnitsName(String name) {
        unitsName = name;
        return this;
    }
    
    /** @param thresholdInMs Optional budget threshold
     *  @param threshBudget Label to use for threshold */
    public PerFrameChartData setThreshold(Optional<Double> thresholdInMs,String threshBudget) {
        threshold=thresholdInMs;
        budgetLabel=threshBudget; 
        return this;
    }

    /** Returns the array of data series. The primary data series is provided at position 0
     * @param index Non-primary index counting from 0  */
    public double[] getSeries(int index) {
        return binnedData.getSeries(index+1);
    }

    /** Returns the name of the series. The primary data series name is provided at position 0.
     * The first data series index passed in is 0. This will correspond to the series stored at index 1 in BinnedData's list of series
     * @param index Non-primary data series index counting from 0 ,which corresponds to index+1 in BinnedData series container
     **/ 
    public String getName(int index) {
        return binnedData.getName(index+1);
    }
    
    private double getAverageSeriesValue(int index) {
    	return binnedData.getAverageSeriesValue(index+1);
    }
    
    private boolean doesSeriesContainValuesPerFrame(int index) {
    	return binnedData.doesSeriesContainValuesPerFrame(index+1);
    }
   
    private List<double[]> getDataPerFrameForSeries(int index) {
    	return binnedData.getDataPerFrameForSeries(index+1);
    }

   	public boolean needsStreamlineColours(){
   		return needsStreamlineColours;
   	}

   	public void setToNeedStreamlineColours(){
   		// streamline colours are used for charts invoking this method.
   		needsStreamlineColours=true;
   	}

    /** Constructs a @see com.belbelio.streamline.performanceadvisor.section.DualAxisLineChart a two-axis chart object
     * containing the data series to display. The first series is displayed on Y2, the RHS axis
     * and the other series are displayed on Y1 the primary vertical axis
     * This routine also scales series by a common suffix
     * @return the chart object */
    public @NonNull Element getChart(){

        double xdataStart=binnedData.getTimes()[0];
        int xdataLength=binnedData.getTimes().length;
        double xdataStep=binnedData.getBinDurationMs();

    	DualAxisLineChart chart=new DualAxisLineChart("Time (s)", xdataStart, xdataLength, xdataStep,
    													binnedData.getName(0), binnedData.getSeries(0), group);

        // Runs over the non-primary series only. The display series went into the chart
        // constructor as the Y2 data.
        for(int i=0;i<binnedData.getNumSeries()-1;i++){
            chart.addSeries(getName(i),
            				getSeries(i),
            				getDataPerFrameForSeries(i),
            				ycolours.get(i),
            				getAverageSeriesValue(i),
            				doesSeriesContainValuesPerFrame(i));
        }

        double rhsAxisLimit=findRhsAxisLimit();
        double ylimit=findYAxisLimit();
        
        // One tick per 10 units on the right side Y-axis, capped at 12 ticks.
        int rhsAxisTickCount=(int)(Math.min(rhsAxisLimit / 10.0 +1.0, 12.0));

        Application.LOG.fine(()-> String.format("Max Y axis value will be %.2f", ylimit));
        Application.LOG.fine(()-> String.format("Max FPS axis value will be %.2f", rhsAxisLimit));

        chart.setYAxisLabel(unitsName);
        chart.setYAxisLimit(ylimit); // used to vertically pre-scale the main chart.
        chart.setY2AxisLimit(rhsAxisLimit); // used for scaling vertically the RHS axis.
        chart.setY2TickCount(rhsAxisTickCount); // scales the granularity of the ticks on the right side Y-axis
        
        // An absent threshold leaves the chart without a budget line. findYAxisLimit has already
        // made room for a present one.
        if (threshold.isPresent()) {
            double value= threshold.get();
            chart.setThreshold(value, budgetLabel);
        }
        
        chart.scaleForSiPrefix();
        chart.setColours(needsStreamlineColours);
        return chart;
    }

    /**
     * Find dominant(greater area under the curve) series from the sources
     * @return the index of the dominant series, or 0 if there is no data series
     */
    public int findDominantSeries() {
        // Starting at 0 means a series whose sum is zero or negative is never picked. The result
        // is 0 both when the first series dominates and when no series exists. A tie keeps the
        // earlier series.
        double maxArea = 0;
        int maxAreaNameIndex = 0;

        for (int i = 0; i < binnedData.getNumSeries()-1; i++) { //Skip the first Data series which is fps or frame time
        	// i+1 skips the display series, but the returned index is not shifted, so it matches
        	// getName(i) and getSeries(i).
        	double seriesSum=binnedData.getSeriesStats(i+1).getSum();
            if (seriesSum > maxArea) {
                maxArea= seriesSum;
                maxAreaNameIndex = i;
            }
        }
        return maxAreaNameIndex;
    }

    /**
     * Calculate the limit of the RHS axis, either from the predefined value set
     * which is [40,70,100] (or [10,15,25] for frame times). Or the maximum point in the FPS series
     * @return The limit for the RHS axis points
     **/
    private double findRhsAxisLimit() {
    	
    	int [] preferredMaxValues= {40,70,100};
    	
    	if(frameMetricSeries.getDisplayMspf()){
    		preferredMaxValues=new int [] {10,15,25};
    	}
    	
        // Series 0 is the display series: FPS, or ms per frame when getDisplayMspf is set.
        double rhsLimit=binnedData.getSeriesStats(0).getMax();
                
        for(int i:preferredMaxValues){
        	// The comparison is strict, so a maximum of exactly 40 moves up to 70. A maximum above
        	// every preferred value (e.g. 123) is kept.
        	if(rhsLimit<i){
        		rhsLimit=i;
        		break;
        	}
        }
        
        // Rounds up to a multiple of 10: 123 becomes 130. The frame-time presets 15 and 25
        // therefore end up as 20 and 30.
        rhsLimit = 10 * Math.ceil(rhsLimit/ 10);
        return rhsLimit;
     } 
     
    /**
     * Scaling values for left Y axis are given by same logic used in finding the RHS axis scaling 
     */
    private double findYAxisLimit() {
    	
    	final double EMPTY_VALUE = 0;
    	final double THRESHOLD_ADJUST_MULTIPLIER = 1.25;
    	final double NONEMPTY_DEFAULT_VALUE = 10;
    	final int MIN_SERIES_COUNT =1;
    	final int SCALING_FACTOR = 10;

    	double ymax=EMPTY_VALUE;	
    	// Only the display series exists, so ymax stays empty and becomes the default below.
    	if(binnedData.getNumSeries() > MIN_SERIES_COUNT) {
	    	DoubleSummaryStatistics stats=new DoubleSummaryStatistics();        

	    	for(int i=1 ; i < binnedData.getNumSeries() ; i++){
	    		// One combined maximum over all non-primary series, so every Y1 series fits under
	    		// the same limit.
	    		stats.combine(binnedData.getSeriesStats(i));    				    		
	    	}          	    	
	    	double statsMax = stats.getMax();
	    	if(threshold.isPresent()) {
	    		// Leaves 25% headroom above the budget line. A 16 ms threshold gives 20, which
	    		// rounds to a limit of 20.
	    		double thresholdMax = threshold.get() * THRESHOLD_ADJUST_MULTIPLIER;
	    		statsMax = Math.max(thresholdMax, statsMax);
	    	}	    	
	        ymax = SCALING_FACTOR * Math.ceil(statsMax/SCALING_FACTOR);	        	    	
    	}         	            
    	// This also covers series that are all zeros, where the rounded maximum is 0.
    	if(ymax == EMPTY_VALUE) ymax = NONEMPTY_DEFAULT_VALUE; // small default limit when there is no data	    	

        return ymax;
     } 

    /**
     * Scale by number of frames in some bin
     * @param data array of time summed values in some bin
     * @param fpsData array of frames counts that overlap the bin
     * @return Array of values scales by fps values of bin
     */
    private double[] scaleSeriesByFps(double[] data, double[] fpsData)
    {
        assert data.length == fpsData.length;

        Application.LOG.fine("Scaling data series for FPS");
        LogUtils.seriesStats(data, "Data series");
        // Works on a copy, so the caller's array is never changed. With scaling off, the copy is
        // returned as is.
        double[] scaled = data.clone();

        if (enableFpsScaling) {
            for (int i = 0; i < scaled.length; i++) {
                // Bins with no frames give 0 instead of dividing by zero. For example, 30 units
                // over 3 frames gives 10.
                if (fpsData[i] == 0) {
                    scaled[i] = 0;
                } else {
                    // Zero and negative values are clamped to 0 and not divided.
                    if (scaled[i] > 0) {
                        scaled[i] /= fpsData[i];
                    } else {
                        scaled[i] = 0;
                    }
                }
            }
            LogUtils.seriesStats(scaled, "After scale");
        }

        return scaled;
    }
}
