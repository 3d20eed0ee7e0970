/*
 * Holds one saved chart setup as a snippet: a name, a chart name, a chart type, three display
 * flags and an ordered list of series. Instances are filled from XML by the controller's loaders,
 * or through the constructor and the addSeries overloads. The two save overloads write the snippet
 * either as a snippet element with series children or into a live ChartConfig. equals and
 * updateWithSnippet compare or copy the chart-defining state and leave category, file and the
 * thread-chart flag alone.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.vision.ViColor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GraphConfigSnippet {
    private String mName;                                   // The name of the snippet
    private String mChartName;                              // The name of the chart
    private ChartType mChartType;   // The type of graph
    private GraphConfigSnippetCategory mCategory;           // The category the snippet belongs to
    private File mFile;                                     // The file associated with the snippet
    private boolean mAverageCores = false;                  // Indicates whether average cores should be used
    private boolean mAverageSelection = false;              // Indicates whether the selection should be averaged
    private boolean mPercent = false;                       // Indicated whether percentage is used
    private boolean mIsThreadChart = false;                 // Indicates if a chart is a thread chart
    private ArrayList<GraphConfigSnippetSeries> mSeries = new ArrayList<GraphConfigSnippetSeries>(); // The series of the snippet

    /**
     * Starts with an empty chart name and a stacked chart; name, category and file stay null until
     * their setters are called.
     */
    public GraphConfigSnippet() {
        this.setChartName("");
        this.setChartType(ChartType.STACKED);
    }

    /**
     * Every value goes through its setter, so a null name or chart name becomes "". The
     * thread-chart flag is not a constructor argument and stays false.
     */
    public GraphConfigSnippet(String name, String chartName, ChartType chartType, boolean averageCores, boolean averageSelection, boolean percent,
                              GraphConfigSnippetCategory category) {
        this.setName(name);
        this.setChartName(chartName);
        this.setChartType(chartType);
        this.setAverageCores(averageCores);
        this.setAverageSelection(averageSelection);
        this.setPercent(percent);
        this.setCategory(category);
    }

    public String getName() {
        return mName;
    }

    /**
     * Mapping null to "" keeps the trim calls in save(XMLGenerator) and the comparisons in equals
     * off null for any value set here.
     */
    public void setName(String value) {
        if (value != null) {
            mName = value;
        } else {
            mName = "";
        }
    }

    public String getChartName() {
        return mChartName;
    }

    public void setChartName(String value) {
        if (value != null) {
            mChartName = value;
        } else {
            mChartName = "";
        }
    }


    public ChartType getChartType() {
        return mChartType;
    }


    /**
     * Null is accepted; getChartTypeName then writes it as "stacked".
     */
    public void setChartType(ChartType chartType) {
        mChartType = chartType;
    }

    public boolean averageCores() {
        return mAverageCores;
    }


    public void setAverageCores(boolean averageCores) {
        mAverageCores = averageCores;
    }


    public boolean averageSelection() {
        return mAverageSelection;
    }

    public void setAverageSelection(boolean averageSelection) {
        mAverageSelection = averageSelection;
    }

    public boolean percent() {
        return mPercent;
    }

    public void setPercent(boolean percent) {
        mPercent = percent;
    }

    /**
     * Returns the live list, so changes a caller makes alter this snippet and what equals and both
     * saves see.
     */
    public ArrayList<GraphConfigSnippetSeries> getSeries() {
        return mSeries;
    }

    /**
     * Builds the series from the parts, appends it and returns it so the caller can keep a handle
     * on it.
     */
    public GraphConfigSnippetSeries addSeries(ViColor color, String name, String description, String expression, String unit) {
        GraphConfigSnippetSeries series = new GraphConfigSnippetSeries(color, name, description, expression, unit);
        mSeries.add(series);
        return series;
    }

    public void addSeries(GraphConfigSnippetSeries series) {
        mSeries.add(series);
    }

    /**
     * Follows ArrayList.add(int, E): index must lie between 0 and the current size, and later
     * entries shift up by one.
     */
    public void addSeries(GraphConfigSnippetSeries series, int index) {
        mSeries.add(index, series);
    }


    public GraphConfigSnippetCategory getCategory() {
        return mCategory;
    }


    public void setCategory(GraphConfigSnippetCategory category) {
        mCategory = category;
    }

    public boolean isThreadChart() {
        return mIsThreadChart;
    }


    public void setIsThreadChart(boolean value) {
        mIsThreadChart = value;
    }


    public File getFile() {
        return mFile;
    }


    public void setFile(File file) {
        mFile = file;
    }


    /**
     * Compares chart name, chart type, the three flags, then the series pairwise in order using
     * the series' own equals. Snippet name, category, file and thread flag are ignored, so two
     * snippets with different names can be equal. A null argument fails at the first getter. As an
     * overload it is not called by List.contains or remove, which use equals(Object).
     */
    public boolean equals(GraphConfigSnippet snippet) {
        if (!snippet.getChartName().equals(this.getChartName())) {
            return false;
        }
        if (snippet.getChartType() != this.getChartType()) {
            return false;
        }
        if (snippet.averageCores() != this.averageCores()) {
            return false;
        }
        if (snippet.averageSelection() != this.averageSelection()) {
            return false;
        }
        if (snippet.percent() != this.percent()) {
            return false;
        }
        // Sizes must match before the pairwise loop, so a list that is only a prefix of the other
        // counts as different.
        if (snippet.getSeries().size() == this.mSeries.size()) {
            for (int i = 0; i < this.mSeries.size(); i++) {
                if (!this.mSeries.get(i).equals(snippet.getSeries().get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Attributes must all be added before the series children are written, because the children go
     * inside this still-open snippet element. Booleans use the XMLGenerator overloads, and the
     * controller reads them back with isAttributeSet.
     */
    public void save(XMLGenerator xml) throws IOException {
        xml.startTag(GraphConfigSnippetController.TAG_SNIPPET);
        xml.addAttribute(GraphConfigSnippetController.ATTR_NAME, mName.trim());
        xml.addAttribute(GraphConfigSnippetController.ATTR_CHART_NAME, mChartName.trim());
        xml.addAttribute(GraphConfigSnippetController.ATTR_CHART_TYPE, getChartTypeName());
        xml.addAttribute(GraphConfigSnippetController.ATTR_AVERAGE_CORES, mAverageCores);
        xml.addAttribute(GraphConfigSnippetController.ATTR_AVERAGE_SELECTION, mAverageSelection);
        xml.addAttribute(GraphConfigSnippetController.ATTR_PERCENTAGE, mPercent);

        for (GraphConfigSnippetSeries series : mSeries) {
            series.save(xml);
        }

        xml.endTag();
    }

    /**
     * reset runs first so that charts and series already in the target do not survive; the snippet
     * then fully replaces the config, with colours converted to SWT RGB.
     */
    public void save(ChartConfig config) {
        config.reset();
        config.setName(getChartName());
        config.setType(getChartType());
        config.setAverageCores(averageCores());
        config.setAverageSelection(averageSelection());
        config.setPercentage(percent());
        for (GraphConfigSnippetSeries series : mSeries) {
            config.addSeriesConfiguration(series.getName(), series.getDescription(), series.getExpression(), series.getUnit(),
                    series.getColor().toSWTRGB());
        }
    }


    /**
     * Inverse of the controller's parseChartType. BAR becomes "bar" and OVERLAY becomes "overlay";
     * every other value, including STACKED or null, becomes "stacked".
     */
    private String getChartTypeName() {
        if (mChartType == ChartType.BAR) {
            return "bar";
        } else if (mChartType == ChartType.OVERLAY) {
            return "overlay";
        }
        return "stacked";
    }

    /**
     * Copies everything but category, file and thread flag.
     */
    public void updateWithSnippet(GraphConfigSnippet snippet) {
        this.setAverageCores(snippet.averageCores());
        this.setAverageSelection(snippet.averageSelection());
        this.setPercent(snippet.percent());
        this.setName(snippet.getName());
        this.setChartName(snippet.getChartName());
        this.setChartType(snippet.getChartType());
        // ArrayList.clone is shallow: later additions or removals on either list stay separate,
        // but the GraphConfigSnippetSeries objects themselves are shared between both snippets.
        this.mSeries = (ArrayList<GraphConfigSnippetSeries>) snippet.getSeries().clone();
    }

}
