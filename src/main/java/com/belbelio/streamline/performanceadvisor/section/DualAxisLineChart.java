package com.belbelio.streamline.performanceadvisor.section;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.LogUtils;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.renderer.GsonExclude;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A line chart with any number of uniquely labelled Y series plus one series on a second axis.
 * Every series must hold exactly xdataLength points.
 */
public class DualAxisLineChart extends Element
{
    public static final String NO_SERIES_COLOUR = "";
    /**
     * Colour pairs whose getColourDifference result is below this value count as
     * indistinguishable.
     */
    public static final int SIMILARITY_THRESHOLD = 95;

    /**
     * List of default colours for series with no colour specified
     * or for colour-indistinguishable series.
     */
    static final List<String> DEFAULT_COLOURS =
            List.of("#fa7171", "#2ad0ff", "#7294ce", "#e3e448", "#cc7e6e", "#fb6ccf", "#c98dff",
                    "#7d7d7d");

    private String xlabel;
    private double xdataStart;
    private int xdataLength;
    private double xdataStep;

    private List<String> ylabel;
    private List<String> ycolours;
    private List<double[]> ydata;

    @GsonExclude
    private List<List<double[]>> dataPerFrameCollection;

    private static final String y2colour = "#00c73c";
    private String y2axislabel;
    private double[] y2data;

    // Scaled.
    private double ymax;
    // Unscaled, if no scaling occurs ymaxUnscaled may be unused.
    @GsonExclude
    private double ymaxUnscaled;
    private double y2max;

    private String yaxislabel;
    private int y2tickcount;

    private ChartThreshold threshold;

    private String scaleLabel;

    private String group;

    /**
     * Picks a power-of-1000 divisor from the number of integer digits in the value, clamped to the
     * range from no prefix to "T". Example: 12345 has ceil(log10) = 5, and (5 - 2) / 3 = 1, giving
     * divisor 1000 and "k", so it displays as 12.345. The value 10000 gives 4 digits, so no
     * prefix. Only positive values are passed in.
     */
    private static class SiPrefixHelper
    {
        private double divisor;
        private String prefix;
        private static final String[] siPrefix = {"", "k", "M", "G", "T"};

        public SiPrefixHelper(double value)
        {
            int digits = (int) Math.ceil(Math.log10(value));
            int multiplier = (digits - 2) / 3;
            multiplier = Math.max(Math.min(multiplier, 4), 0);

            divisor = Math.pow(10.0, 3.0 * multiplier);
            prefix = siPrefix[multiplier];
        }

        public double getDivisor()
        {
            return divisor;
        }

        public String getPrefix()
        {
            return prefix;
        }
    }

    private List<Double> yAveragePerFrame = new ArrayList<Double>();

    /**
     * Whether the average Y value per frame should be calculated, or was pre-calculated
     * (like for the CPU line chart).
     */
    private List<Boolean> averageShouldBeCalculated = new ArrayList<Boolean>();

    /**
     * Line chart data to be emitted. As the ydata must be scaled to SI prefixes,
     * this copy is maintained so that scaling does not prevent the re-generation
     * of ydata. Filled by repeated addSeries calls.
     */
    @GsonExclude
    private List<double[]> ydataScaledByFPS;

    public DualAxisLineChart(String xlabel, double xdataStart, int xdataLength, double xdataStep,
                             String y2axislabel, double[] y2data, String group)
    {
        super(ElementType.DUAL_AXIS);

        // The sum is NaN whenever any element is NaN, so one sum check covers the whole array.
        DoubleSummaryStatistics stats = Arrays.stream(y2data).summaryStatistics();
        if (Double.isNaN(stats.getSum()))
            throw new LogicError("Attempt to plot NaN values in dual-axis line chart");
        if (y2data.length != xdataLength)
            throw new LogicError(String.format(
                    "Series %s length is %d. Expected %d.", y2axislabel, y2data.length, xdataLength));

        this.xlabel = xlabel;
        this.xdataStart = xdataStart;
        this.xdataLength = xdataLength;
        this.xdataStep = xdataStep;
        this.y2axislabel = y2axislabel;
        this.y2data = y2data;
        ymax = 0.0;
        ymaxUnscaled = 0.0;
        y2max = 0.0;
        yaxislabel = "";
        y2tickcount = 0;
        scaleLabel = "";
        ylabel = new ArrayList<>();
        ycolours = new ArrayList<>();
        ydata = new ArrayList<>();
        ydataScaledByFPS = new ArrayList<>();
        dataPerFrameCollection = new ArrayList<>();
        this.group = group;
        this.threshold = new ChartThreshold();
    }

