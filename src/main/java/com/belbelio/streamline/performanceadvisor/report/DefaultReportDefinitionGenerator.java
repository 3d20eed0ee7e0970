package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.section.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a report definition listing every chart of the capture that can be charted per frame,
 * as a starting point for a custom report.
 */
public class DefaultReportDefinitionGenerator
{
    private final CaptureData captureData;

    public DefaultReportDefinitionGenerator(CaptureData _captureData)
    {
        this.captureData = _captureData;
    }

    public ReportDefinition generate()
    {
        List<SectionDefinition> charts = new ArrayList<>();
        for (String title : captureData.getCustomChartListProvider().getTitles())
        {
            charts.add(new SectionDefinition(Element.formatPropertyName(title), title, title,
                    captureData.unitsForChart(title)));
        }
        List<GroupDefinition> groups = new ArrayList<>();
        groups.add(new GroupDefinition("charts", "Charts", charts)); //$NON-NLS-1$ //$NON-NLS-2$
        return new ReportDefinition(groups);
    }
}
