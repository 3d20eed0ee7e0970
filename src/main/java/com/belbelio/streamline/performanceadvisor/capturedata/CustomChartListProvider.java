package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider.IChartCoreInformationProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides Streamline custom chart list after filtering out inappropriate
 * entries.  Custom charts ruled out are those that:
 * <li> use CPU as their Device Type
 * <li> have division in their expression (except division by a constant)
 * <li> have frame end, frame rate or fps in their title
 * <li> are the Mali Constants chart
 */
public class CustomChartListProvider extends Provider {
    
    // Stores the outputted list of filtered custom charts
    private List<String> chartTitles = Collections.emptyList();
    
    /** Division by a constant within brackets */
    private Pattern constantDivision;
    
    /**
     * Creates an instance of {@link CustomChartListProvider} with {@link CaptureData}
     * 
     * @param captureData used to access all the data associated with a capture
     */
    public CustomChartListProvider(CaptureData captureData) {
        super(captureData);
        // Matches "/", at most one whitespace character, whole digits, then ")". "/ 100)" matches,
        // but "/  100)" and "/2.5)" do not.
        this.constantDivision = Pattern.compile("/\\s?\\d+\\)");
    }
    
    /**
     * Returns the filtered list- call after calling {@link #initialise()}
     * 
     * @return the filtered list from {@link #initialise()}
     */
    public List<String> getTitles() {
        return chartTitles;
    }
    
    /**
     * Checks if a string matches any of the filtered custom charts
     * 
     * @param chartTitle string to check
     * @return true if contains
     */
    public boolean isValidTitle(String chartTitle) {
        // Exact, case-sensitive lookup. It always returns false before initialise.
        return chartTitles.contains(chartTitle);
    }

    @Override
    public ProblemList initialise() {
        // A new list on every call, so repeated calls do not pile up titles.
        chartTitles = new ArrayList<>();
        
        List<IChartDataProvider> chartProviders = captureData.getUniqueSortedChartList();
        
        for(IChartDataProvider chart : chartProviders) {
            if(chartProviderIsValid(chart))
                chartTitles.add(chart.getTitle());                
        }
        
        // Titles starting with "Mali" come first, then natural order: "Alpha", "Mali B", "Mali A"
        // become "Mali A", "Mali B", "Alpha".
        Comparator<String> maliFirst = (s1, s2)-> (s2.startsWith("Mali") ? 1 : 0) - (s1.startsWith("Mali") ? 1 : 0);
        chartTitles.sort(maliFirst.thenComparing(Comparator.naturalOrder()));
        
        return new ProblemList();
    }

    @Override
    public void execute() {
        // Does nothing as all work is done in the initialise
    }
    
    /**
     * Checks if a provided chart matches our requirements
     * 
     * @param chart chart to assess
     * @return if it matches requirements
     */
    private boolean chartProviderIsValid(IChartDataProvider chart) {
        if(isCpuCounter(chart) || isDivisionExpression(chart) || 
           isFrameRateCounter(chart) || isMaliConstants(chart)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks if a provided chart has a CPU device as its target device.
     * 
     * @param chart chart provider of chart to check
     * @return if CPU device
     */
    private static boolean isCpuCounter(IChartDataProvider chart) {
        IChartCoreInformationProvider chartCoreInfo = chart.getCoreInformationProvider();
        DeviceType deviceType = chartCoreInfo.getDeviceType();
        // A null device type counts as not CPU.
        if(deviceType != null && deviceType.isCPU()) { 
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks if any of the series inside a chart have a division in their expression.
     * Exception for constant being used in the expression
     * 
     * @param chart to assess
     * @return true if unusual division operation
     */
    private boolean isDivisionExpression(IChartDataProvider chart) {
        boolean isDivisionExpression = false;
        for(ISeriesDataProvider series : chart.getSeries()) {
            SeriesConfig config = series.getConfig();
            String expression = config.getExpression().getText();
            
            // Removes all instances of the pattern e.g "/ 100)"
            Matcher matcher = constantDivision.matcher(expression);
            if(matcher.find()) {
                // The escaped replacement yields a literal ")", so "(a / 100)" becomes "(a)".
                expression = matcher.replaceAll("\\)");
            }
            
            // Any division left over, including by a decimal or another counter, rules out the
            // whole chart.
            if(expression.contains("/")) {
                isDivisionExpression = true;
                break;
            }
        }
        
        
        return isDivisionExpression;
    }
    
    /**
     * Checks if title of chart is about frame rates or frame end
     * 
     * @param chart to compare
     * @return true if framerate or frame end
     */
    private static boolean isFrameRateCounter(IChartDataProvider chart) {
        // Lower-cased so the checks ignore case. "fps" matches anywhere in the title.
        String title = chart.getTitle().toLowerCase();
        if(title.contains("frame rate") || title.contains("fps") || title.contains("frame end")) 
            return true;
        
        return false;
    }
    
    /**
     * Checks if the chart is the Mali Constants chart
     * 
     * @param chart to compare
     * @return true if title is Mali Constants
     */
    private static boolean isMaliConstants(IChartDataProvider chart) {
        // Exact, case-sensitive comparison.
        return chart.getTitle().equals("Mali Constants");
    }
}
