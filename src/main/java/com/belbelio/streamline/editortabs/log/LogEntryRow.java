package com.belbelio.streamline.editortabs.log;

import com.belbelio.streamline.editortabs.report.ReportRow;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;

/**
 * A row of the log table: one log entry. A marked row (an entry inside the range chosen in the
 * timeline) is shown on a highlighted background while it is not selected.
 */
public class LogEntryRow extends ReportRow<LogEntry>
{
    private boolean mMarked;

    public LogEntryRow(final LogEntry _modelObject)
    {
        super(_modelObject);
    }

    public boolean isMarked()
    {
        return mMarked;
    }

    public void setMarked(final boolean _marked)
    {
        mMarked = _marked;
    }

    @Override
    public Color getBackgroundColor(final Device _device, final boolean _selected, final boolean _active)
    {
        return (mMarked && !_selected) ? Colors.create(255, 246, 200) : super.getBackgroundColor(_device, _selected, _active);
    }
}
