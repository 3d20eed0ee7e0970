/*
 * Builds a per-frame chart section from one section of the report configuration, turning each
 * configured series into a counter series and producing advice text for the chart. The constructor
 * looks up the section's type name through getChartType and sends each series definition to the
 * CPU cycles, overdraw, draw calls or plain expression path. Each built series is kept in
 * seriesList and also handed to the superclass with addSeries. The overdraw path switches the
 * capture to coarser bins for a while, so the capture's bin size is shared state that is put back
 * before the next series is read. getAdvice reads seriesList by index, so series must be built, or
 * added with addSeriesToList, before advice is requested.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.BoundnessProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.BoundnessType;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.CpuProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.Region;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.ResourceProblem;
import com.belbelio.streamline.performanceadvisor.counterseries.ArraySeries;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.ExpressionSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.SelectOneSeries;
import com.belbelio.streamline.performanceadvisor.counterseries.WildcardExpressionSeries;
import com.belbelio.streamline.performanceadvisor.report.SectionDefinition;
import com.belbelio.streamline.performanceadvisor.report.SeriesDefinition;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Report section for per frame charts built from report expressions.
 */
public class ExpressionPerFrameAnalyser extends StandardPerFrameAnalyser {
    
    private static final String SERIES_NAME_ERROR = "All series in report configuration must have a name";

    /*
     * Thresholds for shader core advice
     */

    private static final int NUM_FRAMES_THRESHOLD = 10;
    /**
     * Shader advice fires when more than 20 percent of the region's indices are GPU bound, or when
     * more than NUM_FRAMES_THRESHOLD of them are; either condition is enough, so a long region
     * with a low percentage can still qualify.
     */
    private static final double FRAME_PERCENTAGE_THRESHOLD = 20.0;

    /**
     * Overdraw advice fires only when a bin's value is strictly above this value; a value of
     * exactly 2.5 produces no advice.
     */
    private static final double OVERDRAW_THRESHOLD = 2.5;

    /*
     * Constants for advice text
     */

    private static final String ADVICE_URI_FORMAT = "https://docs.vendor.example/documentation/102643/latest/%s";

    /**
     * Three overdraw texts exist: the fragment-bound text wins whenever the triggering bin is
     * fragment bound, otherwise a non-zero userRegion gets the region text and region 0 gets the
     * general text.
     */
    private static final String BASIC_OVERDRAW_ADVICE = "Your application has areas of high overdraw.";

    private static final String REGION_OVERDRAW_ADVICE = "This region of your application has areas of high overdraw.";

    private static final String FRAGMENT_OVERDRAW_ADVICE = "Areas with high levels of overdraw may cause your "
            + "application to become fragment bound. Reduce or avoid overdraw in these regions to increase performance";

    private static final String ARITHMETIC_ADVICE = "To prevent the GPU spending time processing arithmetic operations," 
        + " reduce computation in your shaders.";

    private static final String TEXTURE_ADVICE = "To prevent the GPU spending time processing texture operations," 
        + " reduce texture lookups.";

    private static final String VARYING_ADVICE = "To prevent the GPU spending time processing shader varying variables, "
        + "reduce the data passed between the non-fragment and fragment shaders.";

    private static final String LOADSTORE__ADVICE = "The GPU seems to be busy with load / store operations.";

    private static final String CHART_UNDEFINED_ADVICE = "Ensure your JSON report configuration is formatted correctly, "
        + "and all charts have data.";

    private static final String CHART_UNDEFINED_ERROR = "The chart definition provided to the analyser is not defined.";

    /*
     *  Wildcard scheme for Vulkan and EGL data sources
     */

    private static final String WILDCARD_SUFFIX = "*";

    /**
     * Both names end in WILDCARD_SUFFIX, so createExpressionSeries always builds them as
     * WildcardExpressionSeries.
     */
    private static final String EGL_WILDCARD = "$DrawCallsFrameEGLContext" + WILDCARD_SUFFIX;

    private static final String VULKAN_WILDCARD = "$DrawCallsFrameVkDevice" + WILDCARD_SUFFIX;

    /*
     * Default report messgaes
     */

    private static final String UNKNOWN_TYPE_ERROR = "Type %s defined in config report does not exist";