    public void setYAxisLabel(String yaxislabel)
    {
        this.yaxislabel = yaxislabel;
    }

    /**
     * ymaxUnscaled is the base scaleForSiPrefix divides. Calling this after scaling restores an
     * unscaled ymax.
     */
    public void setYAxisLimit(double ymax)
    {
        this.ymax = ymax;
        this.ymaxUnscaled = ymax;
    }

    public void setY2AxisLimit(double y2max)
    {
        this.y2max = y2max;
    }

    public void setY2TickCount(int y2tickcount)
    {
        this.y2tickcount = y2tickcount;
    }

    public List<Double> getYAveragePerFrame()
    {
        return Collections.unmodifiableList(yAveragePerFrame);
    }

    /**
     * These lists grow in step with ydata, so index i refers to the same series in all of them.
     */
    private void setYAveragePerFrame(double average, boolean calculateAverage)
    {
        yAveragePerFrame.add(average);
        averageShouldBeCalculated.add(calculateAverage);
    }

    public void setThreshold(double value, String label)
    {
        this.threshold = new ChartThreshold(true, value, label);
    }

    /**
     * Add a line series to this line chart. This method should be called in the order
     * that the data series should appear in the chart.
     *
     * @param label Label for the series.
     * @param data Y-values, the list is one-based to align with captured frame numbers.
     * @param dataPerFrame The value per frame.
     */
    public void addSeries(String label, double[] data, List<double[]> dataPerFrame)
    {
        addSeries(label, data, dataPerFrame, NO_SERIES_COLOUR);
    }

    /**
     * Add a line series to this line chart.
     *
     * @param label Label for the series.
     * @param data Y-values, the list is one-based to align with captured frame numbers.
     * @param dataPerFrame The value per frame.
     * @param colour Colour in HTML format (such as #00ff00).
     */
    public void addSeries(String label, double[] data, List<double[]> dataPerFrame, String colour)
    {
        addSeries(label, data, dataPerFrame, colour, 0.0, true);
    }

    /**
     * Add a line series to this line chart.
     *
     * @param label Label for the series.
     * @param data Y-values, the list is one-based to align with captured frame numbers.
     * @param dataPerFrame The value per frame.
     * @param colour Colour in HTML format (such as #00ff00).
     */
    public void addSeries(String label, double[] data, List<double[]> dataPerFrame, String colour,
                          double averageSeries, boolean calculateAverage)
    {
        Application.LOG.fine(() -> String.format(
                "Dual-axis line chart, series %d: %s, size %d.",
                        ydataScaledByFPS.size(), label, data.length));
        // All checks run before any list is modified, so a rejected series leaves the parallel
        // lists the same length.
        if (ylabel.contains(label))
            throw new LogicError(String.format("Each series in a chart must have a unique name (%s)", label));
        DoubleSummaryStatistics stats = Arrays.stream(data).summaryStatistics();
        if (Double.isNaN(stats.getSum()))
            throw new LogicError(String.format("Found NaN values in chart series %s", label));
        if (data.length != xdataLength)
            throw new LogicError(String.format(
                    "Series %s length is %d. Expected %d.", label, data.length, xdataLength));

        // Both lists hold the same array. scaleForSiPrefix later replaces ydata with scaled copies
        // and leaves this one raw.
        ydata.add(data);
        ydataScaledByFPS.add(data);
        ylabel.add(label);
        ycolours.add(colour);
        dataPerFrameCollection.add(dataPerFrame);
        setYAveragePerFrame(averageSeries, calculateAverage);
    }

