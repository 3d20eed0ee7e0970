/*
 * Holds one row of the Log tab as LogEntriesFile builds it: start and end times in nanoseconds,
 * the thread, channel, message text and colour, channel and group names and, for visual
 * annotations, the image and thumbnail files. Every field except the end time is fixed at
 * construction. LogEntriesFile moves the end with setEndTimestamp when the next record arrives on
 * the same thread and channel. The getters turn absent values into display text, nanoseconds into
 * microseconds and files into path strings.
 */
package com.belbelio.streamline.model;

import com.belbelio.streamline.jni.apcdbgen.proto.IExtractable;
import com.belbelio.streamline.jni.apcdbgen.proto.IExtractableVisitor;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * One row of the Log tab: a text annotation (on a channel of a thread) or a visual
 * (image) annotation, with the time it starts and ends. Times are in nanoseconds; the
 * timeline markers are the same times in microseconds.
 */
public class LogEntry implements IExtractable
{
    private final long m_timestamp;
    private long m_endTimestamp;
    /**
     * Null when the thread uid was not found in the unique id map; getWhere and getUniqueProcess
     * handle that case.
     */
    private final @Nullable UniqueThread m_thread;
    private final int m_channel;
    private final @NonNull String m_message;
    private final @Nullable RGB m_rgb;
    private final @Nullable String m_channelName;
    private final @Nullable String m_groupName;
    private final @Nullable File m_imagePath;
    private final @Nullable File m_thumbnailPath;

    /**
     * The RGBString is split here into its text and its colour, so the entry keeps no reference to
     * the RGBString itself.
     */
    public LogEntry(final long _timestamp, final long _endTimestamp, final @Nullable UniqueThread _thread,
            final int _channel, final @NonNull RGBString _message, final @Nullable String _channelName,
            final @Nullable String _groupName, final @Nullable File _imagePath, final @Nullable File _thumbnailPath)
    {
        m_timestamp = _timestamp;
        m_endTimestamp = _endTimestamp;
        m_thread = _thread;
        m_channel = _channel;
        m_message = _message.getString();
        m_rgb = _message.getRGB();
        m_channelName = _channelName;
        m_groupName = _groupName;
        m_imagePath = _imagePath;
        m_thumbnailPath = _thumbnailPath;
    }

    /**
     * Log entries are rows of the Log tab only; the report extractors have nothing to
     * take from them.
     */
    @Override
    public <R, E extends Throwable> R accept(final @NonNull IExtractableVisitor<R, E> _visitor) throws E
    {
        throw new UnsupportedOperationException("Log entries are not extractable"); //$NON-NLS-1$
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public long getEndTimestamp()
    {
        return m_endTimestamp;
    }

    /**
     * Package-private, so only code in this package can move the end; the start never changes.
     */
    void setEndTimestamp(final long _endTimestamp)
    {
        m_endTimestamp = _endTimestamp;
    }

    public long getDuration()
    {
        // With a start of 2,000 ns and an end of 5,500 ns, the duration is 3,500 ns.
        return m_endTimestamp - m_timestamp;
    }

    /**
     * The start, in microseconds.
     */
    public long getTimelineMarker()
    {
        // Integer division truncates: a timestamp of 2,500,999 ns gives a marker of 2,500 µs.
        return m_timestamp / 1000L;
    }

    /**
     * The end, in microseconds.
     */
    public long getEndTimelineMarker()
    {
        return m_endTimestamp / 1000L;
    }

    public @Nullable UniqueThread getUniqueThread()
    {
        return m_thread;
    }

    /**
     * Null whenever the thread is null; otherwise it is the thread's own process.
     */
    public @Nullable UniqueProcess getUniqueProcess()
    {
        final UniqueThread thread = m_thread;
        return thread == null ? null : thread.getProcess();
    }

    /**
     * Where the entry was logged: "process: thread", or the unresolved-link text.
     */
    public @NonNull String getWhere()
    {
        final UniqueThread thread = m_thread;
        if (thread == null)
        {
            return LogEntry_LS.INVALID_LINK;
        }
        return thread.getProcess().getName() + ": " + thread.getName(); //$NON-NLS-1$
    }

    public int getChannel()
    {
        return m_channel;
    }

    public @NonNull String getChannelName()
    {
        final String name = m_channelName;
        // When the channel has no name, its number is shown instead, so channel 3 gives "3".
        return name == null ? Integer.toString(m_channel) : name;
    }

    public @NonNull String getGroupName()
    {
        final String name = m_groupName;
        return name == null ? "" : name; //$NON-NLS-1$
    }

    public @NonNull String getMessage()
    {
        return m_message;
    }

    public @Nullable RGB getRGB()
    {
        return m_rgb;
    }

    public boolean isVisualAnnotation()
    {
        // A visual entry is recognised by its image file, which LogEntriesFile sets only for a
        // non-negative image id.
        return m_imagePath != null;
    }

    public @Nullable String getImagePath()
    {
        final File path = m_imagePath;
        return path == null ? null : path.getPath();
    }

    public @Nullable String getThumbnailPath()
    {
        final File path = m_thumbnailPath;
        return path == null ? null : path.getPath();
    }

    @Override
    public String toString()
    {
        // A negative timestamp is shown as the invalid-timestamp text instead of the number.
        return (m_timestamp < 0 ? LogEntry_LS.INVALID_TIMESTAMP : Long.toString(m_timestamp)) + " " + m_message; //$NON-NLS-1$
    }
}