    private static final String SERIES_EXPRESSION_ERROR = "Series %s in report config must contain a counter expression";
    
    private static final String SERIES_TITLE_ERROR = "All series in report config must have a title";

    public static final String OVERDRAW = "Overdraw";

    public static final String CPU_CYCLES = "CPU usage";
    
    /*
     * Report information
     */
    private  SectionDefinition sectionDefn; 

    private String units;

    private Optional<String> description;

    /**
     * Holds the series in the order they were built; overdraw advice reads element 0, and shader
     * advice indexes it with the dominant series index taken from the chart data.
     */
    private List<CounterSeries> seriesList;
     
    
    /***************************************************************************
     * Conctructors
     **************************************************************************/

    /**
     * Creates a report analysis for a report section.
     * @param captureData The capture data.
     * @param threshold Optional threshold value from which to calculate markers.
     *   If not provided, the threshold of the section definition is used.
     * @param sectionDefn The section definition to be analysed.
     */
    public ExpressionPerFrameAnalyser(CaptureData captureData, Optional<Double> threshold, SectionDefinition sectionDefn) {
        // An explicit threshold argument takes priority; the section's own threshold is used only
        // when the argument is empty.
        super(captureData, (threshold.isPresent() ? threshold : sectionDefn.getThreshold()));
        this.sectionDefn = sectionDefn;
        this.units = sectionDefn.getUnits();
        this.description = sectionDefn.getDescription();
        this.seriesList = new ArrayList<>();
        // Series are built in configuration order, and this order fixes the indices that the
        // advice code later uses.
        for (SeriesDefinition seriesData: sectionDefn.getSeries()) {
            try {
                CounterSeries series = getCounterSeriesFromData(seriesData);
                this.seriesList.add(series);
                // Each series goes into two places: the local list used for advice, and the
                // superclass through addSeries.
                addSeries(series);
            } catch (SectionDefinitionDataException e) {
                // Configuration problems are checked exceptions while series are built, and they
                // are rethrown here as a fatal error, so a single bad series stops construction of
                // the whole section.
                throw new FatalError("Problem with report configuration file: ", e);
            }
        }
        
    }

    /**
     * Creates a report analysis for a report section without creating its series.
     * @param captureData The capture data.
     * @param sectionDefn The section definition to be analysed.
     */
    public ExpressionPerFrameAnalyser(CaptureData captureData, SectionDefinition sectionDefn) {
        // Unlike the other constructor, no threshold override is taken and no series are built;
        // callers fill the list through addSeriesToList.
        super(captureData, sectionDefn.getThreshold());
        this.sectionDefn = sectionDefn;
        this.units = sectionDefn.getUnits();
        this.description = sectionDefn.getDescription();
        this.seriesList = new ArrayList<>();
    }
    

    /**
     * Initialise the analyser
     */
    @Override
    public ProblemList initialise() {
        ProblemList problemList = new ProblemList();
        problemList.addAll(super.initialise());
        if (sectionDefn == null) {
            problemList.add(new ResourceProblem(ResourceProblem.Severity.ERROR, 
                CHART_UNDEFINED_ERROR, 
                CHART_UNDEFINED_ADVICE));
        }
        return problemList;
    }

    
    @Override
    public String getId() {
        return sectionDefn.getId();
    }

    @Override
    public String getYAxisLabel() {
        return units;
    }

    @Override
    public String getTitle() {
        if (sectionDefn.getTitle().isPresent()) { 
            return sectionDefn.getTitle().get();
        }
        return "";
    }


    @Override
    public String getHelpText() {
        if (description.isPresent()) {
            return description.get();
        }
        return "";
    }
    
    /**
     * Adds to the advice list only, without calling addSeries, so the series is visible to
     * getAdvice but is not registered with the superclass by this method.
     */
    public void addSeriesToList(CounterSeries series) {
        seriesList.add(series);
    }
    
