/*
 * StandardReport builds a report from a user-written definition file in two steps.
 * prepareForInitialise reads the file and checks its chart list, returning a ProblemList that
 * holds at most one error, from the first check that fails. createAnalyserList then turns the
 * loaded definition into an ordered list of section specs for each valid user region. Because
 * reportDefn is assigned only in prepareForInitialise, that method must run before
 * createAnalyserList.
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A {@code StandardReport} produces a report as defined by
 * a user-constructed report definition file.
 */
public class StandardReport extends Report
{
    private UserProvidedPath defnFilePath;
    private ReportDefinitionFileReader reportDefnFile;
    /**
     * Null until prepareForInitialise succeeds; createAnalyserList dereferences it without a
     * check.
     */
    private ReportDefinition reportDefn;
    private ConfigSectionSpecFactory sectionSpecFactory;

    public StandardReport(String name, UserProvidedPath defnFilePath)
    {
        super(name);
        this.defnFilePath = defnFilePath;
        this.sectionSpecFactory = new ConfigSectionSpecFactory();
        this.reportDefnFile = new ReportDefinitionFileReader();
    }

    @Override
    public ProblemList prepareForInitialise(CaptureData captureData)
    {
        ProblemList problemList = new ProblemList();
        this.reportDefn = reportDefnFile.read(defnFilePath);
        // An unreadable or invalid file is fatal and throws, unlike the chart checks below, which
        // only record an error.
        if (reportDefn == null)
        {
            throw new FatalError(
                "Invalid custom report definition: " + defnFilePath.getUserProvidedPath());
        }
        var pathStr = defnFilePath.toString();
        Application.LOG.fine(() -> "Loaded report definition file: " + pathStr);
        // Only list after successfully loaded:
        // TODO add unknown chart checks:
        // - get valid charts
        // - check First column names exist against those valid chart names.
        // Compare against the list.
        List<SectionDefinition> chartList = reportDefn.getCharts();
        Application.LOG.fine(() -> String.format("%d custom charts were requested", chartList.size()));
        chartList.stream().forEach(c -> Application.LOG.fine(c.getChartName()));

        if (chartList.isEmpty())
        {
            problemList.addError("No charts were found in the report definition file",
                    "Specify a list of charts to include in the report");
            return problemList;
        }

        // A section passes if it has either a chart name or at least one series; only sections
        // lacking both are rejected.
        boolean missingChartNameAndSeriesData = chartList.stream().anyMatch(c ->
                c.getChartName().isEmpty() && c.getSeries().isEmpty());
        if (missingChartNameAndSeriesData)
        {
            problemList.addError("One or more charts do not contain a chart name or a series with some expression",
                    "Ensure all sections specify a chart by its name or through a list of series with expressions.");
            return problemList;
        }

        List<String> names = chartList.stream()
                .flatMap(c -> getAllChartNames(c).stream())
                .collect(Collectors.toList());

        // Duplicates are found by comparing the list size with its set size; for example, chart
        // "A" with alias "B" plus another chart named "B" gives three names but two distinct, so
        // an error is recorded.
        int numDistinct = (new HashSet<>(names)).size();
        if (names.size() != numDistinct)
        {
            problemList.addError("Duplicate chart name found in the report definition file",
                    "Ensure chart names are not repeated");
            return problemList;
        }
        return problemList;
    }

    private static List<String> getAllChartNames(final SectionDefinition defn)
    {
        var names = new ArrayList<String>();
        // Sections with an empty chart name add no name, so several series-only sections do not
        // count as duplicates; aliases are always added.
        if (!defn.getChartName().equals(""))
            names.add(defn.getChartName());
        names.addAll(defn.getChartAliases());
        return names;
    }

    @Override
    protected List<SectionSpec> createAnalyserList(final List<Integer> validUserRegions)
    {
        List<SectionSpec> analysers = new ArrayList<>();

        // For regions [0, 2] and one group of two charts, this yields 13 specs: Header,
        // Summary(0), RegionSummary, FrameDisplay, FpsBoundness, group(0), two charts, Summary(2),
        // group(2), two charts, Footer.
        analysers.add(new StandardSectionSpec("Header"));
        for (int region : validUserRegions)
        {
            analysers.add(new StandardSectionSpec("Summary", region));
            // Only region 0 gets the region summary, frame display and FPS boundness sections.
            if (region == 0)
            {
                analysers.add(new StandardSectionSpec("RegionSummary"));
                analysers.add(new StandardSectionSpec("FrameDisplay"));
                analysers.add(new StandardSectionSpec("FpsBoundness"));
            }
            // Each group spec comes just before its own charts, in definition order, and the whole
            // set is repeated for every region.
            for (GroupDefinition g : reportDefn.getGroups())
            {
                analysers.add(new GroupSpec(g, region));
                for (SectionDefinition s : g.getCharts())
                {
                    analysers.add(sectionSpecFactory.create(s, region));
                }
            }

        }
        analysers.add(new StandardSectionSpec("Footer"));
        return analysers;
    }
}
