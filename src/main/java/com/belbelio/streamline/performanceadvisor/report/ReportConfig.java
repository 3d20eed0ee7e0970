package com.belbelio.streamline.performanceadvisor.report;

/**
 * Report settings derived from the options: whether a CSV report was asked for, in which case
 * the per-frame analysers produce CSV columns, and the window for averaging CSV values.
 */
public class ReportConfig
{
    /** Whether a CSV report was requested. */
    public enum CsvReportStatus
    {
        ENABLED,
        DISABLED
    }

    private final CsvReportStatus csvReportStatus;
    private final int windowSize;

    public ReportConfig(CsvReportStatus _csvReportStatus, int _windowSize)
    {
        this.csvReportStatus = _csvReportStatus;
        this.windowSize = _windowSize;
    }

    public boolean isCsvReportEnabled()
    {
        return csvReportStatus == CsvReportStatus.ENABLED;
    }

    public int getWindowSize()
    {
        return windowSize;
    }
}
