/*
 * Registers the "json" report type: it builds a StandardReport from a report definition file and
 * pairs it with a JSON renderer. The output file is named from ReportHandler's shared prefix and
 * default basename plus ".json".
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.renderer.JsonRenderer;
import com.belbelio.streamline.performanceadvisor.renderer.Renderer;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;

/**
 * The JSON report: the statistics of each chart of the report definition, for tools and for diffs.
 */
public class JsonReportHandler extends ReportHandler
{
    public static final String TYPE = "json"; //$NON-NLS-1$

    private final UserProvidedPath definitionPath;

    public JsonReportHandler()
    {
        // The no-argument form leaves the definition path null, so the handler can still be listed
        // and described, but createReport fails until it is built with a path.
        this(null);
    }

    /** @param _definitionPath the report definition file to build reports from */
    public JsonReportHandler(UserProvidedPath _definitionPath)
    {
        super(TYPE);
        this.definitionPath = _definitionPath;
    }

    @Override
    public Report createReport()
    {
        if (definitionPath == null)
        {
            // A handler without a definition path cannot make a report, and this throws LogicError
            // rather than returning null.
            throw new LogicError("No report definition for the " + TYPE + " report");
        }
        return new StandardReport(TYPE, definitionPath);
    }

    @Override
    public Renderer createRenderer(RendererOptions _options)
    {
        // Of the three report types, only this one passes its options to the renderer, so the JSON
        // renderer receives the centiles and the pretty-print flag.
        return new JsonRenderer(_options);
    }

    @Override
    public String getDescription()
    {
        return "JSON report for machine processing and diffs";
    }

    @Override
    public String getDefaultFilename()
    {
        return DEFAULT_REPORT_PREFIX + defaultBasename() + ".json"; //$NON-NLS-1$
    }
}