    /**
     * Sets the colours of the line series. The default colour asset list is used
     * if less than one colour has been specified for each series ("" is used in #addSeries
     * to denote that no colour was specified), or if any two series is indistinguishable with
     * the weighted Euclidean distance between the colours at a value under 95.
     */
    public void setColours(boolean needsStreamlineColours)
    {
        final boolean containsEmptyColour = ycolours.contains(NO_SERIES_COLOUR);

        // The empty-colour test is evaluated first, so coloursTooSimilar() never tries to decode
        // "".
        if (containsEmptyColour || coloursTooSimilar())
        {
            // With Streamline colours requested, the given colours are kept even if empty or too
            // similar.
            if (needsStreamlineColours)
                return;
            useDefaultColourList();
        }
    }

    public void setColours()
    {
        setColours(false);
    }

    private boolean coloursTooSimilar()
    {
        // Every ordered pair is compared; the metric is symmetric, so each pair is effectively
        // tested twice. Two series sharing a colour score 0 and always trigger the defaults.
        for (int i = 0; i < ycolours.size(); ++i)
        {
            for (int j = 0; j < ycolours.size(); ++j)
            {
                if (j != i)
                {
                    String colour1 = ycolours.get(i);
                    String colour2 = ycolours.get(j);
                    long colourDiff = getColourDifference(colour1, colour2);

                    if (colourDiff < SIMILARITY_THRESHOLD)
                        return true;
                }
            }
        }
        return false;
    }

    private void useDefaultColourList()
    {
        for (int i = 0; i < ycolours.size(); ++i)
        {
            // The defaults cycle, so the ninth series reuses the first colour.
            ycolours.set(i, DEFAULT_COLOURS.get(i % DEFAULT_COLOURS.size()));
        }
    }

    /**
     * Measures how different two colours are, as a weighted Euclidean distance in RGB space
     * where the red and blue weights depend on the mean red value.
     */
    private static long getColourDifference(String colour1, String colour2)
    {
        Color rgb1 = Color.decode(colour1);
        Color rgb2 = Color.decode(colour2);

        // Integer arithmetic throughout. The shifts divide by 256 and round down, and the weights
        // stay non-negative because rmean is at most 255. Example: black against white gives rmean
        // 127 and a result of sqrt(162308 + 260100 + 162562) = 764.
        long rmean = (rgb1.getRed() + rgb2.getRed()) / 2;
        long r = rgb1.getRed() - rgb2.getRed();
        long g = rgb1.getGreen() - rgb2.getGreen();
        long b = rgb1.getBlue() - rgb2.getBlue();

        return (long) Math.sqrt(
                (((512 + rmean) * (r * r)) >> 8) + 4L*(g * g) + ((767 - rmean) * (b * b) >> 8));
    }

    /** Scales this chart's Y-data into a reasonable SI range suitable for rendering. */
    public void scaleForSiPrefix()
    {
        Application.LOG.fine("scaleForSiPrefix: before scale:");
        LogUtils.seriesStats(ydataScaledByFPS, ylabel);

        // Calculate capped maximum.
        DoubleSummaryStatistics stats = new DoubleSummaryStatistics();
        // The maximum is taken over the raw series. With no series, the maximum is negative
        // infinity, so it falls to the unscaled branch, as it does when all data is zero or
        // negative.
        for (double[] data : ydataScaledByFPS)
        {
            stats.combine(Arrays.stream(data).summaryStatistics());
        }
        double overallMax = stats.getMax();

        if (overallMax > 0)
        {
            // A new list is built from the raw copies, so ydataScaledByFPS keeps the unscaled
            // values.
            ydata = new ArrayList<>();

            // Find prefix and scale values appropriately.
            SiPrefixHelper prefixHelper = new SiPrefixHelper(overallMax);
            Application.LOG.fine(() -> String.format(
                    "Prefix is %s, divisor is %.1f",
                    prefixHelper.getPrefix(), prefixHelper.getDivisor()));

            double divisor = prefixHelper.getDivisor();
            for (int i = 0; i < ydataScaledByFPS.size(); ++i)
            {
                double[] data = ydataScaledByFPS.get(i);
                double[] dataScaled = Arrays.copyOf(data, data.length);

                // Scale data down to a more manageable size suitable for rendering.
                for (int j = 0; j < dataScaled.length; ++j)
                    dataScaled[j] /= divisor;

                ydata.add(dataScaled);
            }

            // ymax and the threshold are both divided by the same divisor as the data, so they
            // stay on the data's scale.
            ymax = ymaxUnscaled / divisor;
            threshold.setScalingDivisor(divisor);

            Application.LOG.fine("scaleForSiPrefix: after scale:");
            LogUtils.seriesStats(ydata, ylabel);

            scaleLabel = prefixHelper.getPrefix();
            if (scaleLabel.length() > 0)
            {
                // Example: prefix "k" turns a label L into "k L". The label is unchanged when no
                // prefix applies.
                yaxislabel = scaleLabel + " " + yaxislabel;
            }
        }
        else
        {
            // Here ydata becomes the same list object as ydataScaledByFPS.
            ydata = ydataScaledByFPS;
        }
    }

