/*
 * Registers the "csv" report type: it builds a StandardReport from a report definition file and
 * pairs it with a CSV renderer. The output file is named from ReportHandler's shared prefix and
 * default basename plus ".csv".
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.renderer.CsvRenderer;
import com.belbelio.streamline.performanceadvisor.renderer.Renderer;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;

/**
 * The CSV report: per-frame values of each chart of the report definition, one row per frame.
 */
public class CsvReportHandler extends ReportHandler
{
    public static final String TYPE = "csv"; //$NON-NLS-1$

    private final UserProvidedPath definitionPath;

    public CsvReportHandler()
    {
        // The no-argument form leaves the definition path null, so the handler can still be listed
        // and described, but createReport fails until it is built with a path.
        this(null);
    }

    /** @param _definitionPath the report definition file to build reports from */
    public CsvReportHandler(UserProvidedPath _definitionPath)
    {
        super(TYPE);
        this.definitionPath = _definitionPath;
    }

    @Override
    public Report createReport()
    {
        // A handler without a definition path cannot make a report, and this throws LogicError
        // rather than returning null.
        if (definitionPath == null)
        {
            throw new LogicError("No report definition for the " + TYPE + " report");
        }
        return new StandardReport(TYPE, definitionPath);
    }

    @Override
    public Renderer createRenderer(RendererOptions _options)
    {
        // The options are not used, because CSV output takes neither the centiles nor the JSON
        // indent flag.
        return new CsvRenderer();
    }

    @Override
    public String getDescription()
    {
        return "CSV report of per-frame values";
    }

    @Override
    public String getDefaultFilename()
    {
        return DEFAULT_REPORT_PREFIX + defaultBasename() + ".csv"; //$NON-NLS-1$
    }
}
