package com.belbelio.streamline.model;

import com.belbelio.streamline.analysis.model.AnnotationType;
import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.model.annotation.AnnotationDataStructure;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The log of a capture: report/annotate/log/logging.bin, as the annotation processor
 * writes it. Each record is little-endian: long timestamp (ns), short annotation type,
 * int thread uid, int message id, then an int channel for text annotations or an int
 * image id for visual ones. A text record with message id 0 ends what its thread's
 * channel showed without being an entry itself. An entry lasts until the next record on
 * the same thread and channel, or the end of the capture.
 */
public class LogEntriesFile
{
    public static final String LOG_FILE = "annotate/log/logging.bin"; //$NON-NLS-1$
    private static final String IMAGES_DIRECTORY = "annotate/images"; //$NON-NLS-1$
    private static final String THUMBNAILS_DIRECTORY = "annotate/thumbnails"; //$NON-NLS-1$

    private final @NonNull List<@NonNull LogEntry> m_allEntries = new ArrayList<>();
    private @NonNull ArrayList<LogEntry> m_currentEntries = new ArrayList<>();

    public LogEntriesFile(final @NonNull Analysis _analysis, final @NonNull IProgressTracker _tracker) throws IOException
    {
        final File reportDirectory = _analysis.getReportDirectory();
        final File file = new File(reportDirectory, LOG_FILE);
        if (!file.isFile())
        {
            return;
        }
        _tracker.setSubTaskTitle(LogEntriesFile_LS.PROGRESS_TASK);
        final long duration = _analysis.getStateFile().getDuration();
        final AnnotationDataStructure channels = _analysis.getAnnotationDataStructure();
        // The entry still open on each (thread, channel): key = uid << 32 | channel.
        final TLongObjectHashMap<LogEntry> open = new TLongObjectHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            while (true)
            {
                final long timestamp;
                try
                {
                    timestamp = Long.reverseBytes(in.readLong());
                }
                catch (final EOFException e)
                {
                    break;
                }
                final int typeOrdinal = Short.reverseBytes(in.readShort());
                final int uid = Integer.reverseBytes(in.readInt());
                final int messageId = Integer.reverseBytes(in.readInt());
                final AnnotationType type = typeOf(typeOrdinal);
                int channel = 0;
                int imageId = -1;
                if (type == AnnotationType.STRING)
                {
                    channel = Integer.reverseBytes(in.readInt());
                }
                else if (type == AnnotationType.VISUAL)
                {
                    imageId = Integer.reverseBytes(in.readInt());
                }

                final long key = ((long) uid << 32) | (channel & 0xFFFFFFFFL);
                final LogEntry previous = type == AnnotationType.STRING ? open.remove(key) : null;
                if (previous != null)
                {
                    previous.setEndTimestamp(timestamp);
                }
                if (type == AnnotationType.STRING && messageId == 0)
                {
                    continue;
                }

                final UniqueThread thread = _analysis.getUniqueIdMap().findThread(uid).orElse(null);
                final RGBString message = _analysis.getMessage(messageId);
                File imagePath = null;
                File thumbnailPath = null;
                if (imageId >= 0)
                {
                    final String image = _analysis.getImage(imageId).getString();
                    imagePath = new File(new File(reportDirectory, IMAGES_DIRECTORY), image);
                    thumbnailPath = new File(new File(reportDirectory, THUMBNAILS_DIRECTORY), image);
                }
                final @Nullable String channelName = type == AnnotationType.STRING ? channels.getChannelName(uid, channel) : null;
                final @Nullable String groupName = type == AnnotationType.STRING
                        ? channels.getGroupName(uid, channels.getGroup(uid, channel)) : null;
                final LogEntry entry = new LogEntry(timestamp, Math.max(timestamp, duration), thread, channel,
                        message == null ? new RGBString("", null) : message, channelName, groupName, imagePath, //$NON-NLS-1$
                        thumbnailPath);
                m_allEntries.add(entry);
                if (type == AnnotationType.STRING)
                {
                    open.put(key, entry);
                }
            }
        }
        m_currentEntries = new ArrayList<>(m_allEntries);
    }

    private static @Nullable AnnotationType typeOf(final int _ordinal)
    {
        for (final AnnotationType type : AnnotationType.values())
        {
            if (type.getOrdinal() == _ordinal)
            {
                return type;
            }
        }
        return null;
    }

    public @NonNull List<@NonNull LogEntry> getAllLogEntries()
    {
        return m_allEntries;
    }

    public int getCount()
    {
        return m_allEntries.size();
    }

    /**
     * The entries the Log tab shows (after its filters).
     */
    public @NonNull ArrayList<LogEntry> getCurrentLogEntries()
    {
        return m_currentEntries;
    }

    public void setCurrentLogEntries(final @NonNull ArrayList<LogEntry> _entries)
    {
        m_currentEntries = _entries;
    }

    /**
     * The time from the first entry to the last, in nanoseconds; 0 with fewer than two.
     */
    public long getDeltaBetweenFirstAndLast()
    {
        if (m_allEntries.size() < 2)
        {
            return 0;
        }
        return m_allEntries.get(m_allEntries.size() - 1).getTimestamp() - m_allEntries.get(0).getTimestamp();
    }
}