    public String getXLabel()
    {
        return xlabel;
    }

    public double getXDataStart()
    {
        return xdataStart;
    }

    public int getXDataLength()
    {
        return xdataLength;
    }

    public double getXDataStep()
    {
        return xdataStep;
    }

    public List<String> getYLabel()
    {
        return ylabel;
    }

    public List<double[]> getYData()
    {
        return ydata;
    }

    public String getY2AxisLabel()
    {
        return y2axislabel;
    }

    public double[] getY2Data()
    {
        return y2data;
    }

    public double getYAxisLimit()
    {
        return ymax;
    }

    public double getY2AxisLimit()
    {
        return y2max;
    }

    public String getYAxisLabel()
    {
        return yaxislabel;
    }

    public int getY2TickCount()
    {
        return y2tickcount;
    }

    public String getScaleLabel()
    {
        return scaleLabel;
    }

    public String getGroup()
    {
        return group;
    }

    public List<double[]> getYDataScaledByFPS()
    {
        return ydataScaledByFPS;
    }

    public ChartThreshold getThreshold()
    {
        return this.threshold;
    }

    /**
     * Return the dual-axis line chart object as a JSON hierarchy represented as a map.
     * This is an intermediary format used when serialising to JSON.
     * Example:
     *
     * "gpu_fragment": {
                "fragment_util_slots_1": [
                    4.995558977127075
                ],
               "fragment_util_slots_2": [
                    36.169930700513764
                ],
               "fragment_util_slots_3": [
                    0.15992629277861059
                ]
             }

     * @return JSON map.
     */
    public Map<String, Object> asMap(int[] centiles)
    {
        // Values come from the unscaled series and per-frame data, never from scaled ydata.
        // LinkedHashMap keeps the order in which series were added.
        var jsonObj = new LinkedHashMap<String, Object>();

        for (int i = 0; i < ydataScaledByFPS.size(); ++i)
        {
            final JsonLineMetric lineChartJson;
            // An enabled threshold takes precedence over both average modes and uses the whole
            // series instead of the per-frame data.
            if (threshold.getIsEnabled())
            {
                lineChartJson = new JsonLineMetricWithThreshold(
                        ydataScaledByFPS.get(i), centiles, threshold.getUnscaled());
            }
            else if (averageShouldBeCalculated.get(i))
            {
                lineChartJson = new JsonLineMetric(dataPerFrameCollection.get(i), centiles);
            }
            else
            {
                // Uses the average supplied through addSeries instead of computing one.
                lineChartJson = new JsonLineMetric(
                        dataPerFrameCollection.get(i), centiles, yAveragePerFrame.get(i));
            }

            jsonObj.put(formatPropertyName(ylabel.get(i)), lineChartJson);
        }

        if (threshold.getIsEnabled())
        {
            jsonObj.put("threshold", threshold.getUnscaled());
        }

        return jsonObj;
    }

    /**
     * Returns a read-only view, which still reflects later changes made by setColours.
     */
    List<String> getColours()
    {
        return Collections.unmodifiableList(ycolours);
    }

}
