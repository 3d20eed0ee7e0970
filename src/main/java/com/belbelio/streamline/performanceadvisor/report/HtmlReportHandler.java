/*
 * Registers the "html" report type: it builds a StandardReport from a report definition file and
 * pairs it with an HTML renderer. The output file is named from ReportHandler's shared prefix and
 * default basename plus ".html".
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.belbelio.streamline.performanceadvisor.renderer.HtmlRenderer;
import com.belbelio.streamline.performanceadvisor.renderer.Renderer;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;

/**
 * The HTML report: a page with the charts of the report definition.
 */
public class HtmlReportHandler extends ReportHandler
{
    public static final String TYPE = "html"; //$NON-NLS-1$

    private final UserProvidedPath definitionPath;

    public HtmlReportHandler()
    {
        // The no-argument form leaves the definition path null, so the handler can still be listed
        // and described, but createReport fails until it is built with a path.
        this(null);
    }

    /** @param _definitionPath the report definition file to build reports from */
    public HtmlReportHandler(UserProvidedPath _definitionPath)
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
        // The options are not used here, and every HTML report gets the same fixed page title.
        return new HtmlRenderer("Performance Advisor report"); //$NON-NLS-1$
    }

    @Override
    public String getDescription()
    {
        return "HTML report with charts";
    }

    @Override
    public String getDefaultFilename()
    {
        return DEFAULT_REPORT_PREFIX + defaultBasename() + ".html"; //$NON-NLS-1$
    }
}
