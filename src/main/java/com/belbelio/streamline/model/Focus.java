package com.belbelio.streamline.model;

import com.belbelio.streamline.analysis.database.EventsChart;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The source of the events the heat map shows ("CPU Activity" unless the user picks
 * another), and its per-bin data. Each source is a directory report/focus/&lt;name&gt;
 * holding chart.xml and, per zoom level, an indexed file data_&lt;bins per second&gt;.bin
 * (a directory with "index" and "data", see IndexedFile) whose blocks are records of
 * three little-endian ints: thread uid, core and percentage (10000 = 100%) or, with core
 * -1, a state code; uid -1 marks an empty bin.
 */
public class Focus
{
    public static final String FOCUS_DIRECTORY = "focus"; //$NON-NLS-1$
    public static final String DEFAULT_SOURCE = "CPU Activity"; //$NON-NLS-1$
    private static final String CHART_FILE = "chart.xml"; //$NON-NLS-1$
    private static final int CACHE_SIZE = 1000;

    private final @NonNull Analysis m_analysis;
    private final @NonNull File m_focusDirectory;
    private @NonNull String m_source = DEFAULT_SOURCE;
    private boolean m_autoCloseFiles = true;
    private final Map<String, IndexedFile<Map<@NonNull IUniqueID, @NonNull TLongList>>> m_files = new HashMap<>();

    public Focus(final @NonNull Analysis _analysis)
    {
        m_analysis = _analysis;
        m_focusDirectory = new File(_analysis.getReportDirectory(), FOCUS_DIRECTORY);
    }

    /**
     * The sources the capture has: the default first, then the others by name.
     */
    public synchronized @NonNull List<@NonNull String> getFocusSources()
    {
        final List<@NonNull String> result = new ArrayList<>();
        final File[] dirs = m_focusDirectory.listFiles(File::isDirectory);
        if (dirs != null)
        {
            for (final File dir : dirs)
            {
                if (!DEFAULT_SOURCE.equals(dir.getName()))
                {
                    result.add(dir.getName());
                }
            }
        }
        Collections.sort(result);
        result.add(0, DEFAULT_SOURCE);
        return result;
    }

    public synchronized @NonNull String getFocusSource()
    {
        return m_source;
    }

    /**
     * Switches to _source; null, empty or unknown names select the default.
     */
    public synchronized void setFocus(final @Nullable String _source)
    {
        final String source = _source == null || _source.isEmpty() || !getFocusSources().contains(_source)
                ? DEFAULT_SOURCE : _source;
        if (!source.equals(m_source))
        {
            closeFiles();
            m_source = source;
        }
    }

    /**
     * The chart of the focused source, or null for the default (CPU) source.
     */
    public synchronized @Nullable EventsChart getFocusSourceEventsChart()
    {
        if (DEFAULT_SOURCE.equals(m_source))
        {
            return null;
        }
        final File dir = new File(m_focusDirectory, m_source);
        try
        {
            return new EventsChart(m_analysis.getReportDirectory().getPath(), dir.getPath(), readCores(dir));
        }
        catch (final IOException e)
        {
            CommonPlugin.warning("Unable to read the chart of " + m_source, e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * The most channels (cores) any source has.
     */
    public synchronized int getMaxChannels()
    {
        int result = 0;
        for (final String source : getFocusSources())
        {
            result = Math.max(result, readCores(new File(m_focusDirectory, source)));
        }
        return result;
    }

    private static int readCores(final @NonNull File _dir)
    {
        final File file = new File(_dir, CHART_FILE);
        if (!file.isFile())
        {
            return 0;
        }
        try (XMLParser parser = XMLParser.create(file))
        {
            String tag;
            while ((tag = parser.nextTag()) != null)
            {
                if ("chart".equals(tag)) //$NON-NLS-1$
                {
                    return parser.getIntegerAttribute("cores", 1); //$NON-NLS-1$
                }
                parser.skip();
            }
        }
        catch (final IOException e)
        {
            CommonPlugin.warning("Unable to read " + file, e); //$NON-NLS-1$
        }
        return 0;
    }

    /**
     * Whether the files read stay open between calls of getData (false while a batch of
     * bins is read; the caller then calls cleanup).
     */
    public synchronized void setAutoCloseFiles(final boolean _autoCloseFiles)
    {
        m_autoCloseFiles = _autoCloseFiles;
    }

    /**
     * Closes the files a batch of reads left open.
     */
    public synchronized void cleanup()
    {
        for (final IndexedFile<?> file : m_files.values())
        {
            file.cleanup();
        }
    }

    private void closeFiles()
    {
        cleanup();
        m_files.clear();
    }

    /**
     * The events of bin _bin at the current zoom level, per thread: each event is
     * (core &lt;&lt; 32 | percentage) or, for a state code, (-1 &lt;&lt; 32 | code). Null
     * when the source has no data at this zoom level.
     */
    public synchronized @Nullable Map<@NonNull IUniqueID, @NonNull TLongList> getData(final int _bin)
    {
        final ZoomLevel zoomLevel = m_analysis.getScales().getZoomLevel();
        final String key = m_source + '/' + zoomLevel.getBps();
        IndexedFile<Map<@NonNull IUniqueID, @NonNull TLongList>> file = m_files.get(key);
        try
        {
            if (file == null)
            {
                final File dir = new File(new File(m_focusDirectory, m_source), "data_" + zoomLevel.getBps() + ".bin"); //$NON-NLS-1$ //$NON-NLS-2$
                if (!dir.isDirectory())
                {
                    return null;
                }
                final IUniqueIds uniqueIds = m_analysis.getUniqueIdMap();
                file = new IndexedFile<>(dir, (_bytes, _decompress) -> decode(_bytes, uniqueIds), CACHE_SIZE);
                m_files.put(key, file);
            }
            return m_autoCloseFiles ? file.getDataBlock(_bin) : file.getDataBlockNoCleanup(_bin);
        }
        catch (final IOException e)
        {
            CommonPlugin.warning("Unable to read the " + m_source + " data of bin " + _bin, e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }

    private static @NonNull Map<@NonNull IUniqueID, @NonNull TLongList> decode(final byte[] _bytes,
            final @NonNull IUniqueIds _uniqueIds)
    {
        final Map<@NonNull IUniqueID, @NonNull TLongList> result = new HashMap<>();
        final ByteBuffer buffer = ByteBuffer.wrap(_bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 12)
        {
            final int uid = buffer.getInt();
            final int core = buffer.getInt();
            final int value = buffer.getInt();
            if (uid < 0)
            {
                continue;
            }
            final Optional<UniqueThread> thread = _uniqueIds.findThread(uid);
            if (thread.isPresent())
            {
                final IUniqueID id = thread.get();
                result.computeIfAbsent(id, k -> new TLongArrayList()).add(((long) core << 32) | (value & 0xFFFFFFFFL));
            }
        }
        return result;
    }
}
