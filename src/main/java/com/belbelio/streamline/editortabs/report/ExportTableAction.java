package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.widget.outline.Outline;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;

/**
 * Toolbar action that exports the rows of a tab's table to a text file (CSV, tabs or spaces)
 * through the export dialog.
 */
public class ExportTableAction extends Action
{
    private final @NonNull Analysis mAnalysis;
    private final @NonNull Outline<?> mOutline;
    private final String mLeafFileName;

    /**
     * @param _leafFileName the suggested file name, a MessageFormat pattern with the analysis as {0}
     */
    public ExportTableAction(final @NonNull Analysis _analysis, final @NonNull Outline<?> _outline, final String _leafFileName)
    {
        super(ExportTableAction_LS.EXPORT_TABLE, StreamlinePlugin.getImageDescriptor("Export.gif")); //$NON-NLS-1$
        mAnalysis = _analysis;
        mOutline = _outline;
        mLeafFileName = _leafFileName;
    }

    @Override
    public void run()
    {
        show(mOutline);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void show(final Outline _outline)
    {
        ExportTableDialog.show(mAnalysis, _outline, mLeafFileName);
    }
}
