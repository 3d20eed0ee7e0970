/*
 * Builds a per-frame report section for each user region from a list of counter series that
 * subclasses register and describe through the abstract title, help, id and axis-label methods.
 * The expected call order is: register series with the addSeries methods, call initialise once,
 * then call execute per region. initialise prepares each series, drops all-zero series that ask to
 * be hidden, and switches execution off when a series is missing. execute either feeds the series
 * into PerFrameChartData to get a dual-axis chart, or hands per-frame slices to BinnedDataPerFrame
 * when the report config asks for CSV output.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.ClippedRegionsProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.FpsProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterDescriptor;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.StreamlineSeries;
import com.belbelio.streamline.performanceadvisor.report.ReportConfig;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.PartialColumnList;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This analyser produces a per-frame analysis of one or more data-source(s).
 * It handles temporal contraction of the data-series 
 */
public abstract class StandardPerFrameAnalyser extends Analyser {

    /**
     * Optional budget value handed to the chart data, whose Y-axis limit is raised to at least
     * 1.25 times this value so the budget line stays visible; its label is the Y-axis label plus "
     * budget".
     */
    private Optional<Double> threshold;
    private ClippedRegionsProvider clippedRegionsProvider;
    /**
     * The order of insertion is the order the series are plotted and coloured in; initialise may
     * remove entries, so execute sees only the survivors.
     */
    private List<CounterSeries> dataSeries;
    
    /**
     * Constructor
     * @param captureData The model object to obtain perf data from
     * @param threshold An optional threshold defining budget. Can be used to ensure the chart scales to fit it in
     */
    public StandardPerFrameAnalyser(CaptureData captureData, Optional<Double> threshold) {
        super(captureData);
        this.threshold=threshold;
        clippedRegionsProvider = captureData.getClippedRegionsProvider();
        dataSeries=new ArrayList<>();
    }
    
    /** @return Title of chart */
    public abstract String getTitle();

    /** @return Help text to describe chart */
    public abstract String getHelpText();
    
    /** @return ID identifier for chart */
    public abstract String getId();
    
    /** @return Y-axis label for chart */
    public abstract String getYAxisLabel();
    
    /** Optional method that may return some advice peculiar to a chart
     *  @param chartData The data for chart
     *  @param regionIndex The region index being processed
     *  @return List of one or more elements representing advice
     * */
    public List<Element> getAdvice(PerFrameChartData chartData,int regionIndex){
    	return Collections.emptyList();
    }
    
    /** Add the series to the list of data series to plot
     *  @param source The series to add */
	public final void addSeries(CounterSeries source){
		dataSeries.add(source);
	}

    /** Add the series to the list of data series to plot
     *  @param descriptor The series to add */
	public final void addSeries(CounterDescriptor descriptor){
		dataSeries.add(new StreamlineSeries(descriptor));
	}
	
    /** Add the series to the list of data series to plot
     *  @param sourceList List of series to add  
     * */
	public final void addAllSeries(List<CounterSeries> sourceList){
		dataSeries.addAll(sourceList);
	}
	
