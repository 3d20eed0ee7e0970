package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.common.model.Position;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Time conversions and tool tips shared by the activity map panels.
 */
public final class CustomActivityMapUtils
{
    private CustomActivityMapUtils()
    {
    }

    /** The time a slot starts at, in nanoseconds. */
    public static long getTimeInNanoSeconds(final @NonNull ZoomLevel _zoomLevel, final long _slot)
    {
        return Position.scale(_slot, _zoomLevel, Scales.ONE_NANOSECOND_ZOOM_LEVEL);
    }

    /** The length of the slots _first to _last (inclusive), in nanoseconds. */
    public static long getDurationInNanoSeconds(final @NonNull ZoomLevel _zoomLevel, final long _first, final long _last)
    {
        return getTimeInNanoSeconds(_zoomLevel, _last + 1) - getTimeInNanoSeconds(_zoomLevel, _first);
    }

    /**
     * Adds a job to a tool tip: its name and id, when it started and how long it ran. Jobs after the
     * first are put on lines of their own.
     */
    public static void addTooltipFor(final @NonNull TimeUnit _timeUnit, final @NonNull StringBuilder _buffer, final @NonNull ICAMJob _job,
            final boolean _first)
    {
        if (!_first || (_buffer.length() > 0))
        {
            _buffer.append('\n');
        }
        _buffer.append(_job.getName()).append(" (").append(_job.getId()).append(')'); //$NON-NLS-1$
        _buffer.append('\n').append(String.format(CustomActivityMapMessages.INITIATED, _job.getTrack().getTitle(),
                _timeUnit.formatInBaseSymbolUnits(_job.getStartTime())));
        _buffer.append('\n').append(String.format(CustomActivityMapMessages.DURATION,
                _timeUnit.formatInBaseSymbolUnits(_job.getStopTime() - _job.getStartTime())));
    }
}