    private CounterSeries getCounterSeriesFromData(SeriesDefinition seriesData) throws SectionDefinitionDataException {
        // Rejects a blank title before any type handling, so even CPU cycles sections, which
        // otherwise ignore the definition, need a title.
        if (seriesData.getTitle().isBlank()) {
            throw new SectionDefinitionDataException(SERIES_TITLE_ERROR);
        }
        // Records the bin count so the assertion below can confirm that no handler, in particular
        // the overdraw one, left the capture with a different binning.
        int currentBinData = captureData.getBinCount();
        CounterSeries counterSeries;
        // The same chart type applies to every series in a section, because it comes from the
        // section and not from the series definition.
        switch (getChartType()) {
            case PA_CPU_CYCLES:
                counterSeries = handleCpuCyclesSeries();
                break;
            case PA_OVERDRAW:
                counterSeries = handleOverdrawSeries(seriesData); 
                break;
            case PA_DRAW_CALLS:
                counterSeries = handleDrawCallsSeries(seriesData);
                break;
            default:
                counterSeries = createExpressionSeries(seriesData);
        }
        assert (currentBinData == captureData.getBinCount());
        return counterSeries;
    }


    private @NonNull CounterSeries createExpressionSeries(SeriesDefinition seriesData) throws SectionDefinitionDataException {
        String name = seriesData.getTitle();
        if (name.isBlank()) {
            throw new SectionDefinitionDataException(SERIES_NAME_ERROR);
        } 
        String expression = seriesData.getExpression();
        if (expression.isBlank()) {
            throw new SectionDefinitionDataException(String.format(SERIES_EXPRESSION_ERROR, seriesData.getTitle()));
        }
        // The check trims first, so a trailing space after "*" still selects the wildcard series;
        // a "*" anywhere other than the end does not.
        boolean isWildcard = expression.trim().endsWith(WILDCARD_SUFFIX);
        if (isWildcard) {
            return new WildcardExpressionSeries(name, expression, this.units, seriesData.isAverage(),
                seriesData.isPerFrame(), seriesData.isMax(), seriesData.isMin(), seriesData.doNotShowIfAllZeroes());
        }
        return new ExpressionSeries(name, expression, this.units, seriesData.isAverage(),
            seriesData.isPerFrame(), seriesData.isMax(), seriesData.isMin(), seriesData.doNotShowIfAllZeroes());
    }

    private CounterSeries handleOverdrawSeries(SeriesDefinition seriesData) throws SectionDefinitionDataException {
        try {
            // The fine bin count must be saved before rebinning, because it sets the length of the
            // interpolated output.
            int captureBinCount = captureData.getBinCount();
            // Sample overdraw with 100 ms bins, then interpolate back to the 1 ms bins
            captureData.setBinSizeHundredMilSecAndWait(); 
            // The series is built and initialised while the capture uses coarse bins, so toArray
            // yields one value per coarse bin.
            CounterSeries series = createExpressionSeries(seriesData);
            series.initialise(captureData);
            // If the series is not present return it unchanged
            if (series.isPresent() == false) {
                return series;
            }
            double[] data = series.toArray();
            // Reset bin data
            captureData.setBinSizeOneMilSecAndWait();
            // The output has one value per fine bin; for example, 1000 fine bins give an array of
            // 1000 values interpolated from about 10 coarse values.
            double[] overdrawCapture = new double[captureBinCount];
            for (int bin = 0; bin < captureBinCount; bin++) {
                // Linear interpolation between neighbouring coarse bins: fine bin 250 gives
                // proportion 2.5, so indexLeft is 2, indexRight is 3 and the weight is 0.5 on
                // each.
                double proportion = bin / 100.0;
                int indexLeft = (int) Math.floor(proportion);
                int indexRight = indexLeft + 1;
                proportion = proportion - indexLeft;
                // Clamp to the last coarse bin
                if (indexRight >= data.length) {
                    indexRight = data.length - 1;
                }
                overdrawCapture[bin] = (1.0 - proportion) * data[indexLeft] + proportion * data[indexRight];
            }
            // The interpolated values are wrapped as a plain array series, so they keep the title
            // and the per-frame flag but not the expression or the average, max and min flags.
            return new ArraySeries(seriesData.getTitle(), overdrawCapture, seriesData.isPerFrame());
        } finally {
            // Restores fine binning on every exit path, including exceptions from series creation
            // or initialisation, which keeps the caller's bin-count assertion true.
            captureData.setBinSizeOneMilSecAndWait();
        }
    }