    /**
     * A single series that is not present makes the whole analyser report no data, not just that
     * series.
     */
    public boolean dataIsPresent() {
    	if(dataSeries.isEmpty()){
    		return false;
    	}
    	
		for(CounterSeries i:dataSeries){
    		if(!i.isPresent()){
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Region bounds are bin indices; the end bound is exclusive, as the frame filter treats the
     * range as [start, end).
     */
    public int getStartIndex(int userRegion) {
        return clippedRegionsProvider.getClippedRegion(userRegion).getStart();
    }

    public int getEndIndex(int userRegion)  {
        return clippedRegionsProvider.getClippedRegion(userRegion).getEnd();
    }
     
    @Override
    public ProblemList initialise() {
    	if(threshold.isPresent()){
    		Double thresholdValue= threshold.get();
        	Application.LOG.fine(()->String.format("%s: budget threshold was set to %f%n",name(), thresholdValue));
    	}

        ProblemList problemList = new ProblemList();
        
        // An explicit iterator is used so entries can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<CounterSeries> itr=dataSeries.iterator();
        while (itr.hasNext()) {
        	CounterSeries i=itr.next();
        	
        	// Problems are collected from every series, including ones removed just below for
        	// being all zeroes.
        	problemList.addAll(i.initialise(captureData));     
        	
        	if(i.doNotShowIfAllZeroes()&&i.isAllZeroes()){
        		itr.remove();
        	}
        }
        
        // Checked after the removals, so an analyser whose series were all dropped as zero is also
        // disabled.
        if(!dataIsPresent()){
            disableExecute();           
        }
        return problemList;
    }
    
    @Override
    public Section execute(int userRegion)  {
        // A disabled analyser yields an empty Section rather than null, so callers can always add
        // the result.
        if (!isEnabled()) {
            Application.LOG.fine(()->name() + ": analyser is disabled");
            return new Section();
        }

        int startIndex = getStartIndex(userRegion);
        int endIndex = getEndIndex(userRegion);

        Application.LOG.finest(()-> String.format("Region %d start is at index %d", userRegion, startIndex));
        Application.LOG.finest(()-> String.format("Region %d end is at index %d", userRegion, endIndex));


        assert startIndex >= 0;
        assert endIndex <= captureData.getBinCount();

        @Nullable Section sectionToReturn = null ;

		@NonNull ReportConfig reportConfig = captureData.getOptions().getReportConfig();
		List<Frame> frames = captureData.getFrameProvider().getFrames(); 

		if (!reportConfig.isCsvReportEnabled()) {

			FpsProvider fpsProvider = captureData.getFpsProvider();
			double[] fpsData = fpsProvider.getPerBin().toArray(startIndex, endIndex);
			assert (fpsData.length == endIndex - startIndex);

			int binSize = captureData.getPerFrameBinSizeMs();
			int samplesPerSecond = captureData.getSamplesPerSecond();
			Region region=clippedRegionsProvider.getClippedRegion(userRegion);
			
			// If any series is per frame, FPS scaling is switched off for all series; for example,
			// one per-frame series plus one ordinary series means both are added unscaled and
			// their averages are marked as per-frame values.
			boolean enableFpsScaling = !hasPerFrameComponentSeries();

			// Throws LogicError for an empty or inverted region or when no frame lies fully inside
			// it, so such regions abort execute instead of producing an empty chart.
			List<Frame> framesToProcess = filterFramesToProcess(frames, startIndex, endIndex);

			// The frame count is what PerFrameChartData divides each series total by to get its
			// per-frame average; zero frames cannot reach here because of the filter above.
			PerFrameChartData chartData = new PerFrameChartData(binSize, samplesPerSecond, fpsProvider.getPerBin(),
					startIndex, endIndex, enableFpsScaling, region.getName(), framesToProcess.size());
			
			String unitsName=getYAxisLabel();
			
			chartData.setUnitsName(unitsName);
			chartData.setThreshold(threshold,unitsName+" budget");

			// Each series passes both its raw region array and its per-frame slices; series must
			// be added in dataSeries order so chart indices, colours and per-frame lists line up.
			for (CounterSeries eachSeries : dataSeries) {
				List<double[]> dataList = getDataPerFrameFromSeries(framesToProcess, eachSeries);
				chartData.addSeries(eachSeries, startIndex, endIndex, dataList);
			}

			List<Element> elements = new ArrayList<>();
			elements.add(new TextBlock(TextStyle.H3_HIDDEN, getTitle(), getHelpText()));

			// The match is case-sensitive, so a title containing "Thermal" with a capital letter
			// does not switch colours.
			if(getTitle().contains("thermal")){ //use Streamline colours for thermal series only
				chartData.setToNeedStreamlineColours();
			}
			
			// Advice is added before the chart, giving the element order heading, advice, chart;
			// subclasses may inspect chartData here before getChart is called.
			elements.addAll(getAdvice(chartData, userRegion)); //get optional advice that may be implemented for some chart
			elements.add(chartData.getChart());

			// Region 0 gets an unnamed section; every other region is labelled with its clipped
			// region name.
			if (userRegion != 0) {
				sectionToReturn = new Section(getId(), elements, region.getName());
			} else {
				sectionToReturn = new Section(getId(), elements);
			}

		} else {
			sectionToReturn = handleCsvReport(frames, startIndex, endIndex, reportConfig.getWindowSize());	
		}

		return sectionToReturn;
    }


	/**
	 * Builds a tabular section instead of a chart; frame selection is delegated to
	 * BinnedDataPerFrame with the configured window size, so the checks of filterFramesToProcess
	 * are not applied on this path.
	 */
	private @NonNull Section handleCsvReport(@NonNull List<@NonNull Frame> frames, int startIndex, int endIndex, int windowSize) {
		
		@NonNull BinnedDataPerFrame binnedDataPerFrame = new BinnedDataPerFrame(frames, startIndex, endIndex, windowSize);
		@NonNull List<@NonNull Frame> framesToProcess = binnedDataPerFrame.getFramesToProcess();

		for (@NonNull CounterSeries eachSeries : dataSeries) {
			@NonNull List<double[]> dataList = getDataPerFrameFromSeries(framesToProcess, eachSeries);
			binnedDataPerFrame.addSeriesData(eachSeries.getName(), dataList);
		}
		@NonNull PartialColumnList partialColumnList = binnedDataPerFrame.doBinningPerFrame(getTitle());
		
		@NonNull List<@NonNull Element> elements = new ArrayList<>();
		elements.add(partialColumnList);
		
		return new Section(getId(), elements);
		
	}


	/**
	 * Rejects a negative, inverted or empty range before filtering; for example start 10 and end
	 * 10 throws, while start 10 and end 20 is filtered.
	 */
	private static @NonNull List<@NonNull Frame> filterFramesToProcess(@NonNull List<@NonNull Frame> frames, int startIndex, int endIndex)
			throws LogicError {

		if (startIndex < 0) {
			throw new LogicError("startIndex : " + startIndex + " must be a greater than or equal to 0 ");
		}
		
		if (endIndex < 0) {
			throw new LogicError("endIndex : " + endIndex + " must be a greater than or equal to 0 ");
		}
		
		if (startIndex > endIndex) {
			throw new LogicError("startIndex : " + startIndex + " must be less than the endIndex : " + endIndex);
		}
		
		if (startIndex == endIndex) {	
			throw new LogicError("startIndex : " + startIndex + " cannot be same as the endIndex : " + endIndex);
		}
		
		if (frames.isEmpty()) { // if input frame list is empty
 			throw new LogicError("Error: Input frame list is empty");
		}
 		
		@NonNull List<@NonNull Frame> framesToProcess = new ArrayList<>();
		for (@NonNull Frame eachFrame : frames) {
			int frameStartTime = eachFrame.getStart();
			int frameEndTime = eachFrame.getEnd();
			// A frame must start at or after startIndex and end at or before endIndex; with range
			// [10,20) a frame spanning 8 to 12 is dropped, while one spanning 15 to 20 is kept
			// because the end comparison is inclusive.
			if ((frameStartTime >= startIndex) && (frameEndTime <= endIndex)) {
				framesToProcess.add(eachFrame); // keep only frames lying fully inside the range
			}
		}
		
		if (framesToProcess.isEmpty()) { // if there are no frames in the time range specified by [startIndex, endIndex).
			StringBuffer message = new StringBuffer("Error: There are no frames to process that fall in the time range of [startIndex,endIndex) : [");
			message.append(startIndex + ","+ endIndex+ ") ");
			// getFirst and getLast cannot fail here because the empty-list case was rejected
			// earlier.
			message.append("First frame starts at time : " + frames.getFirst().getStart());
			message.append(" Last frame ends at time : " + frames.getLast().getEnd());
			throw new LogicError(message.toString());
		}

		// Returned unmodifiable so later stages cannot change the frame set that the frame count
		// was taken from.
		return Collections.unmodifiableList(framesToProcess);
	}


	/**
	 * Produces one array per frame in frame order, so index k of the result always matches frame k
	 * of framesToProcess.
	 */
	private static @NonNull List<double []> getDataPerFrameFromSeries(@NonNull List<@NonNull Frame> framesToProcess, CounterSeries eachSeries) {
		@NonNull List<double[]> dataList = new ArrayList<>();
		for (@NonNull Frame eachFrame : framesToProcess) {
			int start = eachFrame.getStart();
			int end = eachFrame.getEnd();
			double[] dataPerFrame = eachSeries.toArray(start, end);
			dataList.add(dataPerFrame);
		}
		return Collections.unmodifiableList(dataList);
	}

    /**
     * Stops at the first per-frame series; an empty series list returns false, which enables FPS
     * scaling.
     */
    private boolean hasPerFrameComponentSeries() {
        boolean isPerFrame = false;
        for (CounterSeries i : dataSeries) {
            if (i.isPerFrame()) {
                isPerFrame = true;
                break;
            }
        }
        return isPerFrame;
    }
}
