package com.belbelio.streamline.performanceadvisor.report;

import picocli.CommandLine;

/**
 * Converts each value of the --type option to a {@link ReportRequest}.
 */
public class ReportRequestConverter implements CommandLine.ITypeConverter<ReportRequest>
{
    @Override
    public ReportRequest convert(String _value)
    {
        return new ReportRequest(_value);
    }
}