    /**
     * Takes no definition data: the series comes from the CPU provider, and it is returned even
     * when it is not present, with only a fine-level log message.
     */
    private CounterSeries handleCpuCyclesSeries() {
        CpuProvider cpuProvider = captureData.getCpuProvider();
        CounterSeries cpuCyclesSeries = cpuProvider.getCyclesSeries();
        if (!cpuCyclesSeries.isPresent()) {
            Application.LOG.fine("CPU cycles not found. Not reporting CPU cycles per frame.");
        }
        return cpuCyclesSeries;
    }

    /**
     * Creates a draw calls series that selects between the Vulkan and the EGL
     * wildcard series at run time.
     */
    private CounterSeries handleDrawCallsSeries(SeriesDefinition seriesData) throws SectionDefinitionDataException {
        // Vulkan
        seriesData.setExpression(VULKAN_WILDCARD);
        // Overwrites the definition's expression before each build, so afterwards the definition
        // holds the EGL wildcard rather than its configured expression.
        CounterSeries vulkanSeries = createExpressionSeries(seriesData);
        // EGL
        seriesData.setExpression(EGL_WILDCARD);
        CounterSeries eglSeries = createExpressionSeries(seriesData);
        // The Vulkan series is passed first and the EGL series second.
        return new SelectOneSeries(seriesData.getTitle(), vulkanSeries, eglSeries);
    }

    private ChartType getChartType() {
        // A missing type, or a name that does not exactly match an enum constant (the match is
        // case sensitive), falls back to DEFAULT; only the unknown-name case logs a warning.
        if (!sectionDefn.getType().isEmpty()) {
            String type = sectionDefn.getType().get();
            try {
                return ChartType.valueOf(type);
            } catch (IllegalArgumentException e) {
                Application.LOG.warning(String.format(UNKNOWN_TYPE_ERROR, type));
            }
        }
        return ChartType.DEFAULT;
    }

    /*
     * Advice generation
     */

    @Override
    public List<Element> getAdvice(PerFrameChartData data, int userRegion) {
        // The type is looked up again on every call, so a section with an unknown type logs its
        // warning again each time.
        ChartType type = getChartType();
        switch (type) {
            case PA_OVERDRAW:
                return handleOverdrawAdvice(userRegion);
            default:
                // Sections that are not overdraw sections get shader advice only when their title
                // contains "Shader" (case sensitive); all other sections get no advice.
                if (sectionDefn.getTitle().orElse("").contains("Shader")) {
                    return handleShaderCoreAdvice(data, userRegion);
                } else {
                    return Collections.emptyList();
                }
        }
    }

    private List<Element> handleOverdrawAdvice(int userRegion) {
        List<Element> advice = new ArrayList<>();
        // The region is clipped by the provider, and its start and end are used as bin indices
        // into the overdraw array.
        Region region = captureData.getClippedRegionsProvider().getClippedRegion(userRegion);
        if (seriesList.get(0).isPresent() == false) {
            return advice;
        }
        double[] overdrawCapture = seriesList.get(0).toArray();
        // The copied range includes start and excludes end, so an empty region produces no advice.
        double[] overdrawRegion = Arrays.copyOfRange(overdrawCapture, region.getStart(), region.getEnd());
        // If any binned overdraw is above the threshold then provide advice
        for (int bin = 0; bin < overdrawRegion.length; bin++) {
            if (overdrawRegion[bin] > OVERDRAW_THRESHOLD) {
                try {
                    URI adviceUri = new URI(String.format(ADVICE_URI_FORMAT, "High-overdraw"));
                    // Handle fragment bound case
                    if (captureData.getBoundnessProvider().getBoundnessForBinIndex(region.getStart() + bin).isBoundnessType(BoundnessType.FRAGMENT)) {
                        advice.add(new TextBlock(TextStyle.ADVICE, FRAGMENT_OVERDRAW_ADVICE, adviceUri.toURL()));
                    } else if (userRegion != 0) {
                        advice.add(new TextBlock(TextStyle.ADVICE, REGION_OVERDRAW_ADVICE, adviceUri.toURL()));
                    } else {
                        advice.add(new TextBlock(TextStyle.ADVICE, BASIC_OVERDRAW_ADVICE, adviceUri.toURL()));
                    }
                } catch (URISyntaxException e) {
                    throw new FatalError("URI syntax error: ", e);
                } catch (MalformedURLException e) {
                    throw new FatalError("Malformed URL: ", e);
                }
                // Stops at the first bin over the threshold, so the list holds at most one advice
                // element.
                break;
            }
        }
        return advice;
    }

