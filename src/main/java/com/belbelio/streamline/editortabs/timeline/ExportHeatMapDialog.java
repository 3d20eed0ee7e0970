package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.editortabs.report.BaseExportDialog;

/**
 * Asks for the file and separator of a heat map export; the heat map of the calipers' range and
 * the selected processes is then written.
 */
public class ExportHeatMapDialog extends BaseExportDialog
{
    public ExportHeatMapDialog(final String _path)
    {
        super(_path, TimelineMessages.EXPORT_HEATMAP_MESSAGE, "com.belbelio.streamline.export_heatmap"); //$NON-NLS-1$
    }
}
