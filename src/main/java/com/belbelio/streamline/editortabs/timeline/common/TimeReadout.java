package com.belbelio.streamline.editortabs.timeline.common;

import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.timeline.TimelineMessages;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.ToolbarReadout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A time in the timeline's toolbar: the time under the pointer, or the length of the capture.
 */
public class TimeReadout extends ToolbarReadout
{
    private static final String NONE = "-"; //$NON-NLS-1$

    /**
     * @param _duration true for the length of the capture, false for the time under the pointer
     */
    public TimeReadout(final Composite _parent, final boolean _duration)
    {
        super(_parent, NONE, SWT.RIGHT, _duration ? TimelineMessages.DURATION_TOOLTIP : TimelineMessages.POSITION_TOOLTIP);
    }

    private static String format(final long _slot, final ZoomLevel _zoomLevel, final TimeUnit _timeUnit)
    {
        return _timeUnit.formatBin(_slot, _zoomLevel, TimeUnit.Style.SYMBOL_UNIT, true);
    }

    /**
     * Shows the start time of a slot at a zoom level; -1 clears the readout.
     */
    public void update(final long _slot, final ZoomLevel _zoomLevel, final TimeUnit _timeUnit)
    {
        setText((_slot < 0) ? NONE : format(_slot, _zoomLevel, _timeUnit));
    }

    /**
     * Makes the readout wide enough for any slot up to _slotCount at the zoom level, so that it
     * does not change width as the pointer moves.
     */
    public void updateDesiredMinimumWidthForScale(final long _slotCount, final ZoomLevel _zoomLevel, final TimeUnit _timeUnit)
    {
        setDesiredMinimumTextWidth(FontInfo.get(getFont()).getWidth(format(_slotCount, _zoomLevel, _timeUnit)));
    }
}