    private List<Element> handleShaderCoreAdvice(PerFrameChartData data, int userRegion) {
        List<Element> advice = new ArrayList<>();

        BoundnessProvider boundnessProvider = captureData.getBoundnessProvider();
        int gpuBoundCount = 0;
        // Counts the GPU-bound indices between the region's start and end index, with the end
        // index excluded.
        for (int i = getStartIndex(userRegion); i < getEndIndex(userRegion); i++) {
            if (boundnessProvider.getBoundnessForBinIndex(i).isGpuBound()) {
                gpuBoundCount++;
            }
        }
        int regionLength = getEndIndex(userRegion) - getStartIndex(userRegion);
        // An empty region gives 0 percent rather than dividing by zero; for example, 9 GPU-bound
        // indices out of 40 give 22.5 percent.
        double percentage = regionLength > 0 ? (100.0 * gpuBoundCount)/regionLength : 0.0;
        // For example, 12 GPU-bound indices out of 100 give only 12 percent, but the count of 12
        // is above 10, so advice is still produced.
        if (percentage > FRAME_PERCENTAGE_THRESHOLD || gpuBoundCount > NUM_FRAMES_THRESHOLD) {
            // The dominant index from the chart data must match a position in seriesList, which
            // relies on both following the same series order.
            int dominantSeriesIdx = data.findDominantSeries();
            CounterSeries dominantSeries = seriesList.get(dominantSeriesIdx);
            try {
                // Name checks run in a fixed order, Load/store, then Varying, then Texture, and
                // any other name falls through to arithmetic advice, so exactly one element is
                // added.
                if (dominantSeries.getName().contains("Load/store")) {
                    URI adviceUri = new URI(String.format(ADVICE_URI_FORMAT, "High-load-store"));
                    advice.add(new TextBlock(TextStyle.ADVICE, LOADSTORE__ADVICE, adviceUri.toURL()));
                } else if (dominantSeries.getName().contains("Varying")) {
                    URI adviceUri = new URI(String.format(ADVICE_URI_FORMAT, "High-varying-load"));
                    advice.add(new TextBlock(TextStyle.ADVICE, VARYING_ADVICE, adviceUri.toURL()));
                } else if (dominantSeries.getName().contains("Texture"))  {
                    URI adviceUri = new URI(String.format(ADVICE_URI_FORMAT, "High-texture-load"));
                    advice.add(new TextBlock(TextStyle.ADVICE, TEXTURE_ADVICE, adviceUri.toURL()));
                } else {
                    URI adviceUri = new URI(String.format(ADVICE_URI_FORMAT, "High-arithmetic-load"));
                    advice.add(new TextBlock(TextStyle.ADVICE, ARITHMETIC_ADVICE, adviceUri.toURL()));
                }
            } catch (MalformedURLException e) {
                throw new FatalError("Malformed URL: ", e);
            } catch (URISyntaxException e) {
                throw new FatalError("URI syntax error: ", e);
            }
        }
        return advice;
    }

    /**
     * A checked exception for faulty series definitions, caught by the building constructor and
     * turned into a FatalError.
     */
    public static class SectionDefinitionDataException extends Exception {
        public SectionDefinitionDataException(@NonNull String message) {
            super(message);
        }
        public SectionDefinitionDataException(@NonNull String message, Throwable t) {
            super(message, t);
        }
    }
    
    /**
     * Constant names must match the section's type string exactly, because getChartType resolves
     * them with valueOf; DEFAULT covers plain expression sections.
     */
    enum ChartType {
        PA_CPU_CYCLES, 
        PA_OVERDRAW, 
        PA_DRAW_CALLS, 
        DEFAULT;
    }
    
}
